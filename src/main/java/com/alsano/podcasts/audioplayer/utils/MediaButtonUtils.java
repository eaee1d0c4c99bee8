package com.alsano.podcasts.audioplayer.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alsano.podcasts.audioplayer.AudioService;

public class MediaButtonUtils {

    /**
     * A PendingIntent that starts AudioService with ACTION_MEDIA_BUTTON and the key event for the
     * PlaybackStateCompat action (play, pause, rewind or fast forward). The args become the
     * intent's own extras, which AudioService.onStartCommand hands to maybeResurrectPlayback. The
     * action is the request code, so each action keeps one PendingIntent, updated on every build.
     */
    public static PendingIntent buildMediaButtonPendingIntent(Context context, long action, Bundle args) {
        int keyCode = PlaybackStateCompat.toKeyCode(action);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(context, AudioService.class);
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getService(context, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
