// Stand-in for React Native's ReadableArray: a plain Java list seen from JavaScript's side.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);
}
