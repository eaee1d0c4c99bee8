/*
 * Builds and keeps up to date the media-style playback notification for a media browser service's
 * session, and drives the service's foreground state through a ServiceForegroundManager. The
 * constructor binds a MediaControllerCompat to the service's session token and subscribes to
 * NativePlaybackStream, so the skip-back, play, pause and skip-ahead PendingIntents are rebuilt
 * with each new playback info. startNotification snapshots metadata and playback state, posts the
 * first notification and registers the controller callback mCb, which rebuilds and reposts on
 * state and metadata changes until stopNotification runs or the state becomes STOPPED. The
 * mNotificationAlive flag, shared by all these paths, gates whether mCb and the deletion receiver
 * get registered; onServiceDestroy must be called when the service ends.
 */
package com.alsano.podcasts.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.MainActivity;
import com.alsano.podcasts.R;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.utils.MediaButtonUtils;
import com.alsano.podcasts.audioplayer.utils.ServiceForegroundManager;

import io.reactivex.disposables.Disposable;
import io.sentry.core.Sentry;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession. This is required so that the music service doesn't die in the
 * background when the app is not visible.
 *
 * Member fields are mostly not thread safe - all notification interactions should be performed
 * via MediaSessionCallback methods, which are on the app's main thread
 */
public class MediaNotificationManager implements LogHelper.IdentifiedInstance {
    /**
     * One ID is used for every notify, cancel and foreground call, so each post replaces the
     * previous player or loading notification.
     */
    public static final int NOTIFICATION_ID = 412;
    /**
     * Distinct request codes keep the content and delete PendingIntents from replacing each other.
     */
    private static final int START_ACTIVITY_CODE = 100;
    private static final int DELETE_NOTIFICATION_CODE = 101;
    private static final String ACTION_NOTIFICATION_DELETED = "com.alsano.podcasts.audioplayer.ACTION_NOTIFICATION_DELETED";

    private static final String PLAYER_GROUP = "com.alsano.podcasts.audioplayer.PLAYER_NOTIF_GROUP";
    private static final String CHANNEL_ID = "com.alsano.podcasts.audioplayer.PLAYER_CHANNEL_ID";
    /**
     * Identifies this instance in LogHelper output through getInstanceId.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final transient long instanceId = LogHelper.getNextInstanceId();
    /**
     * Disposed in onServiceDestroy so the pending intents stop being rebuilt once the service is
     * gone.
     */
    private final Disposable mPlaybackStreamSubscription;
    private final PendingIntent mPendingDeleteIntent;
    /**
     * Set to null in onServiceDestroy; a null value is how maybeSetPlaybackAsOnlyStaged and
     * updateSessionToken know the service has ended.
     */
    private MediaBrowserServiceCompat mService;
    private Context mContext;
    private static final String TAG = LogHelper.makeLogTag(MediaNotificationManager.class);
    private final NotificationManager mNotificationManager;
    private final ServiceForegroundManager mServiceForegroundManager;
    /**
     * Reassigned on every playback stream emission; addActions reads whichever set is current when
     * a notification is built.
     */
    private PendingIntent mPauseIntent;
    private PendingIntent mPlayIntent;
    private PendingIntent mSkipBackIntent;
    private PendingIntent mSkipAheadIntent;

    /**
     * Replaced whenever the session token changes, and mCb must be moved to the new controller.
     */
    private MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Snapshots read by createNotification, which returns null while either one is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    /**
     * Set only by startNotification and used for the foreground confirmation; later reposts from
     * mCb do not update it.
     */
    private Notification mNotification = null;

    private final int mNotificationColor;

    /**
     * True from a successful startNotification until stopNotification, a STOPPED state or a user
     * dismissal clears it.
     */
    private boolean mNotificationAlive = false;

