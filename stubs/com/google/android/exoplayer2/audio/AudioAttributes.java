// Stand-in for ExoPlayer 2.9's AudioAttributes.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
  /** No sound is made here, so the attributes are not kept. */
  public static final class Builder {
    public Builder setContentType(int contentType) {
      return this;
    }

    public Builder setUsage(int usage) {
      return this;
    }

    public AudioAttributes build() {
      return new AudioAttributes();
    }
  }
}
