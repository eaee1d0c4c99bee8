/*
 * Builds and applies media-session metadata for an episode and finds the media controller for the
 * current React activity. The metadata comes from the shared episode provider. Album-art bitmaps
 * the caller did not pass are filled in from the album-art cache, and the updated metadata is
 * pushed to the given session.
 */
package com.alsano.podcasts.audioplayer.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.facebook.react.bridge.ReactContext;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.AlbumArtCache;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;

public class MediaSession {

    private final static String TAG = LogHelper.makeLogTag(MediaSession.class);

    /**
     * Starts from the provider's metadata for mediaId and fills a missing bitmap from the cache
     * only when the metadata has an album-art URI. Both bitmaps are added only when both are
     * present, so a cache hit for just one image leaves the metadata without art. Passing null for
     * both bitmaps, as the two-argument update does, lets the cache decide.
     */
    public static final MediaMetadataCompat buildSessionMetadata(String mediaId, Bitmap bigBitmap, Bitmap iconBitmap) {
        MediaMetadataCompat metadata = EpisodeProvider.getInstance().getEpisode(mediaId);

        String albumArtUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        if (albumArtUri != null) {
            if (bigBitmap == null) {
                bigBitmap = AlbumArtCache.getInstance().getBigImage(albumArtUri);
            }
            if (iconBitmap == null) {
                iconBitmap = AlbumArtCache.getInstance().getIconImage(albumArtUri);
            }
        }
        if (iconBitmap != null && bigBitmap != null) {
            metadata = new MediaMetadataCompat.Builder(metadata)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bigBitmap)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap)
                    .build();
        }

        return metadata;
    }

    /**
     * Uses only cached images, because both bitmaps are passed as null.
     */
    public static void updateSessionMetadata(MediaSessionCompat mediaSession, String mediaId) {
        updateSessionMetadata(mediaSession, mediaId, null, null);
    }

    public static void updateSessionMetadata(MediaSessionCompat mediaSession,
                                             String mediaId,
                                             Bitmap bigBitmap,
                                             Bitmap iconBitmap) {
        mediaSession.setMetadata(buildSessionMetadata(mediaId, bigBitmap, iconBitmap));
    }

    /**
     * Returns null when there is no current activity or no controller is registered on it, and
     * leaves a warning breadcrumb in each case so callers must handle null.
     */
    public static MediaControllerCompat getControllerForContext(ReactContext context) {
        Activity reactActivity = context.getCurrentActivity();
        if (reactActivity == null) {
            LogHelper.warningBreadcrumb(TAG, "Unable to obtain a current activity for the given context");
            return null;
        } else {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(reactActivity);
            if (controller == null) {
                LogHelper.warningBreadcrumb(TAG, "Unable to obtain a MediaController for the given activity");
                return null;
            } else {
                return controller;
            }
        }
    }
}
