// Stand-in for React Native's ReadableMap (host framework, not run here): a JavaScript object.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  String getString(String name);

  HashMap<String, Object> toHashMap();
}
