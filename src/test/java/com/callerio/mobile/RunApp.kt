package com.callerio.mobile

import com.callerio.mobile.download.ShadowDownloadManagerQuery
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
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

    val module = host.downloadModule()
    val options = Arguments.createMap()
    options.putString("url", url)
    for (key in listOf("sourceKind", "fileName", "subDirectory")) {
      System.getProperty(key)?.let { options.putString(key, it) }
    }
    val enqueued = host.call { module.enqueue(options, it) }
    enqueued.code?.let { return println("enqueue rejected: $it") }
    val id = (enqueued.value as ReadableMap).getString("downloadId")
    println("enqueue: ${(enqueued.value as ReadableMap).toHashMap()}")
    host.runStartedServices()

    while (true) {
      val ids = JavaOnlyArray().apply { pushString(id) }
      val status = (host.call { module.query(ids, it) }.value as ReadableArray).getMap(0).toHashMap()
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
