// Stand-in for ExoPlayer 2.9's AnalyticsListener, with the load error callback the project uses.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

public interface AnalyticsListener {
  final class EventTime {
    public final long realtimeMs;
    public final int windowIndex;
    public final long currentPlaybackPositionMs;

    public EventTime(long realtimeMs, int windowIndex, long currentPlaybackPositionMs) {
      this.realtimeMs = realtimeMs;
      this.windowIndex = windowIndex;
      this.currentPlaybackPositionMs = currentPlaybackPositionMs;
    }
  }

  default void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
                           MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {}
}
