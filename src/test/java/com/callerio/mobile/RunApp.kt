package com.callerio.mobile

import com.callerio.mobile.download.ShadowDownloadManagerQuery
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README): launches the app as Android would and, given -Durl=, calls the download
 * module as the app's JavaScript would, printing each query until the download ends. Plain
 * `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDownloadManagerQuery::class])
class RunApp {
  @Test
  fun run() {
    val host = TestHost()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started ${host.app.javaClass.simpleName} and ${activity.javaClass.simpleName}" +
        " (resumed: ${activity.isResumed}, component: ${activity.reactActivityDelegate.mainComponentName})")
    val url = System.getProperty("url") ?: return

    val keys = listOf("sourceKind", "fileName", "subDirectory")
    val enqueued = host.enqueue("url" to url, *keys.map { it to System.getProperty(it) }.toTypedArray())
    enqueued.code?.let { return println("enqueue rejected: $it") }
    val id = enqueued.map["downloadId"] as String
    println("enqueue: ${enqueued.map}")
    host.runStartedServices()

    while (true) {
      val status = host.query(id).single()
      println("query: $status")
      when {
        status["status"] in listOf("completed", "failed", "cancelled") -> return
        !id.startsWith("hls_") ->
            return println("DownloadManager keeps it queued: Robolectric does not carry downloads out")
      }
      Thread.sleep(500)
    }
  }
}
