/*
 * Tracks whether a Service has been asked to run in the foreground and whether startForeground has
 * confirmed it, and stops foreground either at once or after a short delay. Both flags and the one
 * reusable stop runnable are shared with the given Handler. The expected order is to request
 * foreground, confirm it with a notification, and later stop it. A delayed stop takes effect only
 * if the player is not set to play when it fires.
 */
package com.alsano.podcasts.audioplayer.utils;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.ServiceCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.Util;
import com.alsano.podcasts.LogHelper;

public class ServiceForegroundManager implements LogHelper.IdentifiedInstance {
    private static final String TAG = LogHelper.makeLogTag(ServiceForegroundManager.class);
    /**
     * Delay in milliseconds before a non-immediate stop runs.
     */
    private static final long STOP_DELAY = 500;
    private final transient long instanceId = LogHelper.getNextInstanceId();

    private final Service mService;
    private final Handler mHandler;
    private final StopForegroundRunnable mStopForegroundRunnable;
    /**
     * Set when foreground is requested and cleared when a stop actually runs.
     */
    private boolean mServiceIsForeground;
    /**
     * Set only by confirmForeground; with the flag above it shows a request still waiting for
     * startForeground.
     */
    private boolean mServiceForegroundIsConfirmed;

    public ServiceForegroundManager(Service service, Handler handler) {
        mService = service;
        mHandler = handler;
        mStopForegroundRunnable = new StopForegroundRunnable();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public long getInstanceId() {
        return instanceId;
    }

    public ComponentName startForegroundService(Context context, Intent service) {
        mServiceIsForeground = true;
        // Sets the flag before the start call, so a pending confirmation is reported as soon as
        // the start is requested.
        return Util.startForegroundService(context, service);
    }

    public void setServiceAsForeground() {
        mServiceIsForeground = true;
    }

    public void confirmForeground(int notificationId, Notification notification) {
        mServiceForegroundIsConfirmed = true;
        LogHelper.breadcrumb(this, "AudioService: confirmForeground");
        // Clears every pending callback and message on the handler, which cancels any delayed stop
        // that would otherwise undo this confirmation.
        mHandler.removeCallbacksAndMessages(null);
        mService.startForeground(notificationId, notification);
    }

    /**
     * True between a foreground request and its confirmation, and false again after any stop runs.
     */
    public boolean serviceForegroundIsPendingConfirmation() {
        return mServiceIsForeground && !mServiceForegroundIsConfirmed;
    }

    public boolean isServiceForeground() {
        return mServiceIsForeground;
    }

    /**
     * Stops service from foreground if not playing
     *
     * @param removeNotification set to true if the notification should be removed
     */
    public void stopForegroundIfNotPlaying(Player player, boolean removeNotification) {
        stopForeground(player, removeNotification, false);
    }

    /**
     * Stops service from foreground
     *
     * @param removeNotification set to true if the notification should be removed
     * @param immediate          set to true to do the stop immediately
     */
    public void stopForeground(boolean removeNotification, boolean immediate) {
        // With no player the delayed check always passes, so a non-immediate call here always
        // stops after the delay.
        stopForeground(null, removeNotification, immediate);
    }

    private void stopForeground(Player player, boolean removeNotification, boolean immediate) {
        // Any earlier delayed stop is cancelled first, so only the latest call's settings apply to
        // the single shared runnable.
        mHandler.removeCallbacksAndMessages(null);
        if (immediate) {
            LogHelper.breadcrumb(this, "AudioService: stopForeground");
            LogHelper.d(this, "Stop foreground immediate");
            mService.stopForeground(removeNotification);
            mServiceIsForeground = false;
            mServiceForegroundIsConfirmed = false;
        } else {
            mStopForegroundRunnable.setRemoveNotification(removeNotification);
            mStopForegroundRunnable.setPlayer(player);
            // For example, a call at time t runs at t plus 500 ms; another call within that time
            // replaces it and restarts the wait.
            mHandler.postDelayed(mStopForegroundRunnable, STOP_DELAY);
        }
    }

    private class StopForegroundRunnable implements Runnable {
        private Player mPlayer;
        private boolean mRemoveNotification;

        public void setRemoveNotification(boolean removeNotification) {
            mRemoveNotification = removeNotification;
        }

        public void setPlayer(Player player) {
            mPlayer = player;
        }

        @Override
        public void run() {
            // If playback has resumed during the delay, nothing happens and both flags stay as
            // they were.
            if (mPlayer == null || !mPlayer.getPlayWhenReady()) {
                LogHelper.breadcrumb(ServiceForegroundManager.this, "AudioService: stopForeground (from runnable)");
                mServiceIsForeground = false;
                mServiceForegroundIsConfirmed = false;
                // Detach keeps the notification shown after leaving foreground, while remove takes
                // it away.
                ServiceCompat.stopForeground(mService, mRemoveNotification ? ServiceCompat.STOP_FOREGROUND_REMOVE : ServiceCompat.STOP_FOREGROUND_DETACH);
            }
        }
    }
}
