/*
 * Holds the resolved playback URI of an episode and whether it points to a downloaded local copy.
 */
package com.alsano.podcasts.audioplayer.model;

import android.net.Uri;

public final class EpisodeSourceInfo {

    public EpisodeSourceInfo(Uri uri, boolean isDownloaded) {
        this.uri = uri;
        this.isDownloaded = isDownloaded;
    }
    public final Uri uri;
    public final boolean isDownloaded;
}
