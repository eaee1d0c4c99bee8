// Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory: this player reads WAV through
// javax.sound.sampled.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
