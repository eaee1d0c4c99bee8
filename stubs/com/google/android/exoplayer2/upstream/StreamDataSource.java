// Part of the ExoPlayer 2.9 stand-in: a DataSource reading an InputStream that a subclass opens
// for its kind of URI.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

abstract class StreamDataSource implements DataSource {
  private InputStream mStream;
  private Uri mUri;

  /** Opens the stream for the URI. Returns the content length, or C.LENGTH_UNSET. */
  protected abstract long openStream(DataSpec dataSpec) throws IOException;

  protected void setStream(InputStream stream) {
    mStream = stream;
  }

  /**
   * Listeners are discarded, while ExoPlayer's sources report each transfer to them.
   */
  @Override
  public void addTransferListener(TransferListener transferListener) {
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    mUri = dataSpec.uri;
    long length = openStream(dataSpec);
    long skipped = 0;
    while (skipped < dataSpec.position) {
      long n = mStream.skip(dataSpec.position - skipped);
      if (n <= 0) throw new IOException("Position past the end of " + mUri);
      skipped += n;
    }
    if (dataSpec.length != C.LENGTH_UNSET) return dataSpec.length;
    return length == C.LENGTH_UNSET ? C.LENGTH_UNSET : length - dataSpec.position;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (readLength == 0) return 0;
    // Reads are not capped at dataSpec.length, unlike ExoPlayer's sources, which end input after
    // that many bytes.
    int read = mStream.read(buffer, offset, readLength);
    return read < 0 ? C.RESULT_END_OF_INPUT : read;
  }

  @Override
  public Uri getUri() {
    return mUri;
  }

  @Override
  public void close() throws IOException {
    mUri = null;
    if (mStream != null) {
      try {
        mStream.close();
      } finally {
        mStream = null;
      }
    }
  }
}
