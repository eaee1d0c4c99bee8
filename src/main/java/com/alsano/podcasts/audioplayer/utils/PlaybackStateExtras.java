package com.alsano.podcasts.audioplayer.utils;

public final class PlaybackStateExtras {
    /**
     * Custom state value. It is negative so it cannot match a standard playback state, since those
     * are non-negative.
     */
    public static final int STATE_STAGED = -1;
}
