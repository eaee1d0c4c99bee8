// Stand-in for ExoPlayer 2.9's Timeline: the project reads nothing of it.
package com.google.android.exoplayer2;

public final class Timeline {
}
