/*
 * Provides a plain React container view, PlaybackPlayPauseTouchTarget, whose whole area acts as a
 * play/pause control over whatever children JS places inside it. The view watches touches both
 * before and after its children, and on finger-up it toggles playback itself. A staged-only
 * episode triggers a startEpisode event to JS; otherwise a pause or play media-button intent goes
 * to the service. Opacity feedback is optional and set by a prop.
 */
package com.alsano.podcasts.audioplayer.views;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.utils.MediaButtonUtils;

@ReactModule(name = PlayPauseTouchTargetManager.REACT_CLASS)
public class PlayPauseTouchTargetManager extends ReactViewManager {
    public static final String REACT_CLASS = "PlaybackPlayPauseTouchTarget";
    private static final String TAG = LogHelper.makeLogTag(PlayPauseTouchTargetManager.class);

    /**
     * Holds the context from the most recent createViewInstance call, and every touch target this
     * manager creates uses it for JS events and the application context.
     */
    private ThemedReactContext context;

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        this.context = context;
        return new TouchHandlingVG(context);
    }

    @ReactProp(name = "useOpacityFeedback")
    public void setUseOpacityFeedback(TouchHandlingVG view, boolean useFeedback) {
        view.setUseOpacityFeedback(useFeedback);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    private class TouchHandlingVG extends ReactViewGroup {
        private boolean useOpacityFeedback;

        public TouchHandlingVG(Context context) {
            super(context);
        }

        public void setUseOpacityFeedback(boolean useOpacityFeedback) {
            this.useOpacityFeedback = useOpacityFeedback;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // A fresh OpacityTouchListener per event is enough because it keeps no state and only
            // sets this view's alpha.
            if(useOpacityFeedback) {
                new OpacityTouchListener().onTouch(this, event);
            }
            switch (event.getAction()) {
                // Returning true on up steals the gesture from the child under the finger, which
                // gets a cancel instead of its up, so the tap acts only as play/pause.
                case MotionEvent.ACTION_UP:
                    handleTouchUp();
                    return true;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // This runs when no child took the gesture, so the group handles the touch sequence
            // itself and toggles on up here.
            if(useOpacityFeedback) {
                new OpacityTouchListener().onTouch(this, event);
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    handleTouchUp();
                    return true;
            }
            return super.onTouchEvent(event);
        }

        private void handleTouchUp() {
            // Requires the stream to hold a value already, since its methods are called without a
            // null check.
            PlaybackInfo playbackInfo = NativePlaybackStream.getInstance().getLatestValue();
            if (playbackInfo.isOnlyStaged()) {
                context.getJSModule(RCTEventEmitter.class).receiveEvent(
                        getId(),
                        "startEpisode",
                        Arguments.createMap()
                );
            } else {
                Context appContext = context.getApplicationContext();

                try {
                    // Pause is sent only while playing; any other state sends play with the same
                    // resurrection bundle.
                    if (playbackInfo.isPlaying()) {
                        LogHelper.breadcrumb(TAG, "Received pause command from app control");
                        PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(appContext,
                                PlaybackStateCompat.ACTION_PAUSE, playbackInfo.toServiceResurrectionBundle());
                        pendingIntent.send();
                    } else {
                        LogHelper.breadcrumb(TAG, "Received play command from app control");
                        PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(appContext,
                                PlaybackStateCompat.ACTION_PLAY, playbackInfo.toServiceResurrectionBundle());
                        pendingIntent.send();
                    }
                } catch (PendingIntent.CanceledException ex) {
                    LogHelper.warningBreadcrumb(TAG, "Could not send play/pause intent: "
                            + ex.getLocalizedMessage());
                }
            }
        }
    }
}
