/*
 * Connects one media player and one media session: it builds the playback controller, preparer,
 * queue navigator and editor, metadata provider, custom actions and player event listener, all
 * exposed through getters. Preparing from a media id sets up the episode (Wi-Fi lock, session
 * metadata, foreground service, notification), builds one concatenated source for the playlist and
 * prepares the player. Player events then record the real duration once it is known and follow
 * track changes through the playlist. A 250 ms timer publishes progress to per-episode subjects
 * and to the shared playback stream, and writes it to the database about every three seconds. All
 * the hooks share the current episode id, the playlist ids, the concatenated source and the
 * duration fields, guarded by this object's monitor and the mDestroyed flag that onServiceDestroy
 * sets.
 */
package com.alsano.podcasts.audioplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.mediasession.DefaultPlaybackController;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.alsano.podcasts.AppDatabase;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.R;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.EpisodeSourceInfo;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.model.Progress;
import com.alsano.podcasts.audioplayer.model.ProgressObservables;
import com.alsano.podcasts.audioplayer.utils.CustomActions;
import com.alsano.podcasts.audioplayer.utils.CustomCommands;
import com.alsano.podcasts.audioplayer.utils.ListenSegment;
import com.alsano.podcasts.audioplayer.utils.MediaSession;
import com.alsano.podcasts.audioplayer.utils.MetadataExtraFields;
import com.alsano.podcasts.audioplayer.utils.ServiceForegroundManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;
import io.sentry.core.protocol.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Nested hook classes are inner classes, so they read and change this object's episode state
 * directly and lock on PlaybackListener.this, not on themselves.
 */
public class PlaybackListener implements LogHelper.IdentifiedInstance {
    /**
     * Period of the progress timer. With the twelve-tick save rule, 12 × 250 ms = 3000 ms between
     * database writes while audio keeps playing.
     */
    public final static int PROGRESS_TIME_INTERVAL_MILLIS = 250;
    private final static String TAG = LogHelper.makeLogTag(PlaybackListener.class);
    /**
     * A per-instance number from LogHelper that, with getTag, identifies this listener in log
     * output.
     */
    private final transient long instanceId = LogHelper.getNextInstanceId();
    private final Service mServiceContext;
    private final Intent mServiceIntent;
    /**
     * Both are process-wide singletons. Every stream update copies the latest PlaybackInfo into a
     * builder first, so fields that are not set again keep their earlier values.
     */
    private final EpisodeProvider mEpisodeProvider = EpisodeProvider.getInstance();
    private final NativePlaybackStream mPlaybackStream = NativePlaybackStream.getInstance();
    private final Player mPlayer;
    private final MediaSessionCompat mMediaSession;
    private final MediaSessionConnector.PlaybackController mPlaybackController;
    private final MediaSessionConnector.PlaybackPreparer mPlaybackPreparer;
    private final ExoPlayerEventListener mExoplayerEventListener;
    private final MediaSessionConnector.CustomActionProvider[] mCustomActionProviders;
    private final MediaSessionConnector.QueueNavigator mQueueNavigator;
    private final MediaSessionConnector.QueueEditor mQueueEditor;
    private final MediaSessionConnector.MediaMetadataProvider mMetadataProvider;
    /**
     * Held only while the current episode streams from the network; setupNewEpisode, onPlay,
     * onPause and onServiceDestroy acquire or release it.
     */
    private WifiManager.WifiLock mWifiLock;
    private ServiceForegroundManager mServiceForegroundManager;
    private MediaNotificationManager mNotificationManager;
    private BecomingNoisyReceiver mNoisyReceiver;
    /**
     * Cold until subscribed in ensureProgressTimerSubscription; emits 0, 1, 2, … counted from the
     * moment of subscription.
     */
    private Observable<Long> mProgressTimer;
    private boolean mIsStreamingFromNetwork = false;
    /**
     * When true, progress saves store position equal to duration instead of the player's position;
     * onPlaybackStop sets it, and setupNewEpisode and onPlay clear it.
     */
    private boolean mIsTrackCompleted;
    private Disposable mProgressTimerSubscription;
    /**
     * Numeric episode id kept as a string; updateCurrentPlaybackStream parses it with
     * Long.valueOf, which throws NumberFormatException for a non-numeric value.
     */
    private String mCurrentEpisodeId;
    /**
     * Indexed like the windows of mPlaylistSource: entry i is the episode in player window i.
     * Every edit to one is made to the other at the same index.
     */
    private List<String> mPlaylistEpisodeIds;
    private ConcatenatingMediaSource mPlaylistSource;
    /**
     * Set once per episode by checkForInitialLoad and reset to 0/false by setupNewEpisode;
     * progress is null while the flag is false.
     */
    private long mRealTrackDurationMillis = 0;
    private boolean mRealDurationSet = false;
    /**
     * Set under the lock in onServiceDestroy; the locked callbacks test it first and do nothing
     * afterwards.
     */
    private boolean mDestroyed = false;

    /**
     * The one PlaybackController instance is shared by the skip actions, the queue navigator and
     * the queue editor, so every skip goes through its overrides and their logging and stats. The
     * repeat toggle modes value is passed through unchanged.
     */
    public PlaybackListener(Service serviceContext, ServiceForegroundManager serviceForegroundManager,
                            Player player, MediaSessionCompat mediaSession, MediaNotificationManager notificationManager, long rewindIncrementMs, long fastForwardIncrementMs) {
        mServiceContext = serviceContext;
        // Names the service's own class; startForegroundService uses it on each episode setup and
        // each play command.
        mServiceIntent = new Intent(mServiceContext.getApplicationContext(), serviceContext.getClass());
        WifiManager wifiManager =
                (WifiManager) serviceContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "alsano_lock");
        // With reference counting off, one release() frees the lock however many acquire() calls
        // came before, so repeated acquires on play need no matching releases.
        mWifiLock.setReferenceCounted(false);

        mPlayer = player;
        mMediaSession = mediaSession;
        mPlaybackController = new PlaybackController(rewindIncrementMs, fastForwardIncrementMs, 3);
        mPlaybackPreparer = new PlaybackPreparer();
        mExoplayerEventListener = new ExoPlayerEventListener();
        mCustomActionProviders = new MediaSessionConnector.CustomActionProvider[]{
                new SkipBackActionProvider(mPlaybackController),
                new SkipAheadActionProvider(mPlaybackController),
                new PlaySpeedActionProvider(),
                new SkipToEndProvider()
        };
        mQueueNavigator = new QueueNavigator(mPlaybackController);
        mQueueEditor = new QueueEditor(mPlaybackController);
        // The receiver gets a controller for this same session, so its pause goes through the
        // session's transport controls and not straight to the player.
        mNoisyReceiver = new BecomingNoisyReceiver(serviceContext, mediaSession.getSessionToken());
        // Interval ticks arrive on an RxJava scheduler thread; observeOn moves each tick to the
        // player's application looper before the consumer reads the player.
        mProgressTimer = Observable.interval(PROGRESS_TIME_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.from(player.getApplicationLooper()));

