// Stand-in for React Native's ReadableType (host framework, not run here).
package com.facebook.react.bridge;

public enum ReadableType {
  Null,
  Number,
  String,
  Map,
}
