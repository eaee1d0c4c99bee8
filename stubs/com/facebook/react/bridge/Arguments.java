// Stand-in for React Native's Arguments: maps and arrays are plain Java maps and lists.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    // Returns a JavaOnlyMap where React Native returns a WritableNativeMap, and createArray
    // likewise gives a JavaOnlyArray.
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  @SuppressWarnings("unchecked")
  public static WritableMap makeNativeMap(Map<String, Object> objects) {
    JavaOnlyMap map = new JavaOnlyMap();
    if (objects != null) {
      for (Map.Entry<String, Object> entry : objects.entrySet()) {
        map.put(entry.getKey(), toNative(entry.getValue()));
      }
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  private static Object toNative(Object value) {
    if (value instanceof Map && !(value instanceof ReadableMap)) {
      return makeNativeMap((Map<String, Object>) value);
    }
    if (value instanceof List && !(value instanceof ReadableArray)) {
      JavaOnlyArray array = new JavaOnlyArray();
      for (Object item : (List<Object>) value) {
        array.add(toNative(item));
      }
      return array;
    }
    return value;
  }
}
