// Stand-in for React Native's JavaOnlyArray: WritableArray over an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override
  public ReadableMap getMap(int index) {
    return (ReadableMap) get(index);
  }

  @Override
  public void pushMap(ReadableMap map) {
    add(map);
  }
}
