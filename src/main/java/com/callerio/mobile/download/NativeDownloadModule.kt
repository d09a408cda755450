/*
 * Exposes downloads to React Native through two back ends: Android's DownloadManager for single
 * files, and HlsDownloadStore together with NativeHlsDownloadService for HLS streams. The id shows
 * which one owns a download. HLS ids begin with the hls_ prefix, and DownloadManager ids are
 * decimal numbers passed as strings or numbers. For a DownloadManager download, enqueue saves the
 * target file and folder in SharedPreferences. query uses that saved entry when the system record
 * is gone and removes it once a final status is seen or cancel removes the download. Both back
 * ends report the same status words: queued, downloading, completed, failed and cancelled.
 */
package com.callerio.mobile.download

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs the block with the cursor, null included, and then always closes a non-null cursor,
 * ignoring any error thrown while closing.
 */
private fun Cursor?.useSafe(block: (Cursor?) -> Unit) {
  try {
    block(this)
  } finally {
    if (this != null) {
      try { close() } catch (_: Throwable) {}
    }
  }
}

/**
 * Returns null when the column is missing, holds SQL NULL, or cannot be read as text.
 */
private fun Cursor.stringAt(columnName: String): String? {
  val index = getColumnIndex(columnName)
  if (index < 0 || isNull(index)) return null
  return try {
    getString(index)
  } catch (_: Throwable) {
    null
  }
}

/**
 * Returns the fallback for a missing column, a null value or a read error, so a partly filled row
 * still gives a number.
 */
private fun Cursor.longAt(columnName: String, fallback: Long = 0L): Long {
  val index = getColumnIndex(columnName)
  if (index < 0 || isNull(index)) return fallback
  return try {
    getLong(index)
  } catch (_: Throwable) {
    fallback
  }
}

private fun Cursor.intAt(columnName: String, fallback: Int = 0): Int {
  val index = getColumnIndex(columnName)
  if (index < 0 || isNull(index)) return fallback
  return try {
    getInt(index)
  } catch (_: Throwable) {
    fallback
  }
}

