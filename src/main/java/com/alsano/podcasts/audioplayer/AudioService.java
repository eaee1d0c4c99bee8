package com.alsano.podcasts.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.MainActivity;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.utils.ServiceForegroundManager;
import com.alsano.podcasts.audioplayer.utils.SkipInterval;

import java.util.List;

/**
 * Media browser service with no browsable content. It hosts the media session, the ExoPlayer
 * instance and the playback notification.
 */
public class AudioService extends MediaBrowserServiceCompat implements LogHelper.IdentifiedInstance {

    public static final String ACTION_CMD = "com.alsano.podcasts.audioplayer.ACTION_CMD";
    public static final String CMD_NAME = "CMD_NAME";
    public static final String CMD_PAUSE = "CMD_PAUSE";

    private static final String TAG = LogHelper.makeLogTag(AudioService.class);

    private static final int BUFFER_LOW_WATER_MARK_MS = 600000; // 10min minimum buffered media
    private static final int BUFFER_HIGH_WATER_MARK_MS = 1800000; // 30min maximum buffered media

    private final transient long instanceId = LogHelper.getNextInstanceId(); // IdentifiedInstance implementation, for log purposes
    private MediaNotificationManager mNotificationManager;
    private PlaybackListener mListener;
    private Handler mPlayerHandler;
    private ServiceForegroundManager mServiceForegroundManager;
    private MediaSessionCompat mSession;
    private HandlerThread mPlayerHandlerThread;
    private Player mPlayer;

