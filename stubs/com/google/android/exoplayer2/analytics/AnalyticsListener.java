// Stand-in for ExoPlayer 2.9's AnalyticsListener, with the load error callback the project uses.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;

public interface AnalyticsListener {
  final class EventTime {
  }

  default void onLoadError(EventTime eventTime, MediaSourceEventListener.LoadEventInfo loadEventInfo,
                           MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {}
}
