// Stand-in for React Native's UiThreadUtil.
package com.facebook.react.bridge;

import android.os.Looper;

public class UiThreadUtil {
  public static void assertOnUiThread() {
    // Throws AssertionError; React Native's version throws its own AssertionException through
    // SoftAssertions.
    if (Looper.getMainLooper() != Looper.myLooper()) {
      throw new AssertionError("Expected to run on UI thread!");
    }
  }
}
