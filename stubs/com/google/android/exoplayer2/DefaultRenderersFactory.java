// Stand-in for ExoPlayer 2.9's DefaultRenderersFactory: no renderer exists and no sound is made.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
  public DefaultRenderersFactory(Context context) {
  }
}
