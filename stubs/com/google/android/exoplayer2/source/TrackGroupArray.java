// Stand-in for ExoPlayer 2.9's TrackGroupArray: no tracks are exposed here.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
