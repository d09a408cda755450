package com.callerio.mobile

import android.app.Application
import android.content.Intent
import com.callerio.mobile.download.NativeDownloadModule
import com.callerio.mobile.download.NativeHlsDownloadService
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays the host's part for the tests and the start: what React Native and Android would do. */
class TestHost {
  val app: Application get() = RuntimeEnvironment.getApplication()

  /** Finds the module by its name among the native modules of the application's packages. */
  fun downloadModule(): NativeDownloadModule {
    val context = ReactApplicationContext(app)
    return (app as ReactApplication).reactNativeHost.packages
        .flatMap { it.createNativeModules(context) }
        .first { it.name == "NativeDownloadModule" } as NativeDownloadModule
  }

  val module = downloadModule()

  /** Calls a module method as JavaScript would and returns how its promise settled. */
  fun call(method: (Promise) -> Unit): Settled = Settled().also(method)

  /** Calls enqueue with the options that are not null, as JavaScript would. */
  fun enqueue(vararg options: Pair<String, String?>): Settled {
    val map = Arguments.createMap()
    options.forEach { (key, value) -> value?.let { map.putString(key, it) } }
    return call { module.enqueue(map, it) }
  }

  /** Calls query with download ids given as JavaScript numbers and strings. */
  fun query(vararg ids: Any): List<Map<String, Any?>> {
    val array = JavaOnlyArray()
    ids.forEach { if (it is String) array.pushString(it) else array.pushDouble((it as Number).toDouble()) }
    val result = call { module.query(array, it) }.value as ReadableArray
    return (0 until result.size()).map { result.getMap(it).toHashMap() }
  }

  class Settled : Promise {
    var value: Any? = null
    var code: String? = null
    val map: Map<String, Any?> get() = (value as ReadableMap).toHashMap()

    override fun resolve(value: Any?) {
      this.value = value
    }

    override fun reject(code: String, message: String?) {
      this.code = code
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      this.code = code
    }
  }

  private var service: ServiceController<NativeHlsDownloadService>? = null
  private var startId = 0

  /** Hands each recorded start of the HLS service to the service, as Android would. */
  fun runStartedServices(): NativeHlsDownloadService? {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return service?.get()
      deliver(intent)
    }
  }

  /** Waits until the service's worker has run out of tasks and stopped the service. */
  fun awaitStopped() =
      waitFor("the service to stop") { service?.let { shadowOf(it.get()).isStoppedBySelf } != false }

  /** A service that stopped itself is destroyed, and the next intent creates a new one. */
  fun deliver(intent: Intent) {
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.destroy()?.also { service = null }
    val controller =
        service ?: Robolectric.buildService(NativeHlsDownloadService::class.java).create()
    service = controller
    controller.withIntent(intent).startCommand(0, ++startId)
  }
}

fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + timeoutMs
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
    Thread.sleep(20)
  }
}
