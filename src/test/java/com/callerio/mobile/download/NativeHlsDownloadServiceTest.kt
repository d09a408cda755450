/*
 * Runs NativeHlsDownloadService end to end against a local HTTP server, with TestHost delivering
 * the service's start intents and waiting for its worker to stop. Here files maps paths to bodies
 * and hits counts the requests per path. Tests check the files written, the task record in
 * HlsDownloadStore and the notifications posted. Some tests pause or cancel while the slow segment
 * streams, so the interruption lands mid-download.
 */
package com.callerio.mobile.download

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.callerio.mobile.TestHost
import com.callerio.mobile.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeHlsDownloadServiceTest {
  private val host = TestHost()
  private val app = host.app
  private val module = host.module
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

  private val files = ConcurrentHashMap<String, ByteArray>()
  private val hits = ConcurrentHashMap<String, Int>()
  private val slow = "/p/seg1.ts"
  private val server =
      HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
          val path = exchange.requestURI.path
          hits.merge(path, 1, Int::plus)
          val body = files[path]
          try {
            // A missing path answers 404 with length -1, meaning no body; a known one sends its
            // exact length.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Bodies go out in 16 chunks plus a remainder, so each must be at least 16 bytes. A 64
            // KiB segment goes as 4096-byte chunks, and with 100 ms after each the slow one takes
            // about 1.6 s.
            body?.asList()?.chunked(body.size / 16)?.forEach {
              exchange.responseBody.write(it.toByteArray())
              exchange.responseBody.flush()
              if (path == slow) Thread.sleep(100)
            }
          } catch (_: IOException) {}
          exchange.close()
        }
        start()
      }
  private val base = "http://127.0.0.1:${server.address.port}"

  @After fun stopServer() = server.stop(0)

  private fun serve(path: String, text: String) {
    files[path] = text.toByteArray()
  }

  private fun enqueue(url: String, title: String): String {
    val id = host.enqueue("url" to url, "title" to title, "fileName" to title).map["downloadId"] as String
    host.runStartedServices()
    return id
  }

  private fun awaitTask(id: String, status: String): JSONObject {
    // Waiting for the service to stop itself as well lets the worker finish before the task and
    // notifications are read.
    waitFor("$id $status") { HlsDownloadStore.getTask(app, id)?.optString("status") == status }
    host.awaitStopped()
    return HlsDownloadStore.getTask(app, id)!!
  }

  private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  private fun notificationOf(title: String) =
      notifications.allNotifications.filter {
        it.extras.getCharSequence(Notification.EXTRA_TITLE) == title
      }

  @Test
  fun downloadsTheBestVariantWithItsKeyMapAndSegments() {
    // Of the two variants, the one with bandwidth 2,000,000 is taken; the low playlist is never
    // fetched, as hits checks below.
    serve("/v/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"avc1\"\nhigh/index.m3u8\n")
    serve("/v/high/index.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"enc.key\"\n" +
        "#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\na.ts\n#EXTINF:4,\nb.ts?t=1\n#EXTINF:4,\n../c.ts\n")
    listOf("/v/high/enc.key", "/v/high/init.mp4", "/v/high/a.ts", "/v/high/b.ts", "/v/c.ts")
        .forEachIndexed { i, path -> files[path] = ByteArray(1000 * (i + 1)) { i.toByte() } }

    val task = awaitTask(enqueue("$base/v/master.m3u8", "Trailer"), "completed")

    val dir = File(Uri.parse(task.getString("localDir")).path!!)
    val names = listOf("index.m3u8", "key-1.key", "map-1.mp4", "seg-00000.ts", "seg-00001.ts", "seg-00002.ts")
    assertEquals(names, dir.list()!!.sorted())
    assertEquals(2000L, File(dir, "map-1.mp4").length())
    assertEquals(5000L, File(dir, "seg-00002.ts").length())
    assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key-1.key\"\n#EXT-X-MAP:URI=\"map-1.mp4\"\n" +
        "#EXTINF:4,\nseg-00000.ts\n#EXTINF:4,\nseg-00001.ts\n#EXTINF:4,\nseg-00002.ts\n",
        File(dir, "index.m3u8").readText())
    // downloadedBytes counts every file in the folder, the rewritten playlist included.
    assertEquals(dir.listFiles()!!.sumOf { it.length() }, task.getLong("downloadedBytes"))
    assertEquals(null, hits["/v/low/index.m3u8"])

    // The last service built is still reachable after it stopped; its foreground notification
    // carried an indeterminate progress bar.
    val foreground = shadowOf(host.runStartedServices()).lastForegroundNotification
    assertTrue(foreground.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
    assertTrue(notificationOf("Trailer").single().text().startsWith("Hoàn tất"))
  }

  @Test
  fun failsOnAMissingUrlAnHttpErrorAndAPlaylistWithoutSegments() {
    serve("/empty.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n")
    HlsDownloadStore.createTask(app, "hls_no_url", "", "No url", "", "x", "", "")
    NativeHlsDownloadService.startTask(app, "hls_no_url")
    assertTrue(shadowOf(host.runStartedServices()).lastForegroundNotification != null)
    val missing = enqueue("$base/missing.m3u8", "Missing")
    val empty = enqueue("$base/empty.m3u8", "Empty")

    for ((id, reason) in listOf("hls_no_url" to "missing_hls_url", missing to "http_404", empty to "hls_no_segments")) {
      assertEquals(reason, awaitTask(id, "failed").getString("reason"))
    }
    for (title in listOf("No url", "Missing", "Empty")) {
      assertTrue(notificationOf(title).single().text().startsWith("Tải thất bại"))
    }
  }

  @Test
  fun aForegroundStartWithNothingToDownloadEntersTheForegroundAndStops() {
    HlsDownloadStore.createTask(app, "hls_cancelled", "$base/x.m3u8", "Cancelled", "", "x", "", "")
    HlsDownloadStore.requestCancel(app, "hls_cancelled")
    val service = NativeHlsDownloadService.Companion
    // One start is for a cancelled task and one is for an id with no task. Each still puts the
    // service in the foreground, then it stops and posts no notification.
    for ((start, id) in listOf(service::resumeTask to "hls_cancelled", service::startTask to "hls_gone")) {
      start(app, id)
      assertTrue(shadowOf(host.runStartedServices()).lastForegroundNotification != null)
      host.awaitStopped()
    }
    assertTrue(notifications.allNotifications.isEmpty())
  }

  @Test
  fun aPauseOrCancelRequestOutlivesTheWorkersNextWrite() {
    HlsDownloadStore.createTask(app, "hls_busy", "$base/x.m3u8", "Busy", "", "x", "", "")
    HlsDownloadStore.requestPause(app, "hls_busy")
    HlsDownloadStore.markDownloading(app, "hls_busy")
    HlsDownloadStore.markProgress(app, "hls_busy", 10L, 100L, 0.1, 0, 3)
    // A pause flag set before markDownloading and markProgress survives both writes, and a cancel
    // flag survives a later progress write.
    assertTrue(HlsDownloadStore.isPauseRequested(app, "hls_busy"))
    HlsDownloadStore.requestCancel(app, "hls_busy")
    HlsDownloadStore.markProgress(app, "hls_busy", 20L, 100L, 0.2, 0, 3)
    assertTrue(HlsDownloadStore.isCancelRequested(app, "hls_busy"))
  }

  @Test
  fun pausesResumesAndCancelsARunningDownload() {
    serve("/p/index.m3u8", "#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n#EXTINF:4,\nseg2.ts\n")
    listOf("/p/seg0.ts", slow, "/p/seg2.ts").forEach { files[it] = ByteArray(64 * 1024) }

    val id = enqueue("$base/p/index.m3u8", "Ep 1")
    // Pause is sent while the slow segment streams, so it interrupts a download in progress.
    waitFor("slow segment") { hits[slow] == 1 }
    assertEquals(true, host.call { module.pause(id, it) }.value)
    // A paused task goes back to queued with the reason paused_by_user.
    assertEquals("paused_by_user", awaitTask(id, "queued").getString("reason"))
    host.runStartedServices()
    val paused = notificationOf("Ep 1").single()
    assertTrue(paused.text().startsWith("Đã tạm dừng"))
    assertEquals(2, paused.actions.size)

    // Delivers the paused notification's first action intent to the service as Android would on a
    // tap, and this carries the download on to completion.
    host.deliver(shadowOf(paused.actions[0].actionIntent).savedIntent)
    assertEquals(3, awaitTask(id, "completed").getInt("downloadedSegments"))
    // The finished seg0 is not fetched again, but the interrupted slow segment is fetched a second
    // time.
    assertEquals(1, hits["/p/seg0.ts"])
    assertEquals(2, hits[slow])

    val second = enqueue("$base/p/index.m3u8", "Ep 2")
    // Ep 2 uses the same playlist, so its first slow request is the third overall.
    waitFor("slow segment again") { hits[slow] == 3 }
    assertEquals(true, host.call { module.cancel(second, it) }.value)
    assertEquals("cancel_requested", awaitTask(second, "cancelled").getString("reason"))
    host.runStartedServices()
    assertTrue(notificationOf("Ep 2").isEmpty())
  }
}
