// Stand-in for React Native's ReactContextBaseJavaModule (host framework, not run here).
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