class NativeDownloadModule(
  private val appContext: ReactApplicationContext
) : ReactContextBaseJavaModule(appContext) {
  override fun getName(): String = MODULE_NAME

  private fun getDownloadManager(): DownloadManager? {
    return appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    promise.resolve(true)
  }

  /**
   * Before Android O there is no per-app permission to install packages, so the answer there is
   * true. Any error resolves false instead of rejecting.
   */
  @ReactMethod
  fun canInstallUnknownApps(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        promise.resolve(true)
        return
      }
      promise.resolve(appContext.packageManager.canRequestPackageInstalls())
    } catch (err: Throwable) {
      Log.w(TAG, "canInstallUnknownApps failed", err)
      promise.resolve(false)
    }
  }

  /**
   * Rejects with invalid_url, native_unavailable or enqueue_failed. HLS requests leave this method
   * early and never touch DownloadManager.
   */
  @ReactMethod
  fun enqueue(options: ReadableMap, promise: Promise) {
    try {
      val url = options.getString("url")?.trim().orEmpty()
      if (url.isEmpty()) {
        promise.reject("invalid_url", "Missing download url")
        return
      }

      val sourceKind = options.getString("sourceKind")?.trim()?.lowercase(Locale.US)
      if (isHlsRequest(url, sourceKind)) {
        enqueueHls(options, url, promise)
        return
      }

      val title = options.getString("title")?.trim().orEmpty()
      val description = options.getString("description")?.trim().orEmpty()
      val subDirectory = options.getString("subDirectory")?.trim()
      val fileName = options.getString("fileName")?.trim()
      val mimeType = options.getString("mimeType")?.trim()

      val manager = getDownloadManager()
      if (manager == null) {
        promise.reject("native_unavailable", "DownloadManager unavailable")
        return
      }

      val request = DownloadManager.Request(Uri.parse(url)).apply {
        if (title.isNotEmpty()) {
          setTitle(title)
        }
        if (description.isNotEmpty()) {
          setDescription(description)
        }
        if (!mimeType.isNullOrEmpty()) {
          setMimeType(mimeType)
        }
        setAllowedOverMetered(true)
        setAllowedOverRoaming(true)
        setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        )
        setVisibleInDownloadsUi(true)
      }

      // Any existing file at the target is deleted and its parent folders are created before the
      // download is queued, so the new download owns that path.
      val relativePath = buildRelativePath(subDirectory, fileName)
      val targetFile = resolveTargetFile(relativePath)
      if (targetFile.exists()) {
        targetFile.delete()
      }
      targetFile.parentFile?.mkdirs()

      // The external-files path given here is the same Downloads folder plus relativePath that
      // resolveTargetFile built, so targetFile and the real destination point to the same place.
      if (isUsingExternalFilesDir()) {
        request.setDestinationInExternalFilesDir(
          appContext,
          Environment.DIRECTORY_DOWNLOADS,
          relativePath
        )
      } else {
        // Fallback cho trường hợp không lấy được external dir.
        request.setDestinationUri(Uri.fromFile(targetFile))
      }

      val downloadId = manager.enqueue(request)
      // The returned location is worked out from targetFile rather than read from DownloadManager,
      // and rememberTracked stores it for query to fall back on later.
      val localUri = Uri.fromFile(targetFile).toString()
      val localDir = Uri.fromFile(targetFile.parentFile ?: targetFile).toString()

      rememberTracked(downloadId, localUri, relativePath, localDir)

      val payload = Arguments.createMap().apply {
        putString("downloadId", downloadId.toString())
        putString("localUri", localUri)
        putString("localDir", localDir)
        putString("relativePath", relativePath)
      }
      Log.d(TAG, "enqueue success id=$downloadId path=$relativePath")
      promise.resolve(payload)
    } catch (err: Throwable) {
      Log.e(TAG, "enqueue failed", err)
      promise.reject("enqueue_failed", err.message, err)
    }
  }

  /**
   * Builds one result map per id it can parse. Entries of other types are skipped, so the result
   * can be shorter than the input. Any id without the HLS prefix that is not a number, or any id
   * queried when DownloadManager is missing, comes back as failed with reason
   * download_manager_unavailable.
   */
  @ReactMethod
  fun query(downloadIds: ReadableArray, promise: Promise) {
    try {
      val response = Arguments.createArray()
      val manager = getDownloadManager()

      val length = downloadIds.size()
      for (index in 0 until length) {
        val downloadId = parseDownloadIdRaw(downloadIds, index) ?: continue
        val item =
          if (isHlsId(downloadId)) {
            queryHlsTask(downloadId)
          } else {
            val numericId = downloadId.toLongOrNull()
            if (manager != null && numericId != null) {
              querySingle(manager, numericId)
            } else {
              Arguments.createMap().apply {
                putString("downloadId", downloadId)
                putString("status", "failed")
                putDouble("downloadedBytes", 0.0)
                putDouble("totalBytes", 0.0)
                putString("reason", "download_manager_unavailable")
              }
            }
          }
        response.pushMap(item)
      }

      promise.resolve(response)
    } catch (err: Throwable) {
      Log.e(TAG, "query failed", err)
      promise.reject("query_failed", err.message, err)
    }
  }

  /**
   * For HLS, the service is told to cancel only after the store accepted the request. For
   * DownloadManager, remove() returns how many rows it removed, and the saved path is forgotten
   * only when at least one was. Errors resolve false; this method never rejects.
   */
  @ReactMethod
  fun cancel(downloadId: String, promise: Promise) {
    val normalizedId = downloadId.trim()
    if (isHlsId(normalizedId)) {
      val cancelled = HlsDownloadStore.requestCancel(appContext, normalizedId)
      if (cancelled) {
        NativeHlsDownloadService.cancelTask(appContext, normalizedId)
      }
      promise.resolve(cancelled)
      return
    }

    val manager = getDownloadManager()
    if (manager == null) {
      promise.resolve(false)
      return
    }
    val id = normalizedId.toLongOrNull()
    if (id == null) {
      promise.resolve(false)
      return
    }
    try {
      val removed = manager.remove(id) > 0
      if (removed) {
        forgetTracked(id)
      }
      Log.d(TAG, "cancel id=$id removed=$removed")
      promise.resolve(removed)
    } catch (err: Throwable) {
      Log.e(TAG, "cancel failed id=$id", err)
      promise.resolve(false)
    }
  }

  /**
   * Only HLS downloads can be paused. Any DownloadManager id resolves false.
   */
  @ReactMethod
  fun pause(downloadId: String, promise: Promise) {
    val normalizedId = downloadId.trim()
    if (isHlsId(normalizedId)) {
      val paused = HlsDownloadStore.requestPause(appContext, normalizedId)
      if (paused) {
        NativeHlsDownloadService.pauseTask(appContext, normalizedId)
      }
      promise.resolve(paused)
      return
    }

    promise.resolve(false)
  }

  @ReactMethod
  fun resume(downloadId: String, promise: Promise) {
    val normalizedId = downloadId.trim()
    if (isHlsId(normalizedId)) {
      val resumed = HlsDownloadStore.requestResume(appContext, normalizedId)
      if (resumed) {
        NativeHlsDownloadService.resumeTask(appContext, normalizedId)
      }
      promise.resolve(resumed)
      return
    }

    promise.resolve(false)
  }

  /**
   * Restarts every queued or downloading HLS task that has no pause request. Resolves true when
   * DownloadManager is available or at least one task was restarted.
   */
  @ReactMethod
  fun resumePending(promise: Promise) {
    val pendingIds = HlsDownloadStore.listPendingIds(appContext)
    for (taskId in pendingIds) {
      NativeHlsDownloadService.startTask(appContext, taskId)
    }
    promise.resolve(getDownloadManager() != null || pendingIds.isNotEmpty())
  }

  /**
   * A number is read as a double and cut to a Long, so 42.0 becomes "42". Strings are trimmed. Any
   * other type gives null.
   */
  private fun parseDownloadIdRaw(downloadIds: ReadableArray, index: Int): String? {
    return when (downloadIds.getType(index)) {
      ReadableType.Number -> {
        // DownloadManager trả về id lớn; ép kiểu an toàn về Long trước khi dùng query.
        downloadIds.getDouble(index).toLong().toString()
      }
      ReadableType.String -> downloadIds.getString(index)?.trim()
      else -> null
    }
  }

  /**
   * Reads one DownloadManager row and turns it into the shared status map. When no row exists, the
   * saved path and the file on disk decide the answer instead.
   */
  private fun querySingle(
    manager: DownloadManager,
    downloadId: Long
  ): WritableMap {
    val status = Arguments.createMap()
    status.putString("downloadId", downloadId.toString())

    // Fallback đọc path đã lưu lúc enqueue, dùng khi cursor lỗi hoặc bị xóa bởi hệ thống.
    val tracked = getTracked(downloadId)
    var fallbackLocalUri = tracked?.optString("localUri")
    var fallbackLocalDir = tracked?.optString("localDir")

    val query = DownloadManager.Query().setFilterById(downloadId)
    val cursor = manager.query(query)

    try {
      if (cursor != null && cursor.moveToFirst()) {
        val statusValue = cursor.intAt(DownloadManager.COLUMN_STATUS, DownloadManager.STATUS_FAILED)

        val normalizedStatus = when (statusValue) {
          // Both pending and paused are reported as queued, so the caller sees no difference
          // between them. The reason field tells them apart.
          DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED -> "queued"
          DownloadManager.STATUS_RUNNING -> "downloading"
          DownloadManager.STATUS_SUCCESSFUL -> "completed"
          else -> "failed"
        }
        status.putString("status", normalizedStatus)

        val downloaded = cursor.longAt(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, 0L).coerceAtLeast(0L)
        val total = cursor.longAt(DownloadManager.COLUMN_TOTAL_SIZE_BYTES, 0L).coerceAtLeast(0L)
        status.putDouble("downloadedBytes", downloaded.toDouble())
        status.putDouble("totalBytes", total.toDouble())

        val reasonCode = cursor.intAt(DownloadManager.COLUMN_REASON, 0)
        // A reason code of zero means no reason, so the field is left out.
        if (reasonCode != 0) {
          status.putString("reason", buildReasonString(statusValue, reasonCode))
        }

        val localUri = cursor.stringAt(DownloadManager.COLUMN_LOCAL_URI)
        if (localUri != null) {
          fallbackLocalUri = localUri
        }
        // A local URI from the cursor wins over the saved one, and the folder is then worked out
        // from that URI. The saved folder is used only when no URI is known at all.
        if (!fallbackLocalUri.isNullOrBlank()) {
          status.putString("localUri", fallbackLocalUri)
          parentDirUriFromLocalUri(fallbackLocalUri)?.let {
            status.putString("localDir", it)
          }
        } else if (!fallbackLocalDir.isNullOrBlank()) {
          status.putString("localDir", fallbackLocalDir)
        }

        // Once the download reaches a final status, its saved path is no longer needed. The
        // mapping above never gives cancelled, so only completed and failed reach this step.
        if (normalizedStatus == "completed" || normalizedStatus == "failed" || normalizedStatus == "cancelled") {
          forgetTracked(downloadId)
        }

        return status
      }

      // Không còn record trong DownloadManager -> nếu file đã tồn tại thì coi là completed.
      val fallbackBytes = fileSizeFromLocalUri(fallbackLocalUri)
      if (fallbackBytes != null && fallbackBytes > 0) {
        status.putString("status", "completed")
        status.putDouble("downloadedBytes", fallbackBytes.toDouble())
        status.putDouble("totalBytes", fallbackBytes.toDouble())
        status.putString("reason", "recovered_from_local_file")
        forgetTracked(downloadId)
      } else {
        status.putString("status", "cancelled")
        status.putDouble("downloadedBytes", 0.0)
        status.putDouble("totalBytes", 0.0)
        status.putString("reason", "missing_in_download_manager")
      }

      if (!fallbackLocalUri.isNullOrBlank()) {
        status.putString("localUri", fallbackLocalUri)
      }
      if (!fallbackLocalDir.isNullOrBlank()) {
        status.putString("localDir", fallbackLocalDir)
      }
      return status
    } finally {
      runCatching { cursor?.close() }
    }
  }

  /**
   * A task that is not in the store is reported as cancelled with reason hls_task_missing. Blank
   * location and reason fields are left out of the map rather than sent as empty strings.
   */
  private fun queryHlsTask(downloadId: String): WritableMap {
    val status = Arguments.createMap()
    status.putString("downloadId", downloadId)

    val task = HlsDownloadStore.getTask(appContext, downloadId)
    if (task == null) {
      status.putString("status", "cancelled")
      status.putDouble("downloadedBytes", 0.0)
      status.putDouble("totalBytes", 0.0)
      status.putString("reason", "hls_task_missing")
      return status
    }

    status.putString("status", task.optString("status", "failed"))
    status.putDouble("downloadedBytes", task.optDouble("downloadedBytes", 0.0))
    status.putDouble("totalBytes", task.optDouble("totalBytes", 0.0))
    status.putDouble("progress", task.optDouble("progress", 0.0))
    status.putInt("downloadedSegments", task.optInt("downloadedSegments", 0))
    status.putInt("totalSegments", task.optInt("totalSegments", 0))

    val localUri = task.optString("localUri")
    if (localUri.isNotBlank()) {
      status.putString("localUri", localUri)
    }
    val localDir = task.optString("localDir")
    if (localDir.isNotBlank()) {
      status.putString("localDir", localDir)
    }
    val reason = task.optString("reason")
    if (reason.isNotBlank()) {
      status.putString("reason", reason)
    }

    return status
  }

  /**
   * For example, a fileName of "My Clip.mp4" with a subDirectory of "Movies" becomes the path
   * movies/my-clip.mp4 and then the folder movies/my-clip. An existing folder there is deleted
   * with all its contents and made again, and localUri points to index.m3u8 inside it. The task is
   * saved before the service is started, so the service can find it by id.
   */
  private fun enqueueHls(options: ReadableMap, url: String, promise: Promise) {
    val title = options.getString("title")?.trim().orEmpty()
    val description = options.getString("description")?.trim().orEmpty()
    val subDirectory = options.getString("subDirectory")?.trim()
    val fileName = options
      .getString("fileName")
      ?.trim()
      ?.takeIf { it.isNotBlank() }
      ?: "video-${System.currentTimeMillis()}"

    val relativePath = buildRelativePath(subDirectory, fileName)
    val relativeDir = toHlsRelativeDirectory(relativePath)
    val targetDir = resolveTargetFile(relativeDir)
    val targetFile = File(targetDir, "index.m3u8")
    if (targetDir.exists()) {
      targetDir.deleteRecursively()
    }
    targetDir.mkdirs()

    val localUri = Uri.fromFile(targetFile).toString()
    val localDir = Uri.fromFile(targetDir).toString()
    val downloadId = buildHlsDownloadId()

    HlsDownloadStore.createTask(
      context = appContext,
      downloadId = downloadId,
      url = url,
      title = title,
      description = description,
      relativePath = relativeDir,
      localUri = localUri,
      localDir = localDir
    )
    NativeHlsDownloadService.startTask(appContext, downloadId)

    Log.d(TAG, "enqueue HLS success id=$downloadId dir=$relativeDir")
    val payload = Arguments.createMap().apply {
      putString("downloadId", downloadId)
      putString("localUri", localUri)
      putString("localDir", localDir)
      putString("relativePath", relativeDir)
    }
    promise.resolve(payload)
  }

  private fun isHlsRequest(url: String, sourceKind: String?): Boolean {
    if (sourceKind == "hls") {
      return true
    }
    // The match looks anywhere in the URL, query string included, and ignores case. sourceKind
    // arrives already lowercased from enqueue.
    return url.contains(".m3u8", ignoreCase = true)
  }

  private fun isHlsId(downloadId: String): Boolean {
    return downloadId.startsWith(HLS_ID_PREFIX)
  }

  private fun buildHlsDownloadId(): String {
    // Gives ids such as hls_<millis>-4821: the prefix, the current time in milliseconds and a
    // random four-digit number.
    return "$HLS_ID_PREFIX${System.currentTimeMillis()}-${(1000..9999).random()}"
  }

  /**
   * Removes an extension only when the last dot comes after the last slash. So movies/my-clip.mp4
   * becomes movies/my-clip, while v1.2/clip stays as it is.
   */
  private fun toHlsRelativeDirectory(relativePath: String): String {
    val normalized = relativePath.replace('\\', '/')
    val slash = normalized.lastIndexOf('/')
    val dot = normalized.lastIndexOf('.')
    val withoutExt = if (dot > slash) normalized.substring(0, dot) else normalized
    return if (withoutExt.isBlank()) "video-${System.currentTimeMillis()}" else withoutExt
  }

  /**
   * Known pause and failure codes become named strings. Unknown ones become paused_<code> or
   * error_<code>, for example error_1234. Codes under any other status are returned as the bare
   * number.
   */
  private fun buildReasonString(status: Int, reasonCode: Int): String {
    return when (status) {
      DownloadManager.STATUS_PAUSED -> when (reasonCode) {
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "paused_queued_for_wifi"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "paused_waiting_for_network"
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "paused_waiting_to_retry"
        DownloadManager.PAUSED_UNKNOWN -> "paused_unknown"
        else -> "paused_$reasonCode"
      }
      DownloadManager.STATUS_FAILED -> when (reasonCode) {
        DownloadManager.ERROR_FILE_ERROR -> "error_file"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "error_file_exists"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "error_http_data"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "error_insufficient_space"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "error_device_not_found"
        DownloadManager.ERROR_CANNOT_RESUME -> "error_cannot_resume"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "error_too_many_redirects"
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "error_http_code"
        DownloadManager.ERROR_UNKNOWN -> "error_unknown"
        else -> "error_$reasonCode"
      }
      else -> reasonCode.toString()
    }
  }

  /**
   * Checks the same folder that resolveTargetFile prefers, so enqueue picks a destination that
   * matches the targetFile it worked out.
   */
  private fun isUsingExternalFilesDir(): Boolean {
    return appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null
  }

  /**
   * When external storage is not available, files go to an offline-downloads folder under the
   * app's internal files folder, which is created on first use.
   */
  private fun resolveTargetFile(relativePath: String): File {
    val parent = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
      ?: File(appContext.filesDir, "offline-downloads").also { it.mkdirs() }
    return File(parent, relativePath)
  }

  /**
   * When both arguments are empty, the result is a bare name such as video-<millis>. The folder
   * part is added only when something is left after cleaning.
   */
  private fun buildRelativePath(subDirectory: String?, fileName: String?): String {
    val safeDirectory = sanitizeDirectoryPath(subDirectory)
    val rawName = fileName?.trim().orEmpty()
    val safeFileName = sanitizeFileName(rawName, "$DEFAULT_FILE_PREFIX-${System.currentTimeMillis()}")

    if (safeDirectory.isBlank()) {
      return safeFileName
    }
    return "$safeDirectory/$safeFileName"
  }

  /**
   * Each segment is lowercased, every run of characters other than a-z, 0-9, dot, underscore and
   * dash becomes one dash, and dashes and dots are trimmed from its ends. Segments left empty are
   * dropped, so "My Videos/../Clips" becomes my-videos/clips. The joined result is cut to 220
   * characters.
   */
  private fun sanitizeDirectoryPath(raw: String?): String {
    if (raw.isNullOrBlank()) {
      return ""
    }

    val parts = raw
      .replace('\\', '/')
      .split('/')
      .mapNotNull { segment ->
        val clean = segment
          .trim()
          .lowercase(Locale.US)
          .replace(Regex("[^a-z0-9._-]+"), "-")
          .trim('-', '.')
        clean.ifBlank { null }
      }

    return parts.joinToString("/").take(220)
  }

  /**
   * Slashes, colons and other path symbols become dashes, and then the base and the extension are
   * cleaned separately. A dot at index 0 does not split the name, so ".mp4" becomes the base mp4,
   * and "clip." gives clip with no extension. The extension keeps only letters and digits, at most
   * 8 of them. For example, "a/b:c.MP4" becomes a-b-c.mp4.
   */
  private fun sanitizeFileName(raw: String?, fallback: String): String {
    val candidate = raw?.trim()?.ifBlank { null } ?: fallback
    val safeRaw = candidate.replace(Regex("[\\\\/:*?\"<>|]"), "-")
    val dotIndex = safeRaw.lastIndexOf('.')
    val baseName = if (dotIndex > 0) safeRaw.substring(0, dotIndex) else safeRaw
    val ext = if (dotIndex > 0 && dotIndex < safeRaw.length - 1) {
      safeRaw.substring(dotIndex + 1)
    } else {
      ""
    }

    val safeBase = baseName
      .lowercase(Locale.US)
      .replace(Regex("[^a-z0-9._-]+"), "-")
      .trim('-', '.')
      .ifBlank { "video" }

    val safeExt = ext
      .lowercase(Locale.US)
      .replace(Regex("[^a-z0-9]+"), "")
      .take(8)

    return if (safeExt.isNotBlank()) "$safeBase.$safeExt" else safeBase
  }

  /**
   * Accepts either a file URI or a plain path. Returns null for a blank input, a missing file or
   * an error. An empty file returns 0, not null.
   */
  private fun fileSizeFromLocalUri(localUri: String?): Long? {
    val rawPath = localUri?.trim().orEmpty()
    if (rawPath.isEmpty()) {
      return null
    }

    val candidatePath = runCatching {
      Uri.parse(rawPath).path ?: rawPath
    }.getOrDefault(rawPath)

    return runCatching {
      val file = File(candidatePath)
      if (file.exists()) file.length() else null
    }.getOrNull()
  }

  /**
   * Returns the file URI of the parent folder, or null when the URI has no path or the path has no
   * parent.
   */
  private fun parentDirUriFromLocalUri(localUri: String): String? {
    return runCatching {
      val uri = Uri.parse(localUri)
      val path = uri.path ?: return null
      val parentFile = File(path).parentFile ?: return null
      Uri.fromFile(parentFile).toString()
    }.getOrNull()
  }

  /**
   * Unparseable text gives an empty map, and the next write then replaces the stored entries with
   * only that write's contents.
   */
  private fun readTrackedRoot(): JSONObject {
    val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val raw = prefs.getString(PREF_TRACKED_KEY, "{}") ?: "{}"
    return try {
      JSONObject(raw)
    } catch (_: JSONException) {
      JSONObject()
    }
  }

  private fun writeTrackedRoot(root: JSONObject) {
    val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit().putString(PREF_TRACKED_KEY, root.toString()).apply()
  }

  /**
   * Entries are keyed by the decimal string of the DownloadManager id, the same form that query
   * passes to getTracked and forgetTracked.
   */
  private fun rememberTracked(
    downloadId: Long,
    localUri: String,
    relativePath: String,
    localDir: String
  ) {
    val root = readTrackedRoot()
    val entry = JSONObject().apply {
      put("localUri", localUri)
      put("relativePath", relativePath)
      put("localDir", localDir)
    }
    root.put(downloadId.toString(), entry)
    writeTrackedRoot(root)
  }

  private fun getTracked(downloadId: Long): JSONObject? {
    val root = readTrackedRoot()
    return root.optJSONObject(downloadId.toString())
  }

  /**
   * Writes the map back even when the id was not in it.
   */
  private fun forgetTracked(downloadId: Long) {
    val root = readTrackedRoot()
    root.remove(downloadId.toString())
    writeTrackedRoot(root)
  }

  companion object {
    private const val TAG = "NativeDownloadModule"
    private const val MODULE_NAME = "NativeDownloadModule"

    /**
     * The same file name as the one HlsDownloadStore uses, with a different key, so both sets of
     * records live side by side in one preferences file.
     */
    private const val PREFS_NAME = "xgc_native_download"
    private const val PREF_TRACKED_KEY = "tracked_downloads_json"
    private const val DEFAULT_FILE_PREFIX = "video"
    /**
     * Every id that begins with this prefix is sent to the HLS store, and every other id is
     * handled as a DownloadManager number.
     */
    private const val HLS_ID_PREFIX = "hls_"
  }
}
