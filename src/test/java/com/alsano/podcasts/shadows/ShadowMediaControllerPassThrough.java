package com.alsano.podcasts.shadows;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's media controller shadow, so the framework controller runs for real
 * against the session of ShadowMediaSessionManager.
 */
@Implements(MediaController.class)
public class ShadowMediaControllerPassThrough {
}