    /**
     * A non-null root lets clients connect to the session. The root is empty, and onLoadChildren
     * returns nothing.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        // We don't want to return any root here.
        return new BrowserRoot("__EMPTY_ROOT__", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // It's not expected that any client tries to get any children
        result.sendResult(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(this, "onCreate");

        // Make sure the Episode Provider is initialized
        EpisodeProvider.getInstance().restore(getApplicationContext());

        // Built without a looper, so it uses the thread running onCreate. The player is built in a
        // post to this handler, so mPlayer and mListener stay null until that post runs.
        mPlayerHandler = new Handler();
        mServiceForegroundManager = new ServiceForegroundManager(this, mPlayerHandler);
        mSession = new MediaSessionCompat(this, "AudioService");
        setSessionToken(mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, MainActivity.class);
        // FLAG_UPDATE_CURRENT makes a reused PendingIntent for request code 99 take this intent's
        // extras.
        PendingIntent pi = PendingIntent.getActivity(appContext, 99, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);
        try {
            mNotificationManager = new MediaNotificationManager(this, mServiceForegroundManager);
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // getActiveNotifications needs API 23. Below that, the service always starts without
        // reclaiming a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If the service is recreated while its notification is still showing, confirm the
            // foreground state with that notification and reactivate the media session.
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                // The same ID is passed to confirmForeground, so the lookup and the foreground
                // state refer to one notification.
                if (sbn.getId() == MediaNotificationManager.NOTIFICATION_ID) {
                    notification = sbn.getNotification();
                    break;
                }
            }
            if (notification == null) {
                LogHelper.breadcrumb(this, "AudioService created with no existing notification");
            } else {
                mServiceForegroundManager.confirmForeground(MediaNotificationManager.NOTIFICATION_ID, notification);
                mSession.setActive(true);
                LogHelper.breadcrumb(this, "AudioService created with an existing notification. Activated media session.");
            }
        }

        // mListener is assigned before mPlayer in this block, so a non-null mPlayer implies a
        // non-null mListener. The cleanup in onDestroy relies on this.
        mPlayerHandler.post(() -> {
            // Very high buffering values, could hurt memory in the future if more than one source can be played at the same time
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(
                    BUFFER_LOW_WATER_MARK_MS, BUFFER_HIGH_WATER_MARK_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
            ).createDefaultLoadControl();

            // Create player and configure it
            SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(AudioService.this,
                    new DefaultRenderersFactory(AudioService.this),
                    new DefaultTrackSelector(),
                    loadControl
            );
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_MEDIA)
                    .build();
            // Passing true gives audio focus handling to the player, which then requests and
            // abandons focus itself.
            player.setAudioAttributes(audioAttributes, true);

            // Prepare to be listening for callbacks when the player session starts, and when it ends
            mListener = new PlaybackListener(AudioService.this, mServiceForegroundManager, player, mSession, mNotificationManager, SkipInterval.BACKWARD_MILLIS, SkipInterval.FORWARD_MILLIS);
            player.addListener(mListener.getExoplayerEventListener());

            // Bind MediaSessionCompat to the player (which is also bound to the PlaybackListener above)
            final MediaSessionConnector sessionConnector = new MediaSessionConnector(mSession, mListener.getPlaybackController(), mListener.getMetadataProvider());
            sessionConnector.setPlayer(player, mListener.getPlaybackPreparer(), mListener.getCustomActionProviders()); // Get button actions working
            sessionConnector.setQueueNavigator(mListener.getQueueNavigator()); // Allows calling MediaSessionConnector.invalidateMediaSessionQueue()
            sessionConnector.setQueueEditor(mListener.getQueueEditor());
            player.addAnalyticsListener(new ExoPlayerAnalyticsListener());
            mPlayer = player;

            LogHelper.breadcrumb(this, "AudioService created");
        });
    }

    @Override
    public void onDestroy() {
        // Fields are copied to locals so the posted cleanup acts on the objects present at destroy
        // time.
        MediaNotificationManager notificationManagerCapture = mNotificationManager;
        PlaybackListener listenerCapture = mListener;
        Player playerCapture = mPlayer;
        MediaSessionCompat sessionCapture = mSession;
        HandlerThread threadCapture = mPlayerHandlerThread;

        // Some stuff needs to be cleaned up now, so it doesn't end up on the audio queue.
        if (listenerCapture != null) {
            // These calls run synchronously, before onDestroy returns.
            listenerCapture.onServiceDestroySync();
        }
        if (notificationManagerCapture != null) {
            notificationManagerCapture.onServiceDestroy();
        }

        // Pending handler work is dropped, the creation post from onCreate among them, so no player
        // is built after this cleanup. If that post had not run yet, the player and listener
        // captures are null and only the session step applies.
        mPlayerHandler.removeCallbacksAndMessages(null);
        mPlayerHandler.postAtFrontOfQueue(() -> {
            // Stop listening for events, and stop using the listeners
            if (playerCapture != null) {
                // A non-null player implies a non-null listener, since both are set in the same
                // posted block. The listener is removed before release, so it gets no events from
                // the release itself.
                playerCapture.removeListener(listenerCapture.getExoplayerEventListener());
            }
            if (listenerCapture != null) {
                listenerCapture.onServiceDestroy();
            }

            if (playerCapture != null) {
                playerCapture.release(); // Releases the audio focus lock, among other things
            }

            if (sessionCapture != null && sessionCapture.isActive()) {
                sessionCapture.setActive(false);
                LogHelper.breadcrumb(this, "Deactivated media session (service onDestroy)");
            }
            // Released whether or not it was still active.
            if (sessionCapture != null) {
                sessionCapture.release();
            }

            LogHelper.breadcrumb(this, "AudioService destroyed");
            // this ensures all of the above happens before the HandlerThread stops
            if (threadCapture != null) {
                threadCapture.quitSafely();
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Not in the foreground, so the notification can go.
        if (!mServiceForegroundManager.isServiceForeground()) {
            mNotificationManager.stopNotification();
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Every time we get an intent passed to the service, we want to make sure that we're in the foreground.
        if (startIntent != null) {
            // Read on the calling thread; the posted block only uses the captured values.
            KeyEvent keyEvent = startIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            final boolean isMediaButton = Intent.ACTION_MEDIA_BUTTON.equals(startIntent.getAction());
            // Posted after the creation block from onCreate, so mListener is already set when this
            // runs.
            mPlayerHandler.post(() -> {
                // Check if there's need to play something
                if (mSession != null && startIntent != null && isMediaButton) {
                    // Order: go foreground, resume playback from the intent extras, then dispatch
                    // the key event through the session controller.
                    mServiceForegroundManager.setServiceAsForeground();
                    mListener.maybeResurrectPlayback(startIntent.getExtras());

                    if (keyEvent != null) {
                        MediaControllerCompat controller = mSession.getController();
                        controller.dispatchMediaButtonEvent(keyEvent);
                    }
                }

                // make sure the notification has been posted so we don't get killed
                if (mServiceForegroundManager.serviceForegroundIsPendingConfirmation()) {
                    mNotificationManager.startNotification(true);
                }
            });
        }

        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public long getInstanceId() {
        return instanceId;
    }
}
