// Stand-in for ExoPlayer 2.9's DefaultHttpDataSourceFactory.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
  private final String mUserAgent;
  private final int mConnectTimeoutMillis;
  private final int mReadTimeoutMillis;
  private final boolean mAllowCrossProtocolRedirects;

  /**
   * The listener is dropped here, whereas ExoPlayer hands it to every source the factory creates.
   */
  public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
                                      int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    mUserAgent = userAgent;
    mConnectTimeoutMillis = connectTimeoutMillis;
    mReadTimeoutMillis = readTimeoutMillis;
    mAllowCrossProtocolRedirects = allowCrossProtocolRedirects;
  }

  @Override
  public DefaultHttpDataSource createDataSource() {
    return new DefaultHttpDataSource(mUserAgent, mConnectTimeoutMillis, mReadTimeoutMillis, mAllowCrossProtocolRedirects);
  }
}
