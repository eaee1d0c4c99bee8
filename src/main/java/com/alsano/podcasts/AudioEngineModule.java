/*
 * Bridges JavaScript to a background audio service by connecting a MediaBrowserCompat to
 * AudioService, attaching a MediaControllerCompat to the current activity, and relaying playback
 * state, metadata and progress back as "AlsanoAudioEngineEvent" events. The constructor replaces
 * any earlier instance and calls init, which posts doInit to a handler thread; the browser's
 * onConnected then builds the controller, registers the callback and subscribes to progress.
 * JavaScript commands look up the controller from the current activity each time and do nothing
 * when there is none. Two RxJava subscriptions, each throttled to one item per second, feed
 * events: one to the shared playback stream and one to the progress of a single episode. Activity
 * pause and resume, suspend and destroy tear these down and restore them, while mEpisodeIsLoading
 * and mEpisodeHasEnded, shared with the callbacks, decide which events go out.
 */
package com.alsano.podcasts;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.alsano.podcasts.audioplayer.AudioService;
import com.alsano.podcasts.audioplayer.PlaybackStats;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.Progress;
import com.alsano.podcasts.audioplayer.model.ProgressObservables;
import com.alsano.podcasts.audioplayer.utils.CustomActions;
import com.alsano.podcasts.audioplayer.utils.CustomCommands;
import com.alsano.podcasts.audioplayer.utils.MetadataExtraFields;
import com.alsano.podcasts.audioplayer.utils.PlaybackStateExtras;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.sentry.core.Sentry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.list.SetUniqueList;

/**
 * Also listens for memory callbacks, registered in doInit and removed in doDestroy, and exposes a
 * per-instance id for log tagging.
 */
