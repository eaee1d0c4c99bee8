/*
 * A React Native view that shows one icon-font glyph, switching between play and pause as the
 * shared playback stream reports state, and sends the matching command when tapped. While attached
 * to a window it subscribes to the stream on the main thread and calls updateText, and detaching
 * disposes that subscription. A tap reads the stream's latest value. A staged-only episode fires a
 * startEpisode event to JS; otherwise a pause or play media-button PendingIntent goes to the
 * player service. The glyph setters redraw from the latest value at once, so glyphs set before the
 * first emission still appear.
 */
package com.alsano.podcasts.audioplayer.views;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.utils.MediaButtonUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class PlayPauseButton extends FrameLayout {
    private static final String TAG = LogHelper.makeLogTag(PlayPauseButton.class);
    private String playGlyph;
    private String pauseGlyph;
    private AppCompatTextView textView;
    private boolean touchHandlingEnabled = true;

    public PlayPauseButton(final ReactContext context) {
        super(context);

        textView = new AppCompatTextView(context);
        // The font is loaded from the app's assets on each construction, and the glyph props are
        // expected to be characters within it.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
        textView.setTypeface(font);
        textView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        addView(textView);

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            // Kept per listener instance, where null means not subscribed; the null checks make
            // repeated attach or detach calls harmless.
            private Disposable subscription;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (subscription == null) {
                    // The observeOn step is needed because updateText changes the TextView, which
                    // may only be touched on the UI thread.
                    subscription = NativePlaybackStream.getInstance().getObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(playbackInfo -> updateText(playbackInfo));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (subscription != null) {
                    subscription.dispose();
                    subscription = null;
                }
            }
        });

        // This listener only fades the glyph and returns false, so the click listener below still
        // fires.
        textView.setOnTouchListener(new OpacityTouchListener());
        textView.setOnClickListener(view -> {
            // When touch handling is disabled, a tap still dims the glyph but sends nothing.
            if (this.isTouchHandlingEnabled()) {
                PlaybackInfo playbackInfo = NativePlaybackStream.getInstance().getLatestValue();
                // A staged-only episode is not in the player yet, so JS is told to start it
                // instead of sending a media button. Before the stream has a value the play
                // glyph shows, and play is sent with no bundle, so the service resumes what it
                // saved.
                if (playbackInfo != null && playbackInfo.isOnlyStaged()) {
                    context.getJSModule(RCTEventEmitter.class).receiveEvent(
                            this.getId(),
                            "startEpisode",
                            Arguments.createMap()
                    );
                } else {
                    Context appContext = context.getApplicationContext();

                    try {
                        // Pause is sent only when the latest value reports playing; a null value
                        // falls through to play.
                        if (playbackInfo != null && playbackInfo.isPlaying()) {
                            LogHelper.breadcrumb(TAG, "Received pause command from app control");
                            PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(appContext,
                                    PlaybackStateCompat.ACTION_PAUSE, playbackInfo.toServiceResurrectionBundle());
                            pendingIntent.send();
                        } else {
                            LogHelper.breadcrumb(TAG, "Received play command from app control");
                            PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(appContext,
                                    PlaybackStateCompat.ACTION_PLAY, playbackInfo == null ? null : playbackInfo.toServiceResurrectionBundle());
                            pendingIntent.send();
                        }
                    } catch (PendingIntent.CanceledException ex) {
                        // A cancelled intent is only logged, and the glyph is not touched here
                        // because it follows the stream.
                        LogHelper.warningBreadcrumb(TAG, "Could not send play/pause intent: "
                                + ex.getLocalizedMessage());
                    }
                }
            }
        });
    }

    public void setPlayGlyph(String playGlyph) {
        this.playGlyph = playGlyph;
        updateText(NativePlaybackStream.getInstance().getLatestValue());
    }

    public void setPauseGlyph(String pauseGlyph) {
        this.pauseGlyph = pauseGlyph;
        updateText(NativePlaybackStream.getInstance().getLatestValue());
    }

    public void setTextColor(int textColor) {
        textView.setTextColor(textColor);
    }

    public void setTextSize(float textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public boolean isTouchHandlingEnabled() {
        return touchHandlingEnabled;
    }

    public void setTouchHandlingEnabled(boolean touchHandlingEnabled) {
        this.touchHandlingEnabled = touchHandlingEnabled;
    }

    /**
     * A null or non-playing value maps to the play glyph, so the play glyph shows before the
     * stream emits; if the matching glyph prop is unset, the text becomes null.
     */
    private void updateText(PlaybackInfo playbackInfo) {
        if (playbackInfo != null && playbackInfo.isPlaying()) {
            textView.setText(pauseGlyph);
        } else {
            textView.setText(playGlyph);
        }
    }
}
