// Stand-in for ExoPlayer 2.9's DefaultHttpDataSource: reads an http(s) URI with HttpURLConnection,
// sending the user agent and following redirects, across protocols when allowed.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class DefaultHttpDataSource extends StreamDataSource {
  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
  private static final int MAX_REDIRECTS = 20;

  private final String mUserAgent;
  private final int mConnectTimeoutMillis;
  private final int mReadTimeoutMillis;
  private final boolean mAllowCrossProtocolRedirects;
  private HttpURLConnection mConnection;

  public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis,
                               boolean allowCrossProtocolRedirects) {
    mUserAgent = userAgent;
    mConnectTimeoutMillis = connectTimeoutMillis;
    mReadTimeoutMillis = readTimeoutMillis;
    mAllowCrossProtocolRedirects = allowCrossProtocolRedirects;
  }

  @Override
  protected long openStream(DataSpec dataSpec) throws IOException {
    URL url = new URL(dataSpec.uri.toString());
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(mConnectTimeoutMillis);
      connection.setReadTimeout(mReadTimeoutMillis);
      // No Range header is sent, so StreamDataSource.open reaches the position by skipping bytes,
      // whereas ExoPlayer's version asks the server for the byte range.
      connection.setRequestProperty("User-Agent", mUserAgent);
      connection.setInstanceFollowRedirects(!mAllowCrossProtocolRedirects);
      int code = connection.getResponseCode();
      String location = connection.getHeaderField("Location");
      if (mAllowCrossProtocolRedirects && code >= 300 && code < 400 && location != null) {
        connection.disconnect();
        if (redirects >= MAX_REDIRECTS) throw new IOException("Too many redirects: " + dataSpec.uri);
        url = new URL(url, location);
        continue;
      }
      mConnection = connection;
      if (code < 200 || code > 299) {
        // ExoPlayer throws its InvalidResponseCodeException here, carrying the code and headers;
        // this stub throws a plain IOException.
        throw new IOException("Response code: " + code + " for " + dataSpec.uri);
      }
      setStream(connection.getInputStream());
      long length = connection.getContentLengthLong();
      return length < 0 ? C.LENGTH_UNSET : length;
    }
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return mConnection == null ? super.getResponseHeaders() : mConnection.getHeaderFields();
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      if (mConnection != null) {
        mConnection.disconnect();
        mConnection = null;
      }
    }
  }
}
