package com.alsano.podcasts.audioplayer.model;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Holder for an episode's metadata in EpisodeProvider. MediaMetadataCompat is immutable, so an
 * update replaces the metadata inside the same holder.
 */
public class MutableMediaMetadata {

    public final String trackId;
    public MediaMetadataCompat metadata;

    public MutableMediaMetadata(String trackId, MediaMetadataCompat metadata) {
        this.trackId = trackId;
        this.metadata = metadata;
    }
}
