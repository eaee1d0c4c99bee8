// Stand-in for ExoPlayer 2.9's RawResourceDataSource: reads rawresource:///ID from the app's
// resources.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class RawResourceDataSource extends StreamDataSource {
  private final Resources mResources;

  public RawResourceDataSource(Context context) {
    mResources = context.getResources();
  }

  @Override
  protected long openStream(DataSpec dataSpec) throws IOException {
    int resourceId;
    try {
      // The scheme goes unchecked here, unlike ExoPlayer, which rejects URIs not using
      // rawresource.
      resourceId = Integer.parseInt(dataSpec.uri.getLastPathSegment());
    } catch (NumberFormatException e) {
      throw new IOException("Resource identifier must be an integer: " + dataSpec.uri, e);
    }
    setStream(mResources.openRawResource(resourceId));
    return C.LENGTH_UNSET;
  }
}