    /**
     * Fires when the user dismisses the notification, because mPendingDeleteIntent broadcasts
     * ACTION_NOTIFICATION_DELETED.
     */
    private final BroadcastReceiver mNotificationDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.breadcrumb(MediaNotificationManager.this, "Playback notification manually closed");
            mNotificationAlive = false;
            // Once the service is already gone, a dismissed notification is the last trace of
            // playback, so an unfinished episode is marked as staged.
            if (mService == null) {
                maybeSetPlaybackAsOnlyStaged();
            }
            // The receiver is registered once per successful startNotification, so it unregisters
            // itself here and a later start registers it again.
            context.unregisterReceiver(mNotificationDeletedReceiver);
        }
    };

    public MediaNotificationManager(MediaBrowserServiceCompat service, ServiceForegroundManager serviceForegroundManager) throws RemoteException {
        mService = service;
        // mService and mContext must be set before updateSessionToken, which reads both to create
        // the controller.
        mContext = mService.getApplicationContext();
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mServiceForegroundManager = serviceForegroundManager;

        // Build the pending intents immediately, then rebuild them on every playback update
        buildPendingIntents(NativePlaybackStream.getInstance().getLatestValue());
        // The first build uses the latest cached value right away, and the subscription rebuilds
        // the intents for each value emitted after that.
        mPlaybackStreamSubscription = NativePlaybackStream.getInstance()
                .getObservable().subscribe(this::buildPendingIntents);

        // Broadcast fired when the notification is dismissed.
        Intent intent = new Intent();
        intent.setAction(ACTION_NOTIFICATION_DELETED);
        // FLAG_UPDATE_CURRENT keeps a single delete intent under DELETE_NOTIFICATION_CODE, reused
        // by every notification built.
        mPendingDeleteIntent = PendingIntent.getBroadcast(mContext, DELETE_NOTIFICATION_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * With null playback info, args stays null and the four intents carry no extra bundle;
     * otherwise all four share the bundle from toServiceResurrectionBundle, and an editor for the
     * resurrection prefs file is handed to playbackInfo to write the same data.
     */
    private void buildPendingIntents(final NativePlaybackStream.PlaybackInfo playbackInfo) {
        Bundle args = null;
        if (playbackInfo != null) {
            args = playbackInfo.toServiceResurrectionBundle();

            // Also store the resurrection data in shared prefs
            SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext
                    .getString(R.string.resurrection_bundle_prefs_file_key), Context.MODE_PRIVATE)
                    .edit();
            playbackInfo.writeServiceResurrectionToSharedPrefs(editor);
        }
        mPauseIntent = MediaButtonUtils.buildMediaButtonPendingIntent(mContext,
                PlaybackStateCompat.ACTION_PAUSE, args);
        mPlayIntent = MediaButtonUtils.buildMediaButtonPendingIntent(mContext,
                PlaybackStateCompat.ACTION_PLAY, args);
        mSkipBackIntent = MediaButtonUtils.buildMediaButtonPendingIntent(mContext,
                PlaybackStateCompat.ACTION_REWIND, args);
        mSkipAheadIntent = MediaButtonUtils.buildMediaButtonPendingIntent(mContext,
                PlaybackStateCompat.ACTION_FAST_FORWARD, args);
    }

    /**
     * Removes only the posted notification; the alive flag, mCb and the deletion receiver stay as
     * they are.
     */
    public void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(boolean moveToForeground) {
        // Only the first call while not alive builds the notification, and repeated calls go
        // straight to the foreground handling below.
        if (!mNotificationAlive) {
            mNotificationAlive = true;
            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();

            Notification notification = createNotification();

            // Null means metadata or playback state was missing, so the flag is reset and neither
            // mCb nor the receiver is registered.
            if (notification == null) {
                // if not we do not set the notification alive
                mNotificationAlive = false;
            } else {
                mNotification = notification;
                // These registrations are undone in stopNotification, which only runs its cleanup
                // while the flag is true.
                mContext.registerReceiver(mNotificationDeletedReceiver, new IntentFilter(ACTION_NOTIFICATION_DELETED));

                // Register a listener for playback state changes, so we can
                // update our notification.
                mController.registerCallback(mCb);
            }
        }

        // The fallback branch also runs when moveToForeground is false but a foreground start is
        // still pending, not only when building failed.
        if (mNotification != null && moveToForeground) {
            mServiceForegroundManager.confirmForeground(NOTIFICATION_ID, mNotification);
        } else if (mServiceForegroundManager.serviceForegroundIsPendingConfirmation()) {
            Sentry.captureException(new RuntimeException("Unable to create notification when trying to move the audio service to the foreground"));
            // When something goes wrong and we were unable to create a notification for a
            // 'startForeground' call, replace it with a fallback notification (all pending
            // 'startForeground' calls are required to ultimately result in a 'startForeground'
            // call)
            mServiceForegroundManager.confirmForeground(NOTIFICATION_ID, createLoadingNotification());
            // The fallback loading notification only settles the pending foreground request; the
            // same stopForeground(true, true) call that stopNotification makes follows
            // immediately.
            mServiceForegroundManager.stopForeground(true, true);
        }
    }

    /**
     * A minimal notification on the player channel, with no actions, art or media session.
     */
    private Notification createLoadingNotification() {
        return createNotificationBuilder()
            .setContentTitle("Loading...")
            .setSmallIcon(R.drawable.ic_notification)
            .build();
    }

    /**
     * Posted under NOTIFICATION_ID, so it replaces any player notification without changing
     * mNotificationAlive or the registrations.
     */
    public void postLoadingNotification() {
        mNotificationManager.notify(NOTIFICATION_ID, createLoadingNotification());
    }

    /**
     * Removes the notification and stops tracking the session. Has no effect
     * if the notification isn't alive.
     */
    public void stopNotification() {
        // Running this while not alive does nothing, so calling it twice never unregisters mCb or
        // the receiver twice.
        if (mNotificationAlive) {
            mNotificationAlive = false;
            mController.unregisterCallback(mCb);
            mNotificationManager.cancel(NOTIFICATION_ID);
            LogHelper.breadcrumb(this, "AudioService: stopForeground");
            mServiceForegroundManager.stopForeground(true, true);
            mContext.unregisterReceiver(mNotificationDeletedReceiver);
        }
    }

    /**
     * Updates token and relating views as needed
     *
     */
    public void updateSessionToken() throws RemoteException {
        // After onServiceDestroy there is no service to ask for a token, so nothing changes.
        if (mService == null) {
            return;
        }
        MediaSessionCompat.Token freshToken = mService.getSessionToken();
        // The controller is recreated only when the token goes from null to non-null or changes to
        // a different value, so mCb is never registered twice on the same session.
        if ((mSessionToken == null && freshToken != null) || (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mContext, mSessionToken);
                // The new controller feeds mCb only while a notification is alive, mirroring
                // startNotification.
                if (mNotificationAlive) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mContext, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top, and FLAG_CANCEL_CURRENT replaces
        // the previous content intent each time a notification is built.
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(mContext, START_ACTIVITY_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Creates Notification object
     *
     * @return Notification object
     */
    private Notification createNotification() {
        LogHelper.d(this, "createNotification. mMetadata=" + mMetadata);
        // Callers treat a null result as no notification: nothing is posted and the alive flag or
        // dedupe state is left alone.
        if (mMetadata == null) {
            LogHelper.w(this, "createNotification called with null metadata");
            return null;
        }
        if (mPlaybackState == null) {
            LogHelper.w(this, "createNotification called with null playback state");
            return null;
        }


        MediaDescriptionCompat description = mMetadata.getDescription();

        String fetchThumbUrl = null;

        Bitmap art = null;
        String artUrl = null;
        // The art URL comes from the description's icon URI if present, otherwise from the active
        // queue item's album art URI in EpisodeProvider; with neither, no large icon is set.
        Uri artUri = description.getIconUri();
        if (artUri != null) {
            artUrl = artUri.toString();
        } else {
            if (mPlaybackState.getActiveQueueItemId() != MediaSessionCompat.QueueItem.UNKNOWN_ID) {
                artUrl = EpisodeProvider.getInstance().getEpisode(mPlaybackState.getActiveQueueItemId()).getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            }
        }

        if (artUrl != null) {
            // Look in the cache for album art
            art = AlbumArtCache.getInstance().getBigImage(artUrl);

            // On a cache miss the white logo is shown at once and the real art is fetched after
            // the notification is returned.
            if (art == null) {
                // Use a placeholder art while we wait for the real art to be downloaded
                art = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo_white);
                fetchThumbUrl = artUrl;
            }
        }


        NotificationCompat.Builder builder = createNotificationBuilder();

        int numActions = addActions(builder);


        // addActions always returns 3, so this yields indices {0, 1, 2}: skip back, play or pause,
        // and skip ahead all appear in the compact view.
        int[] compactActionIndices = new int[numActions];
        for (int i = 0; i < numActions; i++) {
            compactActionIndices[i] = i;
        }

        // Attaching the session token ties the notification's media controls to this session.
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(compactActionIndices).setMediaSession(mSessionToken);

        builder.setStyle(mediaStyle).setColor(mNotificationColor).setSmallIcon(R.drawable.ic_notification)
                // Pending intent that is fired when user clicks on notification.
                .setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setContentIntent(createContentIntent(description))
                // Title - Usually Song name.
                .setContentTitle(description.getTitle())
                // Text - Usually Artist name.
                .setContentText(description.getSubtitle()).setLargeIcon(art).setGroup(PLAYER_GROUP).setDeleteIntent(mPendingDeleteIntent).setShowWhen(false);

        // Must run after the builder is configured; when the alive flag is false it calls
        // stopForeground and leaves the builder's ongoing flag unset.
        setNotificationPlaybackState(builder);

        if (fetchThumbUrl != null) {
            // The listener reuses this same builder, swapping in the downloaded image and
            // reposting under NOTIFICATION_ID, so the fetched art replaces the placeholder in
            // place.
            AlbumArtCache.getInstance().fetch(mContext, fetchThumbUrl, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bigImage, Bitmap iconImage) {
                    builder.setLargeIcon(bigImage);
                    mNotificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            });
        }

        return builder.build();
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        // On Android O and later a notification needs a channel; createNotificationChannel only
        // creates it when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        return new NotificationCompat.Builder(mContext, CHANNEL_ID);
    }

    /**
     * Actions are added in a fixed order so their indices match the compact view: skip back 0,
     * play or pause 1, skip ahead 2.
     */
    private int addActions(final NotificationCompat.Builder builder) {
        LogHelper.d(this, "updatePlayPauseAction");

        // Skip back action
        builder.addAction(R.drawable.ic_replay_10_white_24dp, mContext.getString(R.string.label_skip_back), mSkipBackIntent);

        // check if we should show the loading spinner
        boolean showAsLoading = false;
        // BUFFERING and NONE show the spinner; both states differ from PLAYING, so the spinner
        // only replaces the play icon and the play intent stays attached.
        switch (mPlaybackState.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_NONE: {
                showAsLoading = true;
                break;
            }
            default: {
            }
        }

        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mContext.getString(R.string.label_pause);
            icon = showAsLoading ? R.drawable.ic_buffering_24dp : R.drawable.uamp_ic_pause_white_24dp;
            intent = mPauseIntent;
        } else {
            label = mContext.getString(R.string.label_play);
            icon = showAsLoading ? R.drawable.ic_buffering_24dp : R.drawable.uamp_ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));

        // Skip ahead action
        builder.addAction(R.drawable.ic_forward_30_white_24dp, mContext.getString(R.string.label_skip_ahead), mSkipAheadIntent);

        // The number of actions displayed in the compact mode
        return 3;
    }

    /**
     * Ongoing only while PLAYING, so a paused notification can be swiped away, which fires the
     * delete intent.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationAlive) {
            LogHelper.d(this, "setNotificationPlaybackState. cancelling notification!");
            // Without state, or when not alive, the foreground is left with stopForeground(true,
            // false) instead of marking the notification.
            mServiceForegroundManager.stopForeground(true, false);
            return;
        }

        LogHelper.d(this, "setNotificationPlaybackState: set notification ongoing to " + (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING));
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {

            // The user-visible name of the channel.
            CharSequence name = mContext.getString(R.string.player_notification_channel);
            // The user-visible description of the channel.
            String description = mContext.getString(R.string.player_notification_channel_description);

            // IMPORTANCE_LOW posts the player notification without sound; the channel also shows
            // no app badge.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            channel.setDescription(description);
            channel.setShowBadge(false);

            mNotificationManager.createNotificationChannel(channel);

        }
    }

    // Receive callbacks from the MediaController. Here we update our state,
    // such as which queue item is current.
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        // Both start at -1 so the first non-NONE state always posts; they let repeated identical
        // updates be skipped.
        private int lastNotifiedState = -1;
        private long lastNotifiedPosition = -1;

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            // Stored before the checks so the next createNotification sees this state even when
            // this update is not posted.
            mPlaybackState = state;
            LogHelper.d(MediaNotificationManager.this, "Received new playback state", state);
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                stopNotification();
            } else {
                // PLAYING at position 5000 after a posted PLAYING at 5000 is skipped; PLAYING at
                // 6000 or PAUSED at 5000 reposts; NONE never posts.
                if (state.getState() != PlaybackStateCompat.STATE_NONE && (lastNotifiedState != state.getState() || lastNotifiedPosition != state.getPosition())) {
                    Notification notification = createNotification();
                    if (notification != null) {
                        lastNotifiedState = state.getState();
                        lastNotifiedPosition = state.getPosition();
                        mNotificationManager.notify(NOTIFICATION_ID, notification);
                        LogHelper.d(MediaNotificationManager.this, "Updating notification for state change");
                    } else {
                        LogHelper.d(MediaNotificationManager.this, "Not updating notification for state change: notification came back as null");
                    }
                } else {
                    if (state.getState() == PlaybackStateCompat.STATE_NONE) {
                        LogHelper.d(MediaNotificationManager.this, "Not updating notification for state change: state is NONE");
                    } else {
                        LogHelper.d(MediaNotificationManager.this, "Not updating notification for state change: no change detected");
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            LogHelper.d(MediaNotificationManager.this, "Received new metadata ", metadata);
            Notification notification = createNotification();
            if (notification != null) {
                // Only the state is recorded, so the next state update with the same state but a
                // new position still reposts; createNotification returns null when mPlaybackState
                // is null, so this read is reached only with a state present.
                lastNotifiedState = mPlaybackState.getState();
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            LogHelper.d(MediaNotificationManager.this, "Session was destroyed, resetting to the new session token");
            try {
                // Rebinds mCb to the service's current session token; once the service is gone
                // this is a no-op.
                updateSessionToken();
            } catch (RemoteException e) {
                LogHelper.e(MediaNotificationManager.this, e, "could not connect media controller");
            }
        }
    };

    /**
     * Be sure to call this to make sure the notification state is handled properly
     */
    public void onServiceDestroy() {
        // Clearing the service first lets maybeSetPlaybackAsOnlyStaged act and turns later
        // updateSessionToken calls into no-ops.
        mService = null;
        if (mNotificationAlive) {
            // From Android M on the notification stays posted and the flag stays true, so the
            // deletion receiver remains registered and a later dismissal stages the episode.
            mController.unregisterCallback(mCb);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                stopNotification();
            }
        } else {
            maybeSetPlaybackAsOnlyStaged();
        }

        // Stops rebuilding the pending intents from the playback stream.
        mPlaybackStreamSubscription.dispose();
    }

    private void maybeSetPlaybackAsOnlyStaged() {
        // Only applies once the service is gone, so nothing happens while mService is set.
        if (mService != null) {
            // Only applies once the service is gone
            return;
        }

        final NativePlaybackStream playbackStream = NativePlaybackStream.getInstance();
        final NativePlaybackStream.PlaybackInfo playbackInfo = playbackStream.getLatestValue();
        // For example, a paused episode at position 1200 of a playable duration 3600 that is not
        // yet staged gets marked; one at position 3600, or still playing, is left alone.
        if (playbackInfo != null && !playbackInfo.isPlaying() && !playbackInfo.isOnlyStaged() && playbackInfo.getPlaybackPosition() < playbackInfo.getPlayableDuration()) {
            LogHelper.d(this, "Marking incomplete episode as staged, since no notification or service still exists");
            // If there is a partial completed episode but no notification that is active, then
            // mark as staged
            playbackStream.threadSafeAccept(new NativePlaybackStream.PlaybackInfo.Builder(playbackInfo)
                    .isOnlyStaged(true)
                    .build());
        }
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
