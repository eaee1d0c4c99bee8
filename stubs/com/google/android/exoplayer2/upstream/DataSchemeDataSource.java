// Stand-in for ExoPlayer 2.9's DataSchemeDataSource: reads the bytes of a data: URI.
package com.google.android.exoplayer2.upstream;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class DataSchemeDataSource extends StreamDataSource {
  public static final String SCHEME_DATA = "data";

  @Override
  protected long openStream(DataSpec dataSpec) throws IOException {
    String uriString = dataSpec.uri.toString();
    int comma = uriString.indexOf(',');
    // Only the first comma splits header from payload, so extra commas stay in the payload,
    // whereas ExoPlayer rejects such a URI and throws ParserException rather than plain
    // IOException.
    if (!uriString.startsWith(SCHEME_DATA + ":") || comma < 0) {
      throw new IOException("Unexpected URI format: " + uriString);
    }
    String header = uriString.substring(SCHEME_DATA.length() + 1, comma);
    String payload = uriString.substring(comma + 1);
    byte[] data;
    try {
      data = header.endsWith(";base64") ? Base64.decode(payload, Base64.DEFAULT)
          : URLDecoder.decode(payload, "US-ASCII").getBytes(StandardCharsets.US_ASCII);
    } catch (IllegalArgumentException e) {
      throw new IOException("Error while parsing data: " + uriString, e);
    }
    setStream(new ByteArrayInputStream(data));
    return data.length;
  }
}
