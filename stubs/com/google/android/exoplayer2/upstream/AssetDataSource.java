// Stand-in for ExoPlayer 2.9's AssetDataSource: reads a file of the app's assets.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class AssetDataSource extends StreamDataSource {
  private final AssetManager mAssetManager;

  public AssetDataSource(Context context) {
    mAssetManager = context.getAssets();
  }

  @Override
  protected long openStream(DataSpec dataSpec) throws IOException {
    String path = dataSpec.uri.getPath();
    if (path.startsWith("/android_asset/")) {
      path = path.substring("/android_asset/".length());
    } else if (path.startsWith("/")) {
      path = path.substring(1);
    }
    setStream(mAssetManager.open(path, AssetManager.ACCESS_RANDOM));
    // Always unknown here, whereas ExoPlayer's version reports the asset stream's available byte
    // count.
    return C.LENGTH_UNSET;
  }
}
