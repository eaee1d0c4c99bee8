// Stand-in for React Native's JavaOnlyMap: WritableMap over a LinkedHashMap.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {

  /**
   * A missing key throws NoSuchKeyException from every getter here, whereas React Native's
   * JavaOnlyMap reads its backing map directly, so there getString and getMap give null.
   */
  private Object getOrThrow(String name) {
    if (!containsKey(name)) {
      throw new NoSuchKeyException(name);
    }
    return get(name);
  }

  @Override
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) getOrThrow(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) getOrThrow(name)).intValue();
  }

  @Override
  public String getString(String name) {
    return (String) getOrThrow(name);
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) getOrThrow(name);
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    put(key, value);
  }
}