@ReactModule(name = AudioEngineModule.MODULE_NAME)
public class AudioEngineModule extends ReactContextBaseJavaModule implements ComponentCallbacks2, LogHelper.IdentifiedInstance {
    /**
     * Returned by getName, so JavaScript reaches the module under this name.
     */
    public static final String MODULE_NAME = "AudioEngine";
    private static final String TAG = LogHelper.makeLogTag(AudioEngineModule.class);
    /**
     * Taken from LogHelper's counter once per module, so log lines from a replaced instance can be
     * told apart from the current one.
     */
    private final transient long instanceId = LogHelper.getNextInstanceId();
    private static final Object SINGLETON_LOCK = new Object();
    /**
     * Written only under SINGLETON_LOCK by the constructor; it holds the most recently constructed
     * module.
     */
    private static AudioEngineModule INSTANCE;
    private final NativePlaybackStream mPlaybackStream = NativePlaybackStream.getInstance();
    private final EpisodeProvider mEpisodeProvider = EpisodeProvider.getInstance();
    /**
     * Set by doInit and cleared by doDestroy, both run on the background thread; it makes a
     * repeated init or destroy a no-op.
     */
    private boolean mInitialized = false;
    /**
     * Runs init, destroy and delayed session connects. init replaces it with a fresh thread when
     * the old one has finished and cannot be started again.
     */
    private HandlerThread mHandlerThread = new HandlerThread("alsano_audio_engine_thread");
    private Handler mBackgroundHandler;
    /**
     * Bound to the main looper and used only to debounce seeks; suspend clears it.
     */
    private Handler mSeekHandler;
    /**
     * True from the play request in startEpisodeFromMetadata until the first metadata with a
     * positive loaded value, or an error state, arrives.
     */
    private boolean mEpisodeIsLoading = false;
    /**
     * Mirrors whether the last playback state handled was STATE_STOPPED; while true,
     * ProgressConsumer drops progress events.
     */
    private boolean mEpisodeHasEnded = false;
    /**
     * Starts as an immutable empty list and is only ever replaced whole by updatePlaylistEpisodes,
     * never changed in place.
     */
    private List<String> mPlaylistEpisodeIds = Collections.emptyList();
    private MediaBrowserCompat mMediaBrowser;
    private Disposable mProgressUpdateSubscription;
    private Disposable mPlaybackStreamSubscription;
    /**
     * Set and cleared together with mProgressUpdateSubscription, so it is non-null whenever that
     * subscription is.
     */
    private String mProgressUpdateSubscriptionEpisodeId;
    /**
     * Both callbacks reach the module through weak references, and they are created once per
     * module so the same object can be registered and later unregistered.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCallback(this);
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserConnectionCallback(this);

    /**
     * Under the lock, the previous module's destroy is queued on its own background thread with
     * the thread to be stopped afterwards, while its browser disconnects at once; only then does
     * this module become INSTANCE and start init.
     */
    public AudioEngineModule(ReactApplicationContext reactContext) {
        super(reactContext);

        synchronized (SINGLETON_LOCK) {
            if (INSTANCE != null) {
                INSTANCE.destroy(true);
                INSTANCE.disconnectFromMediaBrowser();
            }

            INSTANCE = this;

            init();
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

    /**
     * Returns null until the first module is constructed.
     */
    public static AudioEngineModule getInstance() {
        synchronized (SINGLETON_LOCK) {
            return INSTANCE;
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exported to JavaScript so it can compare the numeric playbackState values in events
        // against named states.
        final Map<String, Object> constants = new HashMap<>();
        // STATE_STAGED is not a PlaybackStateCompat value. It marks an episode that is only staged
        // and matches the playbackState sent by the playback stream subscriber.
        constants.put("STATE_STAGED", PlaybackStateExtras.STATE_STAGED);
        constants.put("STATE_ERROR", PlaybackStateCompat.STATE_ERROR);
        constants.put("STATE_STOPPED", PlaybackStateCompat.STATE_STOPPED);
        constants.put("STATE_PLAYING", PlaybackStateCompat.STATE_PLAYING);
        constants.put("STATE_PAUSED", PlaybackStateCompat.STATE_PAUSED);
        constants.put("STATE_BUFFERING", PlaybackStateCompat.STATE_BUFFERING);
        constants.put("STATE_CONNECTING", PlaybackStateCompat.STATE_CONNECTING);
        return constants;
    }

    /**
     * Progress disposal is delayed inside unsubscribeFromProgressUpdates, so one last throttled
     * progress event can still arrive after this returns.
     */
    void onActivityPause(Activity activity) {
        // If we have no activity, we shouldn't be receiving updates
        unsubscribeFromProgressUpdates();

        unsubscribeFromPlaybackStream();
    }

    /**
     * Re-sends the controller's current state, since changes during the pause may not have been
     * relayed, then restores both subscriptions; a missing controller only skips the first two
     * steps.
     */
    void onActivityResume(Activity activity) {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
        if (mediaController == null) {
            LogHelper.warningBreadcrumb(this, "Media controller was null on activity resume");
        } else {
            PlaybackStateCompat playBackState = mediaController.getPlaybackState();
            if (playBackState != null) {
                checkIfStoppedAndSendStateChangeEvent(playBackState);
            }

            ensureProgressUpdateSubscription(mediaController);
        }

        ensurePlaybackStreamSubscription();
    }

    private void unsubscribeFromPlaybackStream() {
        if (mPlaybackStreamSubscription != null) {
            mPlaybackStreamSubscription.dispose();
            mPlaybackStreamSubscription = null;
        }
    }

    /**
     * Does nothing when a subscription already exists. throttleLatest lets at most one item
     * through per second and keeps the newest one from each window; only infos flagged as staged
     * are turned into events here, and all other infos are dropped by this subscriber.
     */
    private void ensurePlaybackStreamSubscription() {
        if (mPlaybackStreamSubscription == null) {
            mPlaybackStreamSubscription = mPlaybackStream
                    .getObservable()
                    .throttleLatest(1, TimeUnit.SECONDS)
                    .subscribe((info) -> {
                        // Ensures we relay a true "staged" message if that's all we have
                        if (info.isOnlyStaged()) {
                            WritableMap map = Arguments.createMap();
                            map.putDouble("playbackState", PlaybackStateExtras.STATE_STAGED);
                            map.putDouble("playbackPosition", info.getPlaybackPosition());

                            // Speed zero and empty error fields fill the same keys that
                            // populateMapFromPlaybackState writes, so JavaScript gets one event
                            // shape for staged and real states.
                            map.putDouble("playbackSpeed", 0.0f);
                            map.putInt("errorCode", 0);
                            map.putString("errorMessage", "");

                            sendEvent("playbackStateChanged", map);
                        }
                    });
        }
    }

    /**
     * A null controller or a controller with no metadata yet leaves the current subscription as it
     * is.
     */
    void ensureProgressUpdateSubscription(MediaControllerCompat controller) {
        if (controller == null) {
            LogHelper.d(this, "MediaController is null. Not subscribing to progress.");
            return;
        }

        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata == null) {
            LogHelper.d(this, "Metadata is null. Not subscribing to progress.");
            return;
        }

        ensureProgressUpdateSubscriptionForMetadata(metadata);
    }

    /**
     * The episode id is the metadata's media id; a null id subscribes to nothing.
     */
    void ensureProgressUpdateSubscriptionForMetadata(MediaMetadataCompat metadata) {
        String episodeId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        ensureProgressUpdateSubscriptionForEpisode(episodeId);
    }

    /**
     * Keeps at most one progress subscription, for one episode. Example: subscribed to "42" and
     * called with "57", it unsubscribes and subscribes to "57"; called with "42" or null, it keeps
     * the current one; with no subscription, it subscribes to any non-null id.
     */
    private void ensureProgressUpdateSubscriptionForEpisode(String episodeId) {
        boolean shouldSubscribe = false;
        if (mProgressUpdateSubscription != null) {
            if (episodeId != null && !mProgressUpdateSubscriptionEpisodeId.equals(episodeId)) {
                LogHelper.d(this, "Subscribed to ", mProgressUpdateSubscriptionEpisodeId);
                LogHelper.d(this, "We want to subscribe to ", episodeId);
                LogHelper.d(this, "Unsubscribing first.");

                unsubscribeFromProgressUpdates();
                shouldSubscribe = true;
            }
        } else {
            shouldSubscribe = true;
        }

        // Checking the field again guards the case where no unsubscribe happened and
        // shouldSubscribe stayed false.
        if (mProgressUpdateSubscription == null && episodeId != null && shouldSubscribe) {
            LogHelper.d(this, "Subscribing to progress for episode ", episodeId);
            mProgressUpdateSubscriptionEpisodeId = episodeId;
            mProgressUpdateSubscription = ProgressObservables
                    .getObservableForEpisode(episodeId)
                    .throttleLatest(1, TimeUnit.SECONDS)
                    .subscribe(new ProgressConsumer(this));
        }
    }

    /**
     * The fields are cleared at once, so a new subscription can start right away while the old one
     * lives for up to another 1001 ms. Events from both can reach JavaScript in that window.
     */
    void unsubscribeFromProgressUpdates() {
        Disposable lastSubscription = mProgressUpdateSubscription;
        if (lastSubscription != null) {
            // We need to delay unsubscribing because the Observable is
            // throttling, "latest" update. So we have a 1 second duration,
            // and we expect to wait up to 1 second for the event to fire before
            // disposing of the subscription.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastSubscription.dispose();
                }
            }, 1001);
            mProgressUpdateSubscription = null;
            mProgressUpdateSubscriptionEpisodeId = null;
        }
    }

    /**
     * Synchronized so that two init calls cannot both start or replace the thread. A HandlerThread
     * that has finished cannot be started again, so the catch builds a new one; BackgroundHandler
     * is only rebuilt when the thread was started here, otherwise the existing handler is reused.
     */
    synchronized public void init() {
        LogHelper.breadcrumb(this, "Initializing AudioEngineModule");

        if (!mHandlerThread.isAlive()) {
            try {
                mHandlerThread.start();
            } catch (IllegalThreadStateException illegalThreadStateException) {
                mHandlerThread = new HandlerThread("alsano_audio_engine_thread");
                mHandlerThread.start();
            }
            mBackgroundHandler = new BackgroundHandler(mHandlerThread.getLooper());
        }
        // doInit runs on the background thread; the seek handler below is rebuilt on every call.
        mBackgroundHandler.post(new AsyncInit(this));

        mSeekHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A no-op when already initialized. Connecting is asynchronous: the result arrives in
     * mConnectionCallback, which then attaches the controller.
     */
    private void doInit() {
        if (mInitialized) {
            return;
        }

        ReactApplicationContext context = this.getReactApplicationContext();

        mMediaBrowser = new MediaBrowserCompat(
                context,
                new ComponentName(context, AudioService.class),
                mConnectionCallback,
                null);


        // Registered before connecting and undone in doDestroy, so memory callbacks are only
        // received while the module is initialized.
        context.registerComponentCallbacks(this);
        mMediaBrowser.connect();

        LogHelper.d(this, "Connected to media browser");

        ensurePlaybackStreamSubscription();

        mInitialized = true;
    }

    /**
     * Drops both subscriptions and every queued task on both handlers, including pending seeks,
     * delayed session connects and a queued init. It neither disconnects the browser nor clears
     * mInitialized.
     */
    public void suspend() {
        LogHelper.breadcrumb(this, "Suspending AudioEngineModule");

        unsubscribeFromProgressUpdates();

        unsubscribeFromPlaybackStream();

        mBackgroundHandler.removeCallbacksAndMessages(null);
        mSeekHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // no-op
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the most severe trim level is logged; other levels are ignored.
        if (level == TRIM_MEMORY_COMPLETE) {
            LogHelper.warningBreadcrumb(this, "Control resources are being removed due to system's low memory. Level: " + level);
        }
    }

    @Override
    public void onLowMemory() {
        LogHelper.warningBreadcrumb(this, "Control resources are being removed due to system's low memory. Level: MEMORY_COMPLETE");
    }

    /**
     * suspend empties the background queue first, so the posted AsyncDestroy is the next task that
     * thread runs.
     */
    public void destroy(boolean killHandlerThread) {
        suspend();
        LogHelper.breadcrumb(this, "Destroying AudioEngineModule");
        mBackgroundHandler.post(new AsyncDestroy(this, killHandlerThread));
    }

    /**
     * Skipped when not initialized. The controller callback is only unregistered while an activity
     * is attached, since the controller is looked up from that activity.
     */
    public void doDestroy(boolean killHandlerThread) {
        if (!mInitialized) {
            return;
        }

        if (this.getCurrentActivity() != null) {
            MediaControllerCompat mediaController = getMediaController();
            if (mediaController != null) {
                mediaController.unregisterCallback(mMediaControllerCallback);
            }
        }

        // doInit registers these again on the next init.
        getReactApplicationContext().unregisterComponentCallbacks(this);
        mInitialized = false;

        if (killHandlerThread) {
            // quitSafely lets messages that are already due finish and then ends the thread; a
            // later init finds it dead and builds a new one.
            mHandlerThread.quitSafely();
        }
    }

    /**
     * mMediaBrowser is kept after disconnecting; doInit builds a new browser the next time it
     * runs.
     */
    void disconnectFromMediaBrowser() {
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            LogHelper.d(this, "Disconnected from media browser");
        }
    }

    /**
     * Debounces seeks: each call cancels the pending one and waits 300 ms. Example: calls at 0,
     * 100 and 250 ms leave only the last seek, which runs at 550 ms. The location is in seconds.
     */
    @ReactMethod
    public void seekTo(double location) {
        mSeekHandler.removeCallbacksAndMessages(null);
        mSeekHandler.postDelayed(new AsyncSeek(this, location), 300);
    }

    /**
     * Registers and persists the episode, stores its start position truncated to whole units, and
     * pushes a staged-only info into the playback stream without touching the controller. The
     * progress subscription follows the staged episode so JavaScript sees its progress before
     * playback starts.
     */
    @ReactMethod
    public void stageEpisode(ReadableMap episode, ReadableMap show, double position) {
        MediaMetadataCompat metadata = mEpisodeProvider.addEpisode(episode, show);
        mEpisodeProvider.persistAll(getReactApplicationContext());

        String episodeId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        mEpisodeProvider.updateEpisodeStartPosition(episodeId, (long) position);

        LogHelper.breadcrumb(this, "Staging episode " + episodeId);

        mPlaybackStream.threadSafeAccept(
                new NativePlaybackStream.PlaybackInfo.Builder(
                        mEpisodeProvider.getEpisode(episodeId)
                ).isOnlyStaged(true).build()
        );

        ensureProgressUpdateSubscriptionForEpisode(episodeId);
    }

    @ReactMethod
    public void startEpisode(ReadableMap episode, ReadableMap show, double position, double speed, ReadableArray playlist, ReadableMap showsById) {
        // The playlist is replaced first so that the start bundle built in
        // startEpisodeFromMetadata carries the new ids.
        updatePlaylistEpisodes(playlist, showsById);

        startEpisode(episode, show, position, speed);
    }

    /**
     * Each entry's numeric "show" field is cast to long and turned into a string key for
     * showsById; every entry is also registered with the provider, though it is not persisted
     * here. SetUniqueList drops repeated ids and keeps the first position, for example [5, 7, 5]
     * gives [5, 7].
     */
    private void updatePlaylistEpisodes(ReadableArray playlist, ReadableMap showsById) {
        List<String> updatedPlaylist = SetUniqueList.setUniqueList(
                new ArrayList<>()
        );

        for (int i = 0; i < playlist.size(); i++) {
            ReadableMap map = playlist.getMap(i);

            String showId = Long.toString((long) map.getDouble("show"));
            if (showId != null) {
                ReadableMap show = showsById.getMap(showId);

                MediaMetadataCompat metadata = mEpisodeProvider.addEpisode(map, show);
                String episodeId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

                updatedPlaylist.add(episodeId);
            }
        }

        mPlaylistEpisodeIds = updatedPlaylist;
    }

    /**
     * A null episode or show is reported to Sentry and nothing is started; otherwise the episode
     * is registered, the provider persisted, and playback requested.
     */
    private void startEpisode(ReadableMap episode, ReadableMap show, double position, double speed) {
        if (episode == null) {
            Sentry.captureException(new RuntimeException("Tried to start an episode with a null episode arg"));
            return;
        }

        if (show == null) {
            Sentry.captureException(new RuntimeException("Tried to start an episode with a null show arg"));
            return;
        }

        MediaMetadataCompat metadata = mEpisodeProvider.addEpisode(episode, show);

        mEpisodeProvider.persistAll(getReactApplicationContext());

        startEpisodeFromMetadata(metadata, position, speed);
    }

    /**
     * Sets the playback stats context even when no controller exists. With a controller, it
     * follows progress for the episode, asks the service to play it with start speed, start
     * position truncated to long, and the current playlist, then sends the speed as a custom
     * action.
     */
    private void startEpisodeFromMetadata(MediaMetadataCompat metadata, double position, double speed) {
        String episodeId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        PlaybackStats.getInstance().setContext(
                metadata.getLong(MetadataExtraFields.ALSANO_METADATA_KEY_EPISODE_ID),
                metadata.getLong(MetadataExtraFields.ALSANO_METADATA_KEY_SHOW_ID)
        );

        MediaControllerCompat mediaController = getMediaController();
        LogHelper.breadcrumb(this, "Starting episode " + episodeId);

        // It's pretty much always weird if the mediaController doesn't exist
        // So we trigger a warning in the else block
        if (mediaController != null) {
            ensureProgressUpdateSubscriptionForMetadata(metadata);

            Bundle bundle = new Bundle();
            bundle.putDouble("startSpeed", speed);
            bundle.putLong("startFromLocation", (long) position);
            bundle.putStringArrayList("playlistEpisodeIds", new ArrayList<>(mPlaylistEpisodeIds));

            mediaController
                    .getTransportControls()
                    // Pass it the episode id
                    .playFromMediaId(episodeId, bundle);

            setSpeed(speed);

            // Set after the play request; MediaControllerCallback clears it on the first loaded
            // metadata or on an error state.
            mEpisodeIsLoading = true;
        } else {
            LogHelper.warningBreadcrumb(this, "Failed to start episode due to missing controller instance, episode " + episodeId);
        }
    }

    /**
     * The provider is keyed by the string form of the numeric id. Only the controller's queue
     * changes; mPlaylistEpisodeIds is left as it is.
     */
    @ReactMethod
    public void removePlaylistEpisodeId(int episodeId) {
        MediaMetadataCompat metadata = mEpisodeProvider.getEpisode(Integer.toString(episodeId));
        MediaControllerCompat mediaController = getMediaController();

        if (mediaController != null && metadata != null) {
            mediaController.removeQueueItem(metadata.getDescription());
        }
    }

    /**
     * Without a controller nothing changes, not even the local playlist; otherwise the service
     * receives the new ids through a custom command.
     */
    @ReactMethod
    public void setPlaylistEpisodes(ReadableArray playlist, ReadableMap showsById) {
        MediaControllerCompat mediaController = getMediaController();

        if (mediaController != null) {
            updatePlaylistEpisodes(playlist, showsById);

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("playlistEpisodeIds", new ArrayList<>(mPlaylistEpisodeIds));
            mediaController.sendCommand(CustomCommands.CUSTOM_COMMAND_SET_PLAYLIST, bundle, null);
        }
    }


    /**
     * With no active metadata but a latest stream value, the staged episode is started from its
     * stored position and speed; if the provider no longer has it, nothing happens. In all other
     * cases, including when both are null, the transport's play is called.
     */
    @ReactMethod
    public void play() {
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            MediaMetadataCompat metadata = mediaController.getMetadata();
            NativePlaybackStream.PlaybackInfo latestValue = mPlaybackStream.getLatestValue();

            // If we don't have an active metadata, but there is a latest playback value,
            // we assume we're trying to start a newly-staged episode.
            if (metadata == null && latestValue != null) {
                // So we have to kick it off from scratch.
                metadata = mEpisodeProvider.getEpisode(latestValue.getEpisodeId());
                if (metadata != null) {
                    startEpisodeFromMetadata(metadata, latestValue.getPlaybackPosition(), latestValue.getSpeed());
                }
            } else {
                // Otherwise, we're playing what's active, and we can safely resume
                mediaController.getTransportControls().play();
            }
        }
    }

    @ReactMethod
    public void pause() {
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
        }
    }

    /**
     * Stops playback when a controller exists, then clears the stored progress rows in every case.
     */
    @ReactMethod
    public void kill() {
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            mediaController.getTransportControls().stop();
        }

        AppDatabase.getInstance().progressDao().clear();
    }

    /**
     * Returns the controller that connectToSession attached to the current activity; it is null
     * when there is no activity or no controller has been attached yet.
     */
    private MediaControllerCompat getMediaController() {
        if (this.getCurrentActivity() == null) {
            return null;
        }

        return MediaControllerCompat.getMediaController(this.getCurrentActivity());
    }

    /**
     * The speed is sent as a float in a custom action, so it reaches the service only when a
     * controller exists.
     */
    @ReactMethod
    public void setSpeed(double speed) {
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            Bundle bundle = new Bundle();
            bundle.putFloat("speed", (float) speed);
            mediaController.getTransportControls().sendCustomAction(CustomActions.CUSTOM_ACTION_SET_SPEED, bundle);
        }
    }

    /**
     * Resolves null when there is no activity, no controller, no state or no metadata; otherwise
     * it resolves one map that merges state and metadata fields.
     */
    @ReactMethod
    public void getPlaybackState(final Promise promise) {
        if (this.getCurrentActivity() == null) {
            LogHelper.warningBreadcrumb(this, "Tried to get playback state when no activity was available");
            promise.resolve(null);
            return;
        }

        MediaControllerCompat mediaController = getMediaController();
        WritableMap map = Arguments.createMap();

        if (mediaController == null) {
            LogHelper.warningBreadcrumb(this, "Tried to get playback state when no media controller was available");
            promise.resolve(null);
            return;
        }

        PlaybackStateCompat playbackState = mediaController.getPlaybackState();
        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (playbackState == null || metadata == null) {
            promise.resolve(null);
            return;
        }

        populateMapFromPlaybackState(map, playbackState);
        populateMapFromMetadata(map, metadata);

        promise.resolve(map);
    }

    /**
     * Converts every stored progress row into a map under "results"; any exception rejects the
     * promise instead.
     */
    @ReactMethod
    public void getHistoryPendingPickup(final Promise promise) {
        try {
            WritableMap map = Arguments.createMap();

            WritableArray array = Arguments.createArray();
            List<Progress> allProgress = AppDatabase.getInstance().progressDao().getAll();
            for (Progress progress : allProgress) {
                array.pushMap(progress.toWritableMap());
            }

            map.putArray("results", array);

            promise.resolve(map);
        } catch (Exception failure) {
            failure.printStackTrace();
            promise.reject(failure);
        }
    }

    /**
     * Resolves null once the rows are cleared, or rejects with the exception.
     */
    @ReactMethod
    public void clearHistoryPendingPickup(final Promise promise) {
        try {
            AppDatabase.getInstance().progressDao().clear();
            promise.resolve(null);
        } catch (Exception failure) {
            failure.printStackTrace();
            promise.reject(failure);
        }
    }

    /**
     * The episode id travels in the bundle, so which episode is skipped is up to the service.
     */
    @ReactMethod
    public void skipToEnd(int episodeId) {
        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("episodeId", episodeId);
            mediaController.getTransportControls().sendCustomAction(
                    CustomActions.CUSTOM_ACTION_SKIP_TO_END,
                    bundle
            );
        }
    }

    /**
     * Double.valueOf parses the media id, so the id must be numeric or a NumberFormatException is
     * thrown. Duration is only sent when the loaded value is positive and is floored to whole
     * seconds, for example 125999 ms gives 125.
     */
    private void populateMapFromMetadata(WritableMap map, MediaMetadataCompat metadata) {
        String episodeId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        long loaded = metadata.getLong(MetadataExtraFields.ALSANO_METADATA_KEY_ITEM_LOADED);
        boolean isLoaded = loaded > 0;
        long duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

        if (episodeId != null) {
            // Unbox
            map.putDouble("episodeId", Double.valueOf(episodeId));
            map.putBoolean("isLoaded", isLoaded);
        }

        if (isLoaded) {
            double floorSecs = Math.floor(duration / 1000.0);
            map.putDouble("duration", floorSecs);
        }
    }

    private void populateMapFromPlaybackState(WritableMap map, PlaybackStateCompat playbackState) {
        // The position is truncated from milliseconds to whole seconds, for example 125999 ms
        // gives 125.0.
        map.putDouble("playbackPosition", (long) (playbackState.getPosition() / 1000.0));

        map.putDouble("playbackSpeed", playbackState.getPlaybackSpeed());
        map.putInt("errorCode", playbackState.getErrorCode());

        CharSequence errorMessage = playbackState.getErrorMessage();
        // A missing error message becomes an empty string so the key is always present.
        map.putString("errorMessage", errorMessage == null ? "" : errorMessage.toString());

        map.putDouble("playbackState", playbackState.getState());
    }

    /**
     * The ended flag is updated before the NONE check, so a NONE state also resets it to false.
     * Metadata fields are merged in when a controller and metadata exist; otherwise the event
     * carries state fields only.
     */
    private void checkIfStoppedAndSendStateChangeEvent(PlaybackStateCompat state) {
        mEpisodeHasEnded = state.getState() == PlaybackStateCompat.STATE_STOPPED;
        if (state.getState() == PlaybackStateCompat.STATE_NONE) {
            // A "NONE" state doesn't really mean anything, so we don't transmit it
            return;
        }

        WritableMap map = Arguments.createMap();
        populateMapFromPlaybackState(map, state);

        MediaControllerCompat mediaController = getMediaController();
        if (mediaController != null) {
            MediaMetadataCompat metadata = mediaController.getMetadata();
            if (metadata != null) {
                populateMapFromMetadata(map, metadata);
            } else {
                LogHelper.warningBreadcrumb(this, "Metadata not found when sending state change event");
            }
        }

        sendEvent("playbackStateChanged", map);
    }

    /**
     * With no activity yet, the attempt is retried on the background thread every 500 ms until one
     * appears. Attaching the controller to the activity is what lets getMediaController find it
     * later; the current state and a progress subscription follow at once.
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        final Activity activity = this.getCurrentActivity();

        if (activity == null) {
            mBackgroundHandler.postDelayed(
                    new AsyncConnectToSession(this, token),
                    500
            );
        } else {
            MediaControllerCompat mediaController = new MediaControllerCompat(activity, token);
            MediaControllerCompat.setMediaController(activity, mediaController);

            mediaController.registerCallback(mMediaControllerCallback);

            PlaybackStateCompat playBackState = mediaController.getPlaybackState();
            if (playBackState != null) {
                checkIfStoppedAndSendStateChangeEvent(playBackState);
            }

            ensureProgressUpdateSubscription(mediaController);
        }

    }

    /**
     * Every event goes out under one JavaScript name with its own name and params inside; a
     * RuntimeException from the emit is logged and not rethrown.
     */
    private void sendEvent(String name, WritableMap params) {
        LogHelper.i(this, "Sending event:", name);
        WritableMap event = Arguments.createMap();
        event.putString("name", name);
        event.putMap("params", params);

        try {
            this.getReactApplicationContext()
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit("AlsanoAudioEngineEvent", event);
        } catch (RuntimeException exception) {
            LogHelper.w(this, exception);
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Posted by init so doInit runs on the background thread.
     */
    private static class AsyncInit extends AsyncInvocation {
        AsyncInit(AudioEngineModule module) {
            super(module);
        }

        @Override
        void runMethod(AudioEngineModule module) {
            module.doInit();
        }
    }

    /**
     * Posted by seekTo on the main-thread handler; it gives up quietly when no activity or
     * controller exists.
     */
    private static class AsyncSeek extends AsyncInvocation {

        final double mLocation;

        AsyncSeek(AudioEngineModule module, double location) {
            super(module);
            this.mLocation = location;
        }

        @Override
        void runMethod(AudioEngineModule module) {
            if (module.getCurrentActivity() == null) {
                return;
            }

            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(module.getCurrentActivity());
            if (mediaController != null) {
                // Seconds are converted to milliseconds and truncated, for example 12.5 gives
                // 12500.
                mediaController.getTransportControls().seekTo((long) (mLocation * 1000));
            }
        }
    }

    /**
     * Carries the flag from destroy so doDestroy knows whether to end the handler thread.
     */
    private static class AsyncDestroy extends AsyncInvocation {

        private final boolean killHandlerThread;

        public AsyncDestroy(AudioEngineModule module, boolean killHandlerThread) {
            super(module);
            this.killHandlerThread = killHandlerThread;
        }

        @Override
        void runMethod(AudioEngineModule module) {
            module.doDestroy(killHandlerThread);
        }
    }

    /**
     * Holds the module weakly, so a collected module makes each item a no-op.
     */
    private static class ProgressConsumer implements Consumer<Progress> {
        private final WeakReference<AudioEngineModule> ref;

        public ProgressConsumer(AudioEngineModule module) {
            ref = new WeakReference<>(module);
        }

        @Override
        public void accept(Progress progress) throws Exception {
            AudioEngineModule module = ref.get();
            if (module == null) {
                return;
            }

            // Progress stops reaching JavaScript while the last state handled was STOPPED.
            if (!module.mEpisodeHasEnded) {
                module.sendEvent("playbackProgress", progress.toWritableMap());
            }
        }
    }

    /**
     * Retries connectToSession, which may post another instance of itself while no activity
     * exists; a RemoteException is only logged.
     */
    private static class AsyncConnectToSession extends AsyncInvocation {

        private final MediaSessionCompat.Token mToken;

        AsyncConnectToSession(AudioEngineModule module, MediaSessionCompat.Token token) {
            super(module);
            mToken = token;
        }

        @Override
        void runMethod(AudioEngineModule module) {
            try {
                module.connectToSession(mToken);
            } catch (RemoteException exception) {
                LogHelper.e(module, exception, "could not connect media controller");
            }
        }

    }

    /**
     * Queued tasks hold the module weakly and skip their work if it has been collected.
     */
    private abstract static class AsyncInvocation implements Runnable {
        private WeakReference<AudioEngineModule> ref;

        AsyncInvocation(AudioEngineModule module) {
            ref = new WeakReference<>(module);
        }

        abstract void runMethod(AudioEngineModule module);

        @Override
        public void run() {
            AudioEngineModule module = ref.get();
            if (module != null) {
                runMethod(module);
            }
        }
    }

    /**
     * Log calls go through the enclosing instance, while event work goes through the weakly held
     * module.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        private final WeakReference<AudioEngineModule> ref;

        public MediaControllerCallback(AudioEngineModule module) {
            ref = new WeakReference<>(module);
        }

        /**
         * Metadata changes also move the progress subscription to the new media id.
         */
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            AudioEngineModule module = ref.get();
            if (module == null) {
                return;
            }

            if (metadata != null) {
                LogHelper.d(AudioEngineModule.this, "Playback metadata changed: ", metadata.toString());

                WritableMap map = Arguments.createMap();
                module.populateMapFromMetadata(map, metadata);

                // playbackMediaLoaded is sent once per started episode: the first metadata with a
                // positive Loaded value after startEpisodeFromMetadata. Other metadata changes go
                // out as playbackStateChanged merged with the current state, once there is one.
                if (module.mEpisodeIsLoading && metadata.getLong(MetadataExtraFields.ALSANO_METADATA_KEY_ITEM_LOADED) > 0) {
                    module.sendEvent("playbackMediaLoaded", map);
                    module.mEpisodeIsLoading = false;
                } else {
                    MediaControllerCompat mediaController = module.getMediaController();
                    if (mediaController != null && mediaController.getPlaybackState() != null) {
                        module.populateMapFromPlaybackState(map, mediaController.getPlaybackState());
                        module.sendEvent("playbackStateChanged", map);
                    }
                }

                module.ensureProgressUpdateSubscriptionForMetadata(metadata);
            }
        }

        /**
         * The state is relayed first; an error while loading clears the flag, so no
         * playbackMediaLoaded follows for that start.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            AudioEngineModule module = ref.get();
            if (module == null) {
                return;
            }

            LogHelper.d(AudioEngineModule.this, "Playback state changed: ", state.toString());
            module.checkIfStoppedAndSendStateChangeEvent(state);

            if (module.mEpisodeIsLoading && state.getState() == PlaybackStateCompat.STATE_ERROR) {
                // If we failed to load the media, no longer wait
                module.mEpisodeIsLoading = false;
            }
        }

        @Override
        public void onSessionEvent(String event, Bundle extras) {
        }
    }

    /**
     * On connection, the session token from the browser is handed to connectToSession; a failed
     * connection is only logged.
     */
    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        private final WeakReference<AudioEngineModule> ref;

        public MediaBrowserConnectionCallback(AudioEngineModule module) {
            ref = new WeakReference<>(module);
        }

        @Override
        public void onConnected() {
            AudioEngineModule module = ref.get();
            if (module == null) {
                return;
            }

            LogHelper.d(AudioEngineModule.this, "onConnected");
            try {
                module.connectToSession(module.mMediaBrowser.getSessionToken());
                LogHelper.breadcrumb(AudioEngineModule.this, "Connected to media session");
            } catch (RemoteException exception) {
                LogHelper.e(AudioEngineModule.this, exception, "Could not connect media controller");
            }
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            LogHelper.warningBreadcrumb(AudioEngineModule.this, "Media browser connection failed");
        }
    }

    /**
     * A plain Handler bound to the given looper, used for the background thread's queue.
     */
    private static class BackgroundHandler extends Handler {

        public BackgroundHandler(Looper looper) {
            super(looper);
        }
    }
}
