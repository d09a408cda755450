/*
 * Keeps every HLS download task as one JSON object stored under a single SharedPreferences key,
 * mapping each download id to a record with its status, byte and segment counters, progress, file
 * locations and pause/cancel request flags. Every method that changes a task reads the whole map,
 * changes it and writes the whole string back while holding one lock, so calls made within the
 * process never overlap. A task starts as queued in createTask, moves to downloading through
 * markDownloading or markProgress, and ends as completed, failed or cancelled. The request methods
 * only set flags, which isCancelRequested and isPauseRequested read back. A paused task is stored
 * as queued with pauseRequested set, and listPendingIds leaves such tasks out.
 */
package com.callerio.mobile.download

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

object HlsDownloadStore {
  private const val PREFS_NAME = "xgc_native_download"
  private const val HLS_TASKS_KEY = "hls_tasks_json"
  /**
   * Guards every read-modify-write of the stored map, so two updates cannot read the same old map
   * and then overwrite each other.
   */
  private val lock = Any()

  /**
   * Builds a new task with all counters at zero and both flags false, then stores it through
   * upsertTask. Any task already stored under the same id is replaced. The object is returned even
   * when a blank id means nothing was stored.
   */
  fun createTask(
    context: Context,
    downloadId: String,
    url: String,
    title: String,
    description: String,
    relativePath: String,
    localUri: String,
    localDir: String,
  ): JSONObject {
    val task = JSONObject().apply {
      put("downloadId", downloadId)
      put("engine", "hls")
      put("url", url)
      put("title", title)
      put("description", description)
      put("relativePath", relativePath)
      put("localUri", localUri)
      put("localDir", localDir)
      put("status", "queued")
      put("downloadedBytes", 0L)
      put("totalBytes", 0L)
      put("progress", 0.0)
      put("downloadedSegments", 0)
      put("totalSegments", 0)
      put("reason", "")
      put("cancelRequested", false)
      put("pauseRequested", false)
      put("updatedAt", System.currentTimeMillis())
    }
    upsertTask(context, task)
    return task
  }

  fun getTask(context: Context, downloadId: String): JSONObject? {
    synchronized(lock) {
      val root = readRoot(context)
      // Returns a copy made by writing the task out as text and parsing it again, or null when the
      // id is unknown.
      return root.optJSONObject(downloadId)?.copy()
    }
  }

  /**
   * Returns the ids a worker should pick up: tasks that are queued or downloading and have no
   * pause request. A task paused through markPaused is queued with pauseRequested true, so it is
   * left out until requestResume clears the flag.
   */
  fun listPendingIds(context: Context): List<String> {
    val ids = mutableListOf<String>()
    synchronized(lock) {
      val root = readRoot(context)
      val keys = root.keys()
      while (keys.hasNext()) {
        val id = keys.next()
        val task = root.optJSONObject(id) ?: continue
        val status = task.optString("status")
        if (
          (status == "queued" || status == "downloading") &&
          task.optBoolean("pauseRequested", false) == false
        ) {
          ids += id
        }
      }
    }
    return ids
  }

  fun isCancelRequested(context: Context, downloadId: String): Boolean {
    synchronized(lock) {
      val task = readRoot(context).optJSONObject(downloadId) ?: return false
      return task.optBoolean("cancelRequested", false)
    }
  }

  /**
   * Returns true whenever the task exists, whatever its status. Only a queued task is switched to
   * cancelled here. A downloading task keeps its status and only gets the flag, until
   * markCancelled records the end. Setting the cancel flag also clears any pending pause request.
   */
  fun requestCancel(context: Context, downloadId: String): Boolean {
    synchronized(lock) {
      val root = readRoot(context)
      val task = root.optJSONObject(downloadId) ?: return false
      task.put("cancelRequested", true)
      task.put("pauseRequested", false)
      if (task.optString("status") == "queued") {
        task.put("status", "cancelled")
        task.put("reason", "cancel_requested")
      }
      task.put("updatedAt", System.currentTimeMillis())
      writeRoot(context, root)
      return true
    }
  }

