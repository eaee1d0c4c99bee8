// Stand-in for ExoPlayer 2.9's MediaSourceEventListener: the load event data the project reads.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSourceEventListener {
  final class LoadEventInfo {
    public final Uri uri;
    public final long bytesLoaded;

    public LoadEventInfo(Uri uri, long bytesLoaded) {
      this.uri = uri;
      this.bytesLoaded = bytesLoaded;
    }
  }

  final class MediaLoadData {
    /** No formats are parsed here, so this is always null. */
    public final Object trackFormat = null;
  }
}
