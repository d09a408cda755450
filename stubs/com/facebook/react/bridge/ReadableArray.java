// Stand-in for React Native's ReadableArray (host framework, not run here): a JavaScript array.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableType getType(int index);

  double getDouble(int index);

  String getString(int index);

  ReadableMap getMap(int index);
}
