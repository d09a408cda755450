/*
 * Makes the application a React Native host whose only package is the download package, built once
 * and handed out on each getReactNativeHost call.
 */
package com.callerio.mobile

import android.app.Application
import com.callerio.mobile.download.NativeDownloadPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(NativeDownloadPackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
