// Stand-in for React Native's NativeModule (the host is not available here).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
