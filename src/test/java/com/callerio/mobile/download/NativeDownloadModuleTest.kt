/*
 * Drives NativeDownloadModule through TestHost as JavaScript would and checks where each request
 * lands. Plain files become DownloadManager requests, read back through
 * ShadowDownloadManagerQuery. HLS streams become tasks in HlsDownloadStore plus start intents for
 * NativeHlsDownloadService, which these tests only inspect and never run.
 */
package com.callerio.mobile.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.callerio.mobile.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDownloadManagerQuery::class])
class NativeDownloadModuleTest {
  private val host = TestHost()
  private val app = host.app
  private val module = host.module
  private val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
  /**
   * The app's external Downloads folder, where the module puts its files; every expected path
   * below is built under it.
   */
  private val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

  private fun enqueue(vararg options: Pair<String, String>) = host.enqueue(*options).map

  private fun query(vararg ids: Any) = host.query(*ids)

  /**
   * Pops the next startService intent Robolectric recorded and checks that it targets the HLS
   * service. It returns the last dot-separated part of the action together with the downloadId
   * extra, such as "HLS_START" paired with the task id.
   */
  private fun nextServiceAction(): Pair<String?, String?> {
    val intent = shadowOf(app).nextStartedService
    assertEquals(NativeHlsDownloadService::class.java.name, intent.component?.className)
    return intent.action?.substringAfterLast('.') to intent.getStringExtra("downloadId")
  }

  private fun store(id: String) = HlsDownloadStore.getTask(app, id)!!

