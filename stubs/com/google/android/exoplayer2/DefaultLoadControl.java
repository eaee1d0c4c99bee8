// Stand-in for ExoPlayer 2.9's DefaultLoadControl: this player reads a source whole.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
  public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
  public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

  public static final class Builder {
    /**
     * Ignores the durations; ExoPlayer's builder checks and keeps them.
     */
    public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
      return this;
    }

    public DefaultLoadControl createDefaultLoadControl() {
      return new DefaultLoadControl();
    }
  }
}
