// Stand-in for ExoPlayer 2.9's ContentDataSource: reads a content:// URI.
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class ContentDataSource extends StreamDataSource {
  private final ContentResolver mResolver;

  public ContentDataSource(Context context) {
    mResolver = context.getContentResolver();
  }

  @Override
  protected long openStream(DataSpec dataSpec) throws IOException {
    InputStream stream = mResolver.openInputStream(dataSpec.uri);
    if (stream == null) throw new FileNotFoundException("Could not open " + dataSpec.uri);
    setStream(stream);
    // The length stays unknown here; ExoPlayer's version takes it from the asset file descriptor
    // it opens.
    return C.LENGTH_UNSET;
  }
}