  fun markDownloading(context: Context, downloadId: String) {
    patchTask(context, downloadId) { task ->
      task.put("status", "downloading")
      task.put("reason", "")
      task.put("updatedAt", System.currentTimeMillis())
    }
  }

  /**
   * Every counter is clamped so a bad value cannot go below zero. For example, a progress of 1.2
   * is stored as 1.0 and -3 segments as 0. The pause and cancel flags are left untouched.
   */
  fun markProgress(
    context: Context,
    downloadId: String,
    downloadedBytes: Long,
    totalBytes: Long,
    progress: Double,
    downloadedSegments: Int,
    totalSegments: Int,
  ) {
    patchTask(context, downloadId) { task ->
      task.put("status", "downloading")
      task.put("downloadedBytes", downloadedBytes.coerceAtLeast(0L))
      task.put("totalBytes", totalBytes.coerceAtLeast(0L))
      task.put("progress", progress.coerceIn(0.0, 1.0))
      task.put("downloadedSegments", downloadedSegments.coerceAtLeast(0))
      task.put("totalSegments", totalSegments.coerceAtLeast(0))
      task.put("updatedAt", System.currentTimeMillis())
    }
  }

  /**
   * Progress is forced to 1.0 and downloadedSegments is set to totalSegments, so a finished record
   * always reads as complete. Both request flags are cleared.
   */
  fun markCompleted(
    context: Context,
    downloadId: String,
    downloadedBytes: Long,
    totalBytes: Long,
    localUri: String,
    localDir: String,
    totalSegments: Int,
  ) {
    patchTask(context, downloadId) { task ->
      task.put("status", "completed")
      task.put("downloadedBytes", downloadedBytes.coerceAtLeast(0L))
      task.put("totalBytes", totalBytes.coerceAtLeast(0L))
      task.put("progress", 1.0)
      task.put("downloadedSegments", totalSegments.coerceAtLeast(0))
      task.put("totalSegments", totalSegments.coerceAtLeast(0))
      task.put("localUri", localUri)
      task.put("localDir", localDir)
      task.put("reason", "")
      task.put("cancelRequested", false)
      task.put("pauseRequested", false)
      task.put("updatedAt", System.currentTimeMillis())
    }
  }

  /**
   * The reason is cut to its first 180 characters. Progress is left at its last recorded value.
   */
  fun markFailed(
    context: Context,
    downloadId: String,
    reason: String,
    downloadedBytes: Long,
    totalBytes: Long,
    downloadedSegments: Int,
    totalSegments: Int,
  ) {
    patchTask(context, downloadId) { task ->
      task.put("status", "failed")
      task.put("reason", reason.take(180))
      task.put("downloadedBytes", downloadedBytes.coerceAtLeast(0L))
      task.put("totalBytes", totalBytes.coerceAtLeast(0L))
      task.put("downloadedSegments", downloadedSegments.coerceAtLeast(0))
      task.put("totalSegments", totalSegments.coerceAtLeast(0))
      task.put("cancelRequested", false)
      task.put("pauseRequested", false)
      task.put("updatedAt", System.currentTimeMillis())
    }
  }

  /**
   * Same shape as markFailed: the reason is cut to 180 characters and both flags are cleared, so a
   * later requestResume or requestPause is refused because the status is terminal.
   */
  fun markCancelled(
    context: Context,
    downloadId: String,
    reason: String,
    downloadedBytes: Long,
    totalBytes: Long,
    downloadedSegments: Int,
    totalSegments: Int,
  ) {
    patchTask(context, downloadId) { task ->
      task.put("status", "cancelled")
      task.put("reason", reason.take(180))
      task.put("downloadedBytes", downloadedBytes.coerceAtLeast(0L))
      task.put("totalBytes", totalBytes.coerceAtLeast(0L))
      task.put("downloadedSegments", downloadedSegments.coerceAtLeast(0))
      task.put("totalSegments", totalSegments.coerceAtLeast(0))
      task.put("cancelRequested", false)
      task.put("pauseRequested", false)
      task.put("updatedAt", System.currentTimeMillis())
    }
  }

