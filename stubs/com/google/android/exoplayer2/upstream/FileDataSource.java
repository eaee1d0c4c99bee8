// Stand-in for ExoPlayer 2.9's FileDataSource: reads a local file.
package com.google.android.exoplayer2.upstream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileDataSource extends StreamDataSource {
  @Override
  protected long openStream(DataSpec dataSpec) throws IOException {
    File file = new File(dataSpec.uri.getPath());
    setStream(new FileInputStream(file));
    return file.length();
  }
}