        mServiceForegroundManager = serviceForegroundManager;
        mMetadataProvider = new MetadataProvider();
        mNotificationManager = notificationManager;
    }

    /**
     * Restores the last episode after the service restarts, but only when none is set up yet.
     * Example: extras {episodeId: 42} are used as they are; with no extras or an episodeId of 0,
     * the bundle stored in shared preferences is used instead.
     */
    public void maybeResurrectPlayback(@Nullable final Bundle extras) {
        // An episode is already set up, don't interfere.
        if (mCurrentEpisodeId != null) {
            return;
        }

        Bundle resurrectionBundle = null;

        if (extras != null && extras.getLong("episodeId", 0) != 0) {
            resurrectionBundle = extras;
        } else {
            // The preferences file name comes from a string resource, so the writer of the bundle
            // must use the same resource key.
            SharedPreferences sharedPref = mServiceContext.getSharedPreferences(mServiceContext.getString(R.string.resurrection_bundle_prefs_file_key), Context.MODE_PRIVATE);
            LogHelper.breadcrumb(this, "Trying to pull resurrection bundle from sharedprefs");
            resurrectionBundle = PlaybackInfo.readServiceResurrectionFromSharedPrefs(sharedPref);
        }

        if (resurrectionBundle != null) {
            long episodeId = resurrectionBundle.getLong("episodeId", 0);

            // A missing key or a 0 from the preferences bundle gives episodeId 0, and no preparing
            // happens.
            if (episodeId > 0) {
                LogHelper.breadcrumb(this, "Resurrecting from bundle " + resurrectionBundle);
                // The loading notification is posted before preparing, which can post the playing
                // notification through setupNewEpisode.
                mNotificationManager.postLoadingNotification();
                // The same bundle supplies onPrepareFromMediaId's options: playlistEpisodeIds,
                // startSpeed and startFromLocation.
                mPlaybackPreparer.onPrepareFromMediaId(Long.toString(episodeId), resurrectionBundle);
            }
        }

        // Runs on every path, including the early-free paths where nothing was resurrected.
        mServiceForegroundManager.stopForegroundIfNotPlaying(mPlayer, false);
    }

    public MediaSessionConnector.PlaybackController getPlaybackController() {
        return mPlaybackController;
    }

    public MediaSessionConnector.MediaMetadataProvider getMetadataProvider() {
        return mMetadataProvider;
    }

    public MediaSessionConnector.PlaybackPreparer getPlaybackPreparer() {
        return mPlaybackPreparer;
    }

    public Player.EventListener getExoplayerEventListener() {
        return mExoplayerEventListener;
    }

    public MediaSessionConnector.CustomActionProvider[] getCustomActionProviders() {
        return mCustomActionProviders;
    }

    public MediaSessionConnector.QueueNavigator getQueueNavigator() {
        return mQueueNavigator;
    }

    public MediaSessionConnector.QueueEditor getQueueEditor() {
        return mQueueEditor;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public long getInstanceId() {
        return instanceId;
    }

    /**
     * Pitch stays at 1 while speed changes. The speed is also written into the playback stream
     * right away instead of waiting for the next stream update.
     */
    private void setPlaybackSpeed(float speed) {
        mPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1));
        mPlaybackStream.threadSafeAccept(new PlaybackInfo.Builder(mPlaybackStream.getLatestValue())
                .speed(speed)
                .build());
    }

    /**
     * Runs once per episode, after the player first reports a positive duration. C.TIME_UNSET is
     * negative, so the <= 0 test also skips an unknown duration. It is called when loading stops,
     * when the player enters READY and straight after preparing a downloaded file. Whichever comes
     * first records the duration, and the flag makes the later calls return at once.
     */
    synchronized private void checkForInitialLoad() {
        if (mRealDurationSet || mPlayer.getDuration() <= 0) return;
        mRealTrackDurationMillis = mPlayer.getDuration();
        mRealDurationSet = true;
        LogHelper.breadcrumb(PlaybackListener.this, "Episode loaded. Duration: " + Long.toString(mRealTrackDurationMillis) + ", Ep: " + mCurrentEpisodeId);
        MediaMetadataCompat.Builder metadataBuilder =
                new MediaMetadataCompat.Builder();
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mRealTrackDurationMillis);
        // Besides the real duration, the metadata written back to the provider carries a loaded
        // marker of 1.
        metadataBuilder.putLong(MetadataExtraFields.ALSANO_METADATA_KEY_ITEM_LOADED, 1);
        mEpisodeProvider.updateEpisodeAfterLoad(mCurrentEpisodeId, metadataBuilder.build());
        MediaSession.updateSessionMetadata(mMediaSession, mCurrentEpisodeId);
        updateCurrentPlaybackStream();
    }

    @Nullable
    private EpisodeSourceInfo setupNewEpisode(String episodeId) {
        synchronized (this) {
            LogHelper.i(PlaybackListener.this, "Starting new episode: ", episodeId);
            mCurrentEpisodeId = episodeId;
            mRealDurationSet = false;
            mRealTrackDurationMillis = 0;
            mIsStreamingFromNetwork = false;

            EpisodeSourceInfo sourceInfo = getSourceInfoForEpisodeId(mCurrentEpisodeId);
            if (sourceInfo == null) return null;
            Uri uri = sourceInfo.uri;

            String eventLogMessage;

            // Downloaded files need no network, so any lock held for an earlier streamed episode
            // is released here; for a streamed episode the lock is acquired.
            if (sourceInfo.isDownloaded) {
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
                eventLogMessage = "Playing episode " + mCurrentEpisodeId + " from downloaded file: " + uri.toString();
            } else {
                eventLogMessage = "Playing episode " + mCurrentEpisodeId + " from network: " + uri.toString();
                mIsStreamingFromNetwork = true;
                mWifiLock.acquire();
            }

            LogHelper.breadcrumb(PlaybackListener.this, eventLogMessage);

            MediaMetadataCompat episode = mEpisodeProvider.getEpisode(mCurrentEpisodeId);
            String iconUri = episode.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            // Album art loads asynchronously. The callback refreshes session metadata for whatever
            // mCurrentEpisodeId holds when it fires, and the plain update below shows text
            // metadata meanwhile.
            AlbumArtCache.getInstance().fetch(mServiceContext, iconUri, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    MediaSession.updateSessionMetadata(mMediaSession, mCurrentEpisodeId, bitmap, icon);
                }
            });
            MediaSession.updateSessionMetadata(mMediaSession, mCurrentEpisodeId);

            mMediaSession.setActive(true);
            LogHelper.breadcrumb(PlaybackListener.this, "Activated media session (new episode setup)");

            mIsTrackCompleted = false;

            // The timer keeps its single subscription across episodes; only onServiceDestroy
            // disposes it.
            ensureProgressTimerSubscription();
            mNoisyReceiver.register();


            LogHelper.breadcrumb(PlaybackListener.this, "AudioService: startForegroundService (prep from media id)");
            mServiceForegroundManager.startForegroundService(mServiceContext.getApplicationContext(), mServiceIntent);
            mNotificationManager.startNotification(true);
            return sourceInfo;
        }
    }

    @Nullable
    private EpisodeSourceInfo getSourceInfoForEpisodeId(String episodeId) {
        MediaMetadataCompat episode = mEpisodeProvider.getEpisode(episodeId);
        if (episode == null) {
            LogHelper.warningBreadcrumb(PlaybackListener.this, "Information for episode is unavailable from EpisodeProvider: id=" + episodeId);
        }
        return AlsanoDataSource.getSourceInfoFromMediaMetadata(episode);
    }

    /**
     * The URI carries only the episode id under the alsano scheme. The http factory follows
     * redirects between http and https and is passed to AlsanoDataSourceFactory together with the
     * episode provider.
     */
    private MediaSource getMediaSourceForEpisodeId(String episodeId) {
        // A new factory chain is built for each episode, and each source resolves its own id when
        // the player opens it.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                Util.getUserAgent(mServiceContext, "Alsano"),
                null,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true /* allowCrossProtocolRedirects */
        );
        AlsanoDataSourceFactory dataSourceFactory = new AlsanoDataSourceFactory(
                mServiceContext,
                mEpisodeProvider,
                null,
                httpDataSourceFactory);
        ExtractorMediaSource.Factory extractorFactory =
                new ExtractorMediaSource.Factory(dataSourceFactory);
        // The default extractors pick the container format from the stream's bytes instead of the
        // URI, which carries no file extension here.
        extractorFactory.setExtractorsFactory(new DefaultExtractorsFactory());
        return extractorFactory.createMediaSource(Uri.parse("alsano://episode/" + episodeId));
    }

    @Nullable
    private Progress getProgress(Player player) {
        if (player == null || mRealTrackDurationMillis <= 0 || !mRealDurationSet || mCurrentEpisodeId == null) return null;
        return new Progress(player.getCurrentPosition() / 1000, mRealTrackDurationMillis / 1000, mCurrentEpisodeId);
    }

    @Nullable
    private Progress getCompletedProgress(Player player) {
        if (player == null || mRealTrackDurationMillis <= 0 || !mRealDurationSet || mCurrentEpisodeId == null) return null;
        return new Progress(mRealTrackDurationMillis / 1000, mRealTrackDurationMillis / 1000, mCurrentEpisodeId);
    }

    @Nullable
    private Progress saveProgressForLaterPickup(Player player) {
        Progress progress = mIsTrackCompleted ? getCompletedProgress(player) : getProgress(player);
        if (progress != null) {
            ProgressObservables.getSubjectForEpisode(progress.getEpisodeId()).onNext(progress);
            if (progress.getPlaybackPosition() == 0) {
                LogHelper.breadcrumb(this, "Saving zero progress to sqlite: ep=" + progress.getEpisodeId() + " pos=" + progress.getPlaybackPosition());
            } else {
                LogHelper.i(this, "Saving progress to sqlite: ep=" + progress.getEpisodeId() + " pos=" + progress.getPlaybackPosition());
            }
            AppDatabase.queryExecutor.submit(new ProgressUpsertRunnable(progress));
        } else {
            LogHelper.i(this, "Progress was null. No item to save for later pickup.");
        }
        return progress;
    }

    /**
     * Used for the episode just left during a track change, when mCurrentEpisodeId and the
     * duration fields may already belong to the next one. It therefore takes the id and duration,
     * in seconds, as arguments instead of reading player state.
     */
    private Progress saveCompletedProgressForLaterPickup(String episodeId, long durationSeconds) {
        Progress progress = new Progress(durationSeconds, durationSeconds, episodeId);
        ProgressObservables.getSubjectForEpisode(progress.getEpisodeId()).onNext(progress);
        LogHelper.breadcrumb(this, "Saving completed progress to sqlite: ep=" + progress.getEpisodeId() + " pos=" + progress.getPlaybackPosition());
        AppDatabase.queryExecutor.submit(new ProgressUpsertRunnable(progress));
        return progress;
    }

    /**
     * Subscribes once only. lastSave lives in the consumer, so it survives episode changes.
     */
    private void ensureProgressTimerSubscription() {
        if (mProgressTimerSubscription == null) {
            mProgressTimerSubscription = mProgressTimer.subscribe(new Consumer<Long>() {
                Long lastSave = 0L;

                @Override
                public void accept(Long v) throws Exception {
                    synchronized (PlaybackListener.this) {
                        // Ticks while paused, buffering, idle or ended publish nothing, so the
                        // stream keeps its last progress.
                        if (mPlayer != null && mPlayer.getPlaybackState() == Player.STATE_READY && mPlayer.getPlayWhenReady()) {
                            Progress p;
                            // Persist every 12 timer ticks; otherwise only publish the progress.
                            if (v - lastSave >= 12L) {
                                p = saveProgressForLaterPickup(mPlayer);
                                lastSave = v;
                            } else {
                                p = getProgress(mPlayer);
                                if (p != null) {
                                    ProgressObservables.getSubjectForEpisode(p.getEpisodeId()).onNext(p);
                                }
                            }
                            // The progress may be null before the duration is known; the stream
                            // gets that null together with the playing flags.
                            mPlaybackStream
                                    .threadSafeAccept(
                                            new PlaybackInfo.Builder(mPlaybackStream.getLatestValue())
                                                    .progress(p)
                                                    .isOnlyStaged(false)
                                                    .isPlaying(mPlayer.getPlayWhenReady())
                                                    .build());
                        }
                    }
                }
            });
        }
    }

    /**
     * At the end of a track the notification is stopped; otherwise, if asked, only foreground is
     * dropped. mIsTrackCompleted must be set before saving, because the save reads it to choose
     * full-duration progress. The saved progress, possibly null, then goes to the listen-segment
     * tracking.
     */
    private void onPlaybackStop(Player player, boolean stopNotification, boolean trackComplete, boolean stopForeground) {
        LogHelper.i(this, "Playback stop - clearing out timers / saving progress. Stop notification: ", stopNotification);
        if (stopNotification) {
            mNotificationManager.stopNotification();
        } else if (stopForeground) {
            mServiceForegroundManager.stopForegroundIfNotPlaying(mPlayer, false);
        }
        mIsTrackCompleted = trackComplete;
        Progress progress = saveProgressForLaterPickup(player);
        ListenSegment.captureListenSegmentEvent(progress);
    }

    /**
     * Only unregisters the noisy receiver; it takes no lock and changes no playback state.
     */
    public void onServiceDestroySync() {
        mNoisyReceiver.unregister();
    }

    /**
     * mDestroyed is set first under the lock, so any callback waiting on the lock returns early
     * afterwards. The session is released here only if it was still active; AudioService releases
     * it in any case.
     */
    public void onServiceDestroy() {
        synchronized (this) {
            mDestroyed = true;
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            if (mMediaSession != null && mMediaSession.isActive()) {
                mMediaSession.setActive(false);
                LogHelper.breadcrumb(this, "Deactivated media session (onServiceDestroy)");
                mMediaSession.release();
            }
            // A set merges the current episode with the playlist ids, so an episode in both is
            // persisted once.
            Set<String> episodeIds = new HashSet<>();
            if (mPlaylistEpisodeIds != null && !mPlaylistEpisodeIds.isEmpty()) {
                episodeIds.addAll(mPlaylistEpisodeIds);
            }
            if (mCurrentEpisodeId != null) {
                episodeIds.add(mCurrentEpisodeId);
            }
            mEpisodeProvider.persist(mServiceContext.getApplicationContext(), episodeIds);
            // Progress is saved before the timer is disposed, so the last position is written even
            // if no timer save happened recently.
            saveProgressForLaterPickup(mPlayer);

            if (mProgressTimerSubscription != null) {
                mProgressTimerSubscription.dispose();
                mProgressTimerSubscription = null;
            }
        }
    }

    /**
     * Rebuilds the stream entry from the player: episode id, position and playable duration in
     * seconds, the playing flag, the playlist and the speed. Example: position 3605 s and player
     * duration 3600 s give a playable duration of 3605, so position never exceeds duration. With
     * the player's duration unset, the episode metadata's duration is used if the provider has the
     * episode.
     */
    private void updateCurrentPlaybackStream() {
        PlaybackInfo.Builder builder = new PlaybackInfo.Builder(mPlaybackStream.getLatestValue());

        if (mCurrentEpisodeId != null) {
            builder.episodeId(Long.valueOf(mCurrentEpisodeId));
        }

        long position = (mPlayer.getCurrentPosition() / 1000);

        if (mPlayer.getDuration() != C.TIME_UNSET) {
            builder.playableDuration(Math.max(position, mPlayer.getDuration() / 1000));
        } else {
            MediaMetadataCompat episode = EpisodeProvider.getInstance().getEpisode(mCurrentEpisodeId);
            if (episode != null) {
                builder.playableDuration(episode.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000);
            }
        }

        builder.isPlaying(mPlayer.getPlayWhenReady());
        builder.isOnlyStaged(false);
        builder.playbackPosition(position);
        builder.playlistEpisodeIds(mPlaylistEpisodeIds);

        PlaybackParameters exoPlayerParams = mPlayer.getPlaybackParameters();

        if (exoPlayerParams != null) {
            builder.speed(exoPlayerParams.speed);
        }

        PlaybackInfo info = builder.build();
        mPlaybackStream.threadSafeAccept(info);

        // The position also becomes the episode's stored start position, which handleTrackChange
        // reads when the episode is played again.
        mEpisodeProvider.updateEpisodeStartPosition(mCurrentEpisodeId, position);
    }

    /**
     * Holds one Progress and upserts it when the query executor runs it.
     */
    private static class ProgressUpsertRunnable implements Runnable {
        private final Progress progress;

        ProgressUpsertRunnable(Progress progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            AppDatabase.getInstance().progressDao().upsert(progress);
        }
    }

    /**
     * Pauses playback when the system broadcasts that audio is about to become noisy, such as when
     * an audio output is disconnected. It is registered only while playback is set up or playing.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        private final IntentFilter mNoisyIntentFilter =
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        private final Context mContext;
        private final MediaControllerCompat mController;
        private boolean mRegistered = false;

        BecomingNoisyReceiver(Context context, MediaSessionCompat.Token sessionToken) {
            super();
            mContext = context;
            try {
                mController = new MediaControllerCompat(mContext, sessionToken);
            } catch (RemoteException e) {
                // A controller is required for pausing, so a RemoteException here makes building
                // the listener fail.
                throw new RuntimeException("Could not create media controller");
            }
        }

        public void register() {
            // The flag keeps the receiver registered at most once, although setupNewEpisode and
            // onPlay both call register.
            if (!mRegistered) {
                mContext.registerReceiver(this, mNoisyIntentFilter);
                mRegistered = true;
            }
        }

        public void unregister() {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the flag also makes repeated unregister calls harmless.
            if (mRegistered) {
                mContext.unregisterReceiver(this);
                mRegistered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    mController.getTransportControls().pause();
                }
            }
        }
    }

    /**
     * mPreviousState starts at IDLE so the first READY counts as entering READY.
     * currentWindowIndex is -1 until handleTrackChange handles a window, so the first track
     * transition is never mistaken for the same window.
     */
    private final class ExoPlayerEventListener implements Player.EventListener {
        private int mPreviousState = Player.STATE_IDLE;
        private int currentWindowIndex = -1;

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                // Once loading stops, the duration may be known even if the player has not entered
                // READY.
                if (!isLoading) {
                    checkForInitialLoad();
                }
            }
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                LogHelper.i(PlaybackListener.this, "Exoplayer state change: " + playbackState);
                // True only on the change into READY. Example: BUFFERING to READY counts, while
                // READY to READY, as when only playWhenReady toggles, does not.
                boolean enteredReadyState = mPreviousState != Player.STATE_READY && playbackState == Player.STATE_READY;
                if (playWhenReady && enteredReadyState) {
                    ListenSegment.startListenSegmentTimer();
                }
                if (enteredReadyState) {
                    checkForInitialLoad();
                }
                if (playbackState == Player.STATE_ENDED) {
                    // An ended track stops the notification, marks progress complete at full
                    // duration and drops foreground.
                    onPlaybackStop(mPlayer, true, true, true);
                }
                mPreviousState = playbackState;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        /**
         * Errors are only logged here; onPlay retries once the player holds an error.
         */
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String what;
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    what = error.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    what = error.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    what = error.getUnexpectedException().getMessage();
                    break;
                default:
                    what = "Unknown: " + error;
            }
            LogHelper.warningBreadcrumb(PlaybackListener.this, "ExoPlayer error: what=" + what);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                // A period transition into a window other than the one last handled is a track
                // change. Any other discontinuity, such as a seek, or a transition that stays in
                // the handled window, only publishes progress and does not write it to the
                // database.
                if (reason != Player.DISCONTINUITY_REASON_PERIOD_TRANSITION || currentWindowIndex == mPlayer.getCurrentWindowIndex()) {
                    Progress progress = getProgress(mPlayer);
                    if (progress != null) {
                        LogHelper.breadcrumb(PlaybackListener.this, "Playback position discontinuity:" + reason + " (saving progress " + progress.toString() + ")");
                        ProgressObservables.getSubjectForEpisode(progress.getEpisodeId()).onNext(progress);
                    } else {
                        LogHelper.breadcrumb(PlaybackListener.this, "Playback position discontinuity:" + reason + " (progress was null)");
                    }
                } else {
                    LogHelper.breadcrumb(PlaybackListener.this, "Playback position discontinuity: DISCONTINUITY_REASON_PERIOD_TRANSITION");
                    handleTrackChange();
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }

        /**
         * Called when a new playlist is prepared, so its first window is not compared against a
         * window index from the old playlist.
         */
        public void resetCurrentWindowIndex() {
            currentWindowIndex = -1;
            LogHelper.i(PlaybackListener.this, "Reset Window index = " + currentWindowIndex);
        }

        /**
         * Moves listener state to the episode of the player's new window. An index past the
         * playlist is reported as an info event, then playback stops with the track marked
         * complete. Otherwise the previous episode may be marked finished, the next one is set up,
         * and it resumes from its stored start position.
         */
        private void handleTrackChange() {
            int nextWindowIndex = mPlayer.getCurrentWindowIndex();
            // CollectionUtils.size gives 0 for a null list, so with no playlist any window index
            // takes the report-and-stop branch. Example: 3 ids and window index 3 also take it.
            int playlistSize = CollectionUtils.size(mPlaylistEpisodeIds);

            if (playlistSize <= nextWindowIndex) {
                SentryEvent event = new SentryEvent();
                Message message = new Message();
                message.setFormatted("Got a track change event with index larger than the current playlist.");
                event.setMessage(message);
                Map<String, Object> extra = new HashMap<>();
                extra.put("index", nextWindowIndex);
                extra.put("playlist", mPlaylistEpisodeIds);
                extra.put("lastEpisodeId", mCurrentEpisodeId);
                event.setExtras(extra);
                event.setLevel(SentryLevel.INFO);
                event.setFingerprints(Collections.singletonList("android.playlistIndexTooLarge"));
                Sentry.captureEvent(event);
                onPlaybackStop(mPlayer, false, true, false);
                mServiceForegroundManager.stopForegroundIfNotPlaying(mPlayer, true);
                return;
            }

            String nextEpisodeId = mPlaylistEpisodeIds.get(nextWindowIndex);
            String lastEpisodeId = mCurrentEpisodeId;

            // The handled window is recorded before the episode check, so a repeat of the same
            // window is ignored next time even when its episode matched.
            if (currentWindowIndex == nextWindowIndex) {
                LogHelper.d(PlaybackListener.this, "Ignoring track change: windows are the same");
                return;
            }

            currentWindowIndex = nextWindowIndex;

            if (Objects.equals(lastEpisodeId, nextEpisodeId)) {
                LogHelper.d(PlaybackListener.this, "Ignoring track change: episodes are the same");
                return;
            }

            PlaybackInfo lastInfo = mPlaybackStream.getLatestValue();
            // True when the last stream position was within 2% of the playable duration. Example:
            // duration 3000 s and position 2950 s give 50/3000 ≈ 0.017, so it counts as finished;
            // 2900 s gives 0.033, so it does not. A playable duration of 0 yields NaN or infinity,
            // which never passes.
            boolean lastProgressWasClose =
                    (Math.abs(lastInfo.getPlayableDuration() - lastInfo.getPlaybackPosition()) / (double) lastInfo.getPlayableDuration()) <= .02;

            if (Objects.equals(nextEpisodeId, lastEpisodeId)) {
                LogHelper.warningBreadcrumb(PlaybackListener.this, "Got a track change event with the same from and to episode. index=" + nextWindowIndex + ", episode=" + nextEpisodeId + ", playlistSize=" + playlistSize);
            } else {
                LogHelper.breadcrumb(PlaybackListener.this, "Track changed: episode " + lastEpisodeId + " -> episode " + Objects.toString(nextEpisodeId));
            }

            if (lastProgressWasClose) {
                // The previous episode is saved as complete at its stream duration in seconds, not
                // at its last position.
                saveCompletedProgressForLaterPickup(lastEpisodeId, lastInfo.getPlayableDuration());
            } else {
                LogHelper.breadcrumb(PlaybackListener.this, "Previous episode was not complete: " + lastInfo.toString());
            }

            // From here mCurrentEpisodeId names the next episode, even when setup returns null.
            EpisodeSourceInfo sourceInfo = setupNewEpisode(nextEpisodeId);

            // On next window
            if (mPlayer instanceof ExoPlayer) {
                // An episode that could not be set up, for lack of metadata or a source, gets no
                // start position.
                if (sourceInfo != null && mCurrentEpisodeId.equals(nextEpisodeId)) {
                    // The stored start position is in seconds. seekTo(long) seeks within the
                    // current window, so the new window stays selected. Example: 90 s seeks to
                    // 90,000 ms.
                    long startPosition = mEpisodeProvider.getEpisode(nextEpisodeId)
                            .getLong(MetadataExtraFields.ALSANO_METADATA_KEY_START_POSITION);
                    if (startPosition > 0) {
                        mPlayer.seekTo(startPosition * 1000);
                        LogHelper.breadcrumb(PlaybackListener.this, "Start episode " + nextEpisodeId + " from " + startPosition + "s");
                    } else {
                        LogHelper.breadcrumb(PlaybackListener.this, "Start episode " + nextEpisodeId + " from 0s");
                    }
                    // A downloaded file may finish loading without any later loading or state
                    // event, so the duration is checked at once.
                    if (sourceInfo != null && sourceInfo.isDownloaded) {
                        checkForInitialLoad();
                    }
                }
            }
            // Runs even when setup failed, so the stream shows the new episode id and position.
            updateCurrentPlaybackStream();
        }
    }

    /**
     * Rewinds by the controller's rewind increment through the shared controller, so the rewind is
     * logged and counted like a native one. The action string is not checked; this provider is
     * registered for its single action.
     */
    private final class SkipBackActionProvider implements MediaSessionConnector.CustomActionProvider {
        private final MediaSessionConnector.PlaybackController mPlaybackController;

        public SkipBackActionProvider(MediaSessionConnector.PlaybackController playbackController) {
            super();
            mPlaybackController = playbackController;
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                mPlaybackController.onRewind(mPlayer);
            }
        }

        @Override
        public PlaybackStateCompat.CustomAction getCustomAction() {
            return new PlaybackStateCompat.CustomAction.Builder(
                    CustomActions.CUSTOM_ACTION_SKIP_BACK, "Skip back",
                    R.drawable.ic_skip_previous_white_24dp).build();
        }
    }

    /**
     * Fast-forwards by the controller's increment through the shared controller, with the same
     * logging and stats as the native fast-forward command.
     */
    private final class SkipAheadActionProvider implements MediaSessionConnector.CustomActionProvider {
        private final MediaSessionConnector.PlaybackController mPlaybackController;

        public SkipAheadActionProvider(MediaSessionConnector.PlaybackController playbackController) {
            super();
            mPlaybackController = playbackController;
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                mPlaybackController.onFastForward(mPlayer);
            }
        }

        @Override
        public PlaybackStateCompat.CustomAction getCustomAction() {
            return new PlaybackStateCompat.CustomAction.Builder(
                    CustomActions.CUSTOM_ACTION_SKIP_AHEAD, "Skip ahead",
                    R.drawable.ic_skip_next_white_24dp).build();
        }
    }

    private final class PlaySpeedActionProvider implements MediaSessionConnector.CustomActionProvider {

        public PlaySpeedActionProvider() {
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                // Speed comes from the "speed" extra and defaults to 1.0 when the key is absent.
                float speed = extras.getFloat("speed", 1.0f);
                setPlaybackSpeed(speed);
                LogHelper.breadcrumb(PlaybackListener.this, "Set playback speed to " + speed);
            }
        }

        @Override
        public PlaybackStateCompat.CustomAction getCustomAction() {
            return new PlaybackStateCompat.CustomAction.Builder(
                    CustomActions.CUSTOM_ACTION_SET_SPEED, "Set playback speed",
                    R.drawable.ic_play_speed_white_24dp).build();
        }
    }

    private final class SkipToEndProvider implements MediaSessionConnector.CustomActionProvider {

        public SkipToEndProvider() {
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                // Read as an int and compared with the stream's current episode id; the provider
                // is then looked up by the decimal string of the same number.
                int episodeId = extras.getInt("episodeId", 0);
                PlaybackInfo info = mPlaybackStream.getLatestValue();

                // For the episode now playing: seek to its end. If paused, either advance to the
                // next window or start playing, so the player reaches the end and the usual
                // track-change or ended handling follows.
                if (episodeId > 0 && info != null && info.getEpisodeId() == episodeId) {
                    mPlaybackController.onSeekTo(mPlayer, mPlayer.getDuration());
                    LogHelper.breadcrumb(PlaybackListener.this, "Skipping to end of episode " + episodeId);
                    if (!mPlayer.getPlayWhenReady()) {
                        if (mPlayer.hasNext()) {
                            mPlayer.next();
                        } else {
                            mPlayer.setPlayWhenReady(true);
                        }
                    }
                } else {
                    // For any other episode, removing it through the session's controller leads to
                    // the queue editor's onRemoveQueueItem, which drops it from the playlist.
                    MediaMetadataCompat episode = mEpisodeProvider.getEpisode(Integer.toString(episodeId));
                    MediaControllerCompat controller = mMediaSession.getController();
                    if (controller != null && episode != null) {
                        LogHelper.breadcrumb(PlaybackListener.this, "Marked episode as played, removing from playlist: " + episodeId);
                        controller.removeQueueItem(episode.getDescription());
                    }
                }
                // Both branches reset the stored start position to 0, so the episode starts from
                // the beginning if played again.
                mEpisodeProvider.updateEpisodeStartPosition(Integer.toString(episodeId), 0L);
            }
        }

        @Override
        public PlaybackStateCompat.CustomAction getCustomAction() {
            return new PlaybackStateCompat.CustomAction.Builder(
                    CustomActions.CUSTOM_ACTION_SKIP_TO_END, "Skip to end",
                    R.drawable.ic_play_speed_white_24dp).build();
        }
    }

    /**
     * Maps the session's skip-to-previous and skip-to-next to rewind and fast-forward within the
     * episode, not to moving between playlist windows.
     */
    private final class QueueNavigator implements MediaSessionConnector.QueueNavigator {
        private final MediaSessionConnector.PlaybackController mPlaybackController;

        public QueueNavigator(MediaSessionConnector.PlaybackController playbackController) {
            super();
            mPlaybackController = playbackController;
        }

        @Override
        public long getSupportedQueueNavigatorActions(@Nullable Player player) {
            return PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        @Override
        public void onTimelineChanged(Player player) {

        }

        @Override
        public void onCurrentWindowIndexChanged(Player player) {

        }

        @Override
        public long getActiveQueueItemId(@Nullable Player player) {
            long id = -1;
            if (mCurrentEpisodeId == null) return id;
            try {
                id = Long.valueOf(mCurrentEpisodeId);
            } catch (NumberFormatException e) {
                // Non-numeric id: report no active item.
            }
            return id;
        }

        @Override
        public void onSkipToPrevious(Player player) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                mPlaybackController.onRewind(player);
            }
        }

        /**
         * Skipping to a queue item is accepted but does nothing.
         */
        @Override
        public void onSkipToQueueItem(Player player, long id) {

        }

        @Override
        public void onSkipToNext(Player player) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                mPlaybackController.onFastForward(player);
            }
        }

        @Override
        public String[] getCommands() {
            // This navigator registers no custom commands; the playlist command belongs to the
            // queue editor.
            return null;
        }

        @Override
        public void onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {

        }
    }

    private final class MetadataProvider implements MediaSessionConnector.MediaMetadataProvider {

        @Override
        public MediaMetadataCompat getMetadata(Player player) {
            // Returns null while no episode is set up, or while the provider holds no metadata for
            // it.
            if (mCurrentEpisodeId == null || mEpisodeProvider.getEpisode(mCurrentEpisodeId) == null) {
                LogHelper.w(PlaybackListener.this, "MetadataProvider.getMetadata called while no current episode is available");
                return null;
            }
            // Built without art bitmaps; setupNewEpisode pushes art into the session separately
            // once it is fetched.
            return MediaSession.buildSessionMetadata(mCurrentEpisodeId, null, null);
        }
    }

    /**
     * Adding queue items is ignored. Removal and the set-playlist command edit the concatenated
     * source and the id list together so their indexes stay aligned.
     */
    private final class QueueEditor implements MediaSessionConnector.QueueEditor {
        private final MediaSessionConnector.PlaybackController mPlaybackController;

        public QueueEditor(MediaSessionConnector.PlaybackController playbackController) {
            super();
            mPlaybackController = playbackController;
        }

        @Override
        public void onAddQueueItem(Player player, MediaDescriptionCompat description) {

        }

        @Override
        public void onAddQueueItem(Player player, MediaDescriptionCompat description, int index) {

        }

        @Override
        public void onRemoveQueueItem(Player player, MediaDescriptionCompat description) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                LogHelper.breadcrumb(PlaybackListener.this, "Removing queue item " + description);
                String mediaId = description.getMediaId();
                int queueSize = CollectionUtils.size(mPlaylistEpisodeIds);

                // Removes only the first matching id, from the source and the list at the same
                // index. Example: ids [10, 11, 12] and media id "11" remove window 1, leaving [10,
                // 12].
                for (int episodeIndex = 0; episodeIndex < queueSize; episodeIndex++) {
                    if (mPlaylistEpisodeIds.get(episodeIndex).equals(mediaId) && mPlaylistSource.getSize() >= episodeIndex) {
                        mPlaylistSource.removeMediaSource(episodeIndex);
                        mPlaylistEpisodeIds.remove(episodeIndex);
                        break;
                    }
                }
            }
        }

        /**
         * Keeps everything up to the current window, drops later windows and their ids, then
         * appends the new ids. Example: ids [10, 11, 12, 13] at window 1 with new ids [20, 21]
         * become [10, 11], then [10, 11, 20, 21]. It does nothing before a playlist has been
         * prepared.
         */
        private void onSetPlaylist(Player player, List<String> playlistEpisodeIds) {
            if (playlistEpisodeIds == null) return;

            if (mPlaylistSource == null) {
                return;
            }

            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                int currentPlayerWindowIndex = player.getCurrentWindowIndex();
                if (mPlaylistSource.getSize() > currentPlayerWindowIndex + 1) {
                    mPlaylistSource.removeMediaSourceRange(currentPlayerWindowIndex + 1, mPlaylistSource.getSize());
                    for (int index = CollectionUtils.size(mPlaylistEpisodeIds) - 1; index > currentPlayerWindowIndex; index -= 1) {
                        mPlaylistEpisodeIds.remove(index);
                    }
                }
                // The sources are appended in the same order as the ids added below, so window i
                // still maps to entry i.
                for (String id : playlistEpisodeIds) {
                    MediaSource mediaSource = getMediaSourceForEpisodeId(id);
                    mPlaylistSource.addMediaSource(mediaSource);
                }
                mPlaylistEpisodeIds.addAll(playlistEpisodeIds);
                // Only the playlist field of the stream changes; position and episode are kept
                // from the latest value.
                PlaybackInfo.Builder builder = new PlaybackInfo.Builder(mPlaybackStream.getLatestValue());
                builder.playlistEpisodeIds(mPlaylistEpisodeIds);
                mPlaybackStream.threadSafeAccept(builder.build());
                LogHelper.breadcrumb(PlaybackListener.this, "onSetPlaylist -> " + playlistEpisodeIds);
            }
        }

        @Override
        public String[] getCommands() {
            return new String[]{CustomCommands.CUSTOM_COMMAND_SET_PLAYLIST};
        }

        @Override
        public void onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {
            if (command.equals(CustomCommands.CUSTOM_COMMAND_SET_PLAYLIST)) {
                // The command's extras carry the new ids under "playlistEpisodeIds".
                onSetPlaylist(player, extras.getStringArrayList("playlistEpisodeIds"));
            }
        }
    }

    /**
     * Supports only preparing from a media id; the other prepare calls and commands are accepted
     * but do nothing.
     */
    private final class PlaybackPreparer implements MediaSessionConnector.PlaybackPreparer {
        @Override
        public void onPrepare() {

        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            // This check is not under the lock; setupNewEpisode takes the lock for its own part.
            if (mDestroyed) {
                return;
            }
            EpisodeSourceInfo sourceInfo = setupNewEpisode(mediaId);
            if (sourceInfo == null) {
                LogHelper.warningBreadcrumb(PlaybackListener.this, "Could not prepare episode due to missing episode information: id=" + mediaId);
                return;
            }
            List<String> playlistEpisodeIds = extras.getStringArrayList("playlistEpisodeIds");
            if (playlistEpisodeIds == null) {
                playlistEpisodeIds = new ArrayList<>();
            }
            // Picks the window to start in. Example: ids [5, 7, 9] with media id "7" give index 1,
            // while media id "3" is prepended, giving [3, 5, 7, 9] and index 0. A missing or empty
            // list becomes just the media id.
            int startIndex = playlistEpisodeIds.isEmpty() ? -1 : playlistEpisodeIds.indexOf(mediaId);
            if (startIndex < 0) {
                startIndex = 0;
                playlistEpisodeIds.add(0, mediaId);
            }

            List<MediaSource> mediaSources = new ArrayList<>();
            for (String episodeId : playlistEpisodeIds) {
                mediaSources.add(getMediaSourceForEpisodeId(episodeId));
            }

            // One source per id, in list order, so window indexes match mPlaylistEpisodeIds.
            mPlaylistSource = new ConcatenatingMediaSource(mediaSources.toArray(new MediaSource[0]));
            mExoplayerEventListener.resetCurrentWindowIndex();

            if (mPlayer instanceof ExoPlayer) {
                mPlaylistEpisodeIds = playlistEpisodeIds;
                LogHelper.breadcrumb(PlaybackListener.this, "Playlist set to " + String.valueOf(mPlaylistEpisodeIds));
                ((ExoPlayer) mPlayer).prepare(mPlaylistSource);
                // startSpeed defaults to 1, and startFromLocation is in seconds, defaulting to 0.
                // Example: 90 seeks to 90,000 ms in the start window.
                double startSpeed = extras.getDouble("startSpeed", 1);
                long startFromLocation = extras.getLong("startFromLocation", 0);
                setPlaybackSpeed((float) startSpeed);
                mPlayer.seekTo(startIndex, startFromLocation * 1000);
                if (sourceInfo.isDownloaded) {
                    checkForInitialLoad();
                }
            }
            // Runs for any player type, so the stream shows the prepared episode even if prepare
            // was skipped.
            updateCurrentPlaybackStream();
            LogHelper.breadcrumb(PlaybackListener.this, "Prepared playback for media id: " + mediaId);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {

        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {

        }

        @Override
        public long getSupportedPrepareActions() {
            return PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        }

        @Override
        public String[] getCommands() {
            return new String[0];
        }

        @Override
        public void onCommand(Player player, String command, @Nullable Bundle extras, @Nullable ResultReceiver cb) {

        }
    }

    /**
     * Adds logging, stats, Wi-Fi lock handling, notifications and progress saving around the
     * library's default playback handling.
     */
    private final class PlaybackController extends DefaultPlaybackController {
        private final static long BASE_ACTIONS = 519L;

        PlaybackController(long rewindIncrementMs, long fastForwardIncrementMs, int repeatToggleModes) {
            super(rewindIncrementMs, fastForwardIncrementMs, repeatToggleModes);
        }

        /**
         * Returns 0 with no player. Otherwise it returns the base action mask, plus seek-to for a
         * seekable window, plus fast-forward or rewind when that increment is positive. Example: a
         * seekable window with fast-forward 30,000 ms and rewind 0 gives the base mask, seek-to
         * and fast-forward.
         */
        @Override
        public long getSupportedPlaybackActions(@Nullable Player player) {
            if (player == null) {
                return 0L;
            }
            // Seeking is added only for seekable windows. Fast-forward is added only with a
            // positive fast-forward increment, and rewind only with a positive rewind increment.
            long actions;
            if (!player.isCurrentWindowSeekable()) {
                actions = BASE_ACTIONS;
            } else {
                actions = BASE_ACTIONS | PlaybackStateCompat.ACTION_SEEK_TO;
                if (fastForwardIncrementMs > 0) {
                    actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
                }
                if (rewindIncrementMs > 0) {
                    actions |= PlaybackStateCompat.ACTION_REWIND;
                }
            }
            return actions;
        }

        @Override
        public void onPause(Player player) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                // The player is paused first, so the progress saved next is the paused position
                // and not marked complete.
                super.onPause(player);
                LogHelper.breadcrumb(PlaybackListener.this, "Received native pause command, ep " + mCurrentEpisodeId);
                if (mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
                onPlaybackStop(player, false, false, true);
                // false posts the non-playing form of the notification; onPlay posts it with true.
                mNotificationManager.startNotification(false);
                updateCurrentPlaybackStream();
            }
        }

        @Override
        public void onStop(Player player) {
            synchronized (PlaybackListener.this) {
                LogHelper.w(PlaybackListener.this, "Received native stop command, ep " + mCurrentEpisodeId);
                // A stop is handled exactly like a pause: the player is paused, not stopped. Java
                // monitors are re-entrant, so onPause can take the same lock again.
                onPause(player);
            }
        }

        @Override
        public void onPlay(Player player) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                super.onPlay(player);
                LogHelper.breadcrumb(PlaybackListener.this, "Received native play command");
                // If the player holds an error, play also asks it to retry preparing the current
                // source.
                if (mPlayer.getPlaybackError() != null && mPlayer instanceof ExoPlayer) {
                    LogHelper.breadcrumb(PlaybackListener.this, "Player trying to recover from an error: " + mPlayer.getPlaybackError());
                    ((ExoPlayer) mPlayer).retry();
                }
                if (mIsStreamingFromNetwork) {
                    mWifiLock.acquire();
                }
                // Clearing the completion flag makes later saves use the real position again. The
                // timer and listen-segment tracking start only when an episode is set up.
                if (mCurrentEpisodeId != null) {
                    mIsTrackCompleted = false;
                    ensureProgressTimerSubscription();
                    ListenSegment.startListenSegmentTimer();
                }

                LogHelper.breadcrumb(PlaybackListener.this, "AudioService: startForegroundService (play)");
                mServiceForegroundManager.startForegroundService(mServiceContext.getApplicationContext(), mServiceIntent);
                mNotificationManager.startNotification(true);
                mNoisyReceiver.register();
                updateCurrentPlaybackStream();
            }
        }

        @Override
        public void onFastForward(Player player) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                super.onFastForward(player);
                LogHelper.breadcrumb(PlaybackListener.this, "Received native fast-forward command, ep " + mCurrentEpisodeId);

                // The stats event records the increment in milliseconds, not the distance actually
                // moved.
                Map<String, Object> props = new HashMap<>();
                props.put("Amount", this.fastForwardIncrementMs);
                props.put("Source", "Native controls");

                PlaybackStats.getInstance().trackEvent("Skip Forward", props);
            }
        }

        @Override
        public void onRewind(Player player) {
            synchronized (PlaybackListener.this) {
                if (mDestroyed) {
                    return;
                }
                super.onRewind(player);
                LogHelper.breadcrumb(PlaybackListener.this, "Received native rewind command, ep " + mCurrentEpisodeId);

                Map<String, Object> props = new HashMap<>();
                props.put("Amount", this.rewindIncrementMs);
                props.put("Source", "Native controls");

                PlaybackStats.getInstance().trackEvent("Skip Backward", props);
            }
        }

        @Override
        public void onSeekTo(Player player, long positionMs) {
            // Takes no lock and does not check mDestroyed. The saved progress follows
            // mIsTrackCompleted, so it is full-duration progress while that flag is still set.
            super.onSeekTo(player, positionMs);
            saveProgressForLaterPickup(mPlayer);
            updateCurrentPlaybackStream();
        }
    }
}