  /**
   * Refuses tasks in a terminal status and returns false for them. A pause replaces a pending
   * cancel, because it clears cancelRequested. The status is not changed. A queued task is tagged
   * with the paused_by_user reason so that requestResume can clear it again.
   */
  fun requestPause(context: Context, downloadId: String): Boolean {
    synchronized(lock) {
      val root = readRoot(context)
      val task = root.optJSONObject(downloadId) ?: return false
      val status = task.optString("status")
      if (status == "completed" || status == "failed" || status == "cancelled") {
        return false
      }
      task.put("pauseRequested", true)
      task.put("cancelRequested", false)
      if (status == "queued") {
        task.put("reason", "paused_by_user")
      }
      task.put("updatedAt", System.currentTimeMillis())
      writeRoot(context, root)
      return true
    }
  }

  /**
   * Refuses terminal statuses. Only the paused_by_user reason is cleared, and any other reason is
   * kept. The status stays as it was, so a task that markPaused left as queued shows up in
   * listPendingIds again.
   */
  fun requestResume(context: Context, downloadId: String): Boolean {
    synchronized(lock) {
      val root = readRoot(context)
      val task = root.optJSONObject(downloadId) ?: return false
      val status = task.optString("status")
      if (status == "completed" || status == "failed" || status == "cancelled") {
        return false
      }
      task.put("pauseRequested", false)
      if (task.optString("reason") == "paused_by_user") {
        task.put("reason", "")
      }
      task.put("updatedAt", System.currentTimeMillis())
      writeRoot(context, root)
      return true
    }
  }

  fun isPauseRequested(context: Context, downloadId: String): Boolean {
    synchronized(lock) {
      val task = readRoot(context).optJSONObject(downloadId) ?: return false
      return task.optBoolean("pauseRequested", false)
    }
  }

  /**
   * Records a pause the worker has finished: the status goes back to queued with pauseRequested
   * kept true, so listPendingIds will not restart the task until a resume.
   */
  fun markPaused(
    context: Context,
    downloadId: String,
    downloadedBytes: Long,
    totalBytes: Long,
    downloadedSegments: Int,
    totalSegments: Int,
  ) {
    patchTask(context, downloadId) { task ->
      task.put("status", "queued")
      task.put("reason", "paused_by_user")
      task.put("downloadedBytes", downloadedBytes.coerceAtLeast(0L))
      task.put("totalBytes", totalBytes.coerceAtLeast(0L))
      task.put("downloadedSegments", downloadedSegments.coerceAtLeast(0))
      task.put("totalSegments", totalSegments.coerceAtLeast(0))
      task.put("cancelRequested", false)
      task.put("pauseRequested", true)
      task.put("updatedAt", System.currentTimeMillis())
    }
  }

  private fun upsertTask(context: Context, task: JSONObject) {
    synchronized(lock) {
      val root = readRoot(context)
      val id = task.optString("downloadId")
      // Without an id the task cannot be keyed, so the call silently does nothing.
      if (id.isBlank()) return
      root.put(id, task)
      writeRoot(context, root)
    }
  }

  /**
   * Does nothing when the id is unknown, so late progress or result calls for a removed task are
   * dropped. The patch changes the task object that sits inside the map before the map is written
   * back.
   */
  private fun patchTask(context: Context, downloadId: String, patch: (JSONObject) -> Unit) {
    synchronized(lock) {
      val root = readRoot(context)
      val task = root.optJSONObject(downloadId) ?: return
      patch(task)
      root.put(downloadId, task)
      writeRoot(context, root)
    }
  }

  private fun readRoot(context: Context): JSONObject {
    val raw = context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getString(HLS_TASKS_KEY, "{}") ?: "{}"
    return try {
      JSONObject(raw)
    } catch (_: JSONException) {
      JSONObject()
    }
  }

  /**
   * apply() updates the in-memory preferences at once and writes to disk in the background, so a
   * readRoot that follows in the same process already sees the change.
   */
  private fun writeRoot(context: Context, root: JSONObject) {
    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(HLS_TASKS_KEY, root.toString())
      .apply()
  }

  private fun JSONObject.copy(): JSONObject {
    return try {
      JSONObject(this.toString())
    } catch (_: Throwable) {
      JSONObject()
    }
  }
}
