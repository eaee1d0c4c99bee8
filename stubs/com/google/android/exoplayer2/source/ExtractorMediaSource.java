// Stand-in for ExoPlayer 2.9's ExtractorMediaSource: reads its URI whole through its DataSource
// and takes the duration from the audio format (WAV, through javax.sound.sampled).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class ExtractorMediaSource implements MediaSource {
  private final DataSource.Factory mDataSourceFactory;
  private final Uri mUri;
  private long mBytesLoaded;

  private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
    mDataSourceFactory = dataSourceFactory;
    mUri = uri;
  }

  public Uri getUri() {
    return mUri;
  }

  public long getBytesLoaded() {
    return mBytesLoaded;
  }

  /** Loads the media and returns its duration in milliseconds. Runs on a loader thread. */
  public long load() throws IOException {
    mBytesLoaded = 0;
    DataSource dataSource = mDataSourceFactory.createDataSource();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      dataSource.open(new DataSpec(mUri));
      byte[] buffer = new byte[16 * 1024];
      int read;
      // The whole stream is held in memory before parsing, whereas ExoPlayer's source reads it in
      // chunks as playback needs them.
      while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
        bytes.write(buffer, 0, read);
        mBytesLoaded += read;
      }
    } finally {
      dataSource.close();
    }
    try (AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      AudioFormat format = audio.getFormat();
      return (long) (audio.getFrameLength() * 1000 / format.getFrameRate());
    } catch (UnsupportedAudioFileException e) {
      throw new IOException("Unrecognized audio format: " + mUri, e);
    }
  }

  public static final class Factory {
    private final DataSource.Factory mDataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      mDataSourceFactory = dataSourceFactory;
    }

    /**
     * The argument is ignored here, unlike ExoPlayer, where it chooses the extractors that parse
     * the stream.
     */
    public Factory setExtractorsFactory(DefaultExtractorsFactory extractorsFactory) {
      return this;
    }

    public ExtractorMediaSource createMediaSource(Uri uri) {
      return new ExtractorMediaSource(mDataSourceFactory, uri);
    }
  }
}
