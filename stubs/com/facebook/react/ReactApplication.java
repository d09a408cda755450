// Stand-in for React Native's ReactApplication (host framework, not run here).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