  @Test
  fun isAvailableAndCanInstallUnknownApps() {
    assertEquals(true, host.call { module.isAvailable(it) }.value)
    assertEquals(false, host.call { module.canInstallUnknownApps(it) }.value)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, host.call { module.canInstallUnknownApps(it) }.value)
  }

  @Test
  fun enqueueOfAFileGoesToDownloadManagerUnderASanitisedPath() {
    val url = "http://127.0.0.1:9/files/clip.mp4"
    // The URL is trimmed, and the expected result shows ".." being dropped. Each name is
    // lowercased with runs of other characters turned into single dashes, so "Tập 1 (HD).MP4"
    // becomes "t-p-1-hd.mp4".
    val result =
        enqueue("url" to " $url ", "subDirectory" to "My Videos/../Clip", "fileName" to "Tập 1 (HD).MP4")

    val target = File(downloads, "my-videos/clip/t-p-1-hd.mp4")
    assertEquals("my-videos/clip/t-p-1-hd.mp4", result["relativePath"])
    assertEquals("0", result["downloadId"])
    assertEquals(Uri.fromFile(target).toString(), result["localUri"])
    assertEquals(Uri.fromFile(target.parentFile).toString(), result["localDir"])
    val request = shadowOf(shadowOf(manager).getRequest(0))
    assertEquals(url, request.uri.toString())
    assertEquals(Uri.fromFile(target), request.destination)

    // A blank URL is rejected with invalid_url before any request is made, so the count stays at
    // 1.
    assertEquals("invalid_url", host.enqueue("url" to "  ").code)
    assertEquals(1, shadowOf(manager).requestCount)
  }

  @Test
  fun enqueueOfAnHlsStreamQueuesATaskAndStartsTheService() {
    // A stream is recognised either by sourceKind HLS or by a path ending in .m3u8 in any letter
    // case.
    for ((url, kind) in listOf("http://127.0.0.1:9/live" to "HLS", "http://127.0.0.1:9/v/Index.M3U8" to "")) {
      val folder = File(downloads, "shows/ep-1")
      // This stale file must be gone after enqueue, as the count of 0 below checks.
      File(folder, "old.ts").apply { parentFile!!.mkdirs() }.writeText("stale")

      val result = enqueue("url" to url, "sourceKind" to kind, "subDirectory" to "Shows", "fileName" to "Ep 1.mp4")

      val id = result["downloadId"] as String
      assertTrue(id.startsWith("hls_"))
      assertEquals("shows/ep-1", result["relativePath"])
      // For HLS the file name minus its extension names a folder, and localUri points at the
      // playlist inside it.
      assertEquals(Uri.fromFile(File(folder, "index.m3u8")).toString(), result["localUri"])
      assertEquals("queued", store(id).getString("status"))
      assertEquals(url, store(id).getString("url"))
      assertEquals(0, folder.listFiles()!!.size)
      assertEquals("HLS_START" to id, nextServiceAction())
    }
    assertEquals(0, shadowOf(manager).requestCount)
  }

  @Test
  fun queryReportsDownloadManagerFallbacksAndHlsTasks() {
    enqueue("url" to "http://127.0.0.1:9/a.mp4", "fileName" to "a.mp4")
    shadowOf(shadowOf(manager).getRequest(0)).apply {
      // Values set on the shadow request are what ShadowDownloadManagerQuery reports; 10 of 100
      // bytes shows up as downloading.
      status = DownloadManager.STATUS_RUNNING
      bytesSoFar = 10
      totalSize = 100
    }
    val kept = enqueue("url" to "http://127.0.0.1:9/b.mp4", "fileName" to "b.mp4")
    File(downloads, "b.mp4").writeText("12345")
    enqueue("url" to "http://127.0.0.1:9/c.mp4", "fileName" to "c.mp4")
    // Ids 1 and 2 leave the manager; b.mp4 still has its 5-byte file on disk and c.mp4 has none.
    manager.remove(1, 2)
    val hlsId = enqueue("url" to "http://127.0.0.1:9/v.m3u8")["downloadId"] as String

    // Ids go in as a number, a string and a padded string, and the answers come back in the same
    // order; five is the most Kotlin list destructuring allows.
    val (running, recovered, missing, hls, unknown) = query(0, "1", " 2 ", hlsId, "hls_unknown")

    assertEquals("downloading", running["status"])
    // Byte counts cross as JavaScript numbers, so they read back as doubles.
    assertEquals(10.0, running["downloadedBytes"])
    assertEquals(100.0, running["totalBytes"])
    assertEquals(Uri.fromFile(File(downloads, "a.mp4")).toString(), running["localUri"])
    assertEquals(Uri.fromFile(downloads).toString(), running["localDir"])
    assertEquals("completed", recovered["status"])
    assertEquals("recovered_from_local_file", recovered["reason"])
    assertEquals(5.0, recovered["totalBytes"])
    assertEquals(kept["localUri"], recovered["localUri"])
    assertEquals("cancelled", missing["status"])
    assertEquals("missing_in_download_manager", missing["reason"])
    assertEquals("queued", hls["status"])
    // No service has run, so no playlist has been read and the segment count is still 0.
    assertEquals(0, hls["totalSegments"])
    assertEquals("hls_task_missing", unknown["reason"])
  }

  @Test
  fun cancelRemovesADownloadAndCancelsAnHlsTask() {
    enqueue("url" to "http://127.0.0.1:9/a.mp4")
    assertEquals(true, host.call { module.cancel("0", it) }.value)
    // After cancel the manager no longer knows id 0, and no local file is reported.
    val gone = query(0).single()
    assertEquals("missing_in_download_manager", gone["reason"])
    assertNull(gone["localUri"])

    val id = enqueue("url" to "http://127.0.0.1:9/v.m3u8")["downloadId"] as String
    // Consumes the HLS_START intent so the next one read is the cancel.
    nextServiceAction()
    assertEquals(true, host.call { module.cancel(id, it) }.value)
    assertEquals("cancelled", store(id).getString("status"))
    assertEquals("HLS_CANCEL" to id, nextServiceAction())
  }

  @Test
  fun pauseAndResumeOfAnHlsTask() {
    val id = enqueue("url" to "http://127.0.0.1:9/v.m3u8")["downloadId"] as String
    nextServiceAction()

    assertEquals(true, host.call { module.pause(id, it) }.value)
    assertEquals("paused_by_user", store(id).getString("reason"))
    assertEquals("HLS_PAUSE" to id, nextServiceAction())
    assertEquals(true, host.call { module.resume(id, it) }.value)
    assertEquals(false, store(id).getBoolean("pauseRequested"))
    // Resume clears the pause flag and sets the reason back to an empty string.
    assertEquals("", store(id).getString("reason"))
    assertEquals("HLS_RESUME" to id, nextServiceAction())
    // Pause on a DownloadManager id resolves false rather than rejecting.
    assertEquals(false, host.call { module.pause("0", it) }.value)
  }

  @Test
  fun resumePendingStartsQueuedAndDownloadingTasksThatAreNotPaused() {
    for (id in listOf("hls_queued", "hls_downloading", "hls_paused", "hls_done")) {
      HlsDownloadStore.createTask(app, id, "http://127.0.0.1:9/v.m3u8", "", "", id, "", "")
    }
    HlsDownloadStore.markDownloading(app, "hls_downloading")
    HlsDownloadStore.requestPause(app, "hls_paused")
    HlsDownloadStore.markCompleted(app, "hls_done", 1, 1, "", "", 1)

    assertEquals(true, host.call { module.resumePending(it) }.value)
    // Only the queued and downloading tasks are started, in no checked order, hence the set. The
    // paused and completed ones get no intent, as the null after two reads shows.
    val started = listOf(nextServiceAction(), nextServiceAction()).map { it.second }.toSet()
    assertEquals(setOf("hls_queued", "hls_downloading"), started)
    assertNull(shadowOf(app).nextStartedService)
  }
}
