// Stand-in for React Native's ReadableMap: a plain Java map seen from JavaScript's side.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  double getDouble(String name);

  int getInt(String name);

  String getString(String name);

  ReadableMap getMap(String name);

  ReadableMapKeySetIterator keySetIterator();
}
