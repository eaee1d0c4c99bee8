// Stand-in for ExoPlayer 2.9's Timeline: only the number of windows.
package com.google.android.exoplayer2;

public class Timeline {
  private final int mWindowCount;

  public Timeline(int windowCount) {
    mWindowCount = windowCount;
  }

  public int getWindowCount() {
    return mWindowCount;
  }
}
