/*
 * A React Native view that shows one icon-font glyph and skips backward or forward in the current
 * episode when tapped. Each tap records an analytics event with the amount and the episode and
 * show IDs. It then either moves the position in the shared playback stream, when the episode is
 * only staged, or sends a rewind or fast-forward media-button intent to the player service.
 */
package com.alsano.podcasts.audioplayer.views;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.MapBuilder;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.PlaybackStats;
import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.utils.MediaButtonUtils;
import com.alsano.podcasts.audioplayer.utils.MetadataExtraFields;
import com.alsano.podcasts.audioplayer.utils.SkipInterval;

public class SkipButton extends FrameLayout {
    public enum Direction {
        FORWARD,
        BACKWARD,
    }

    private static final String TAG = LogHelper.makeLogTag(SkipButton.class);
    /**
     * Any direction other than forward behaves as backward, which matches how SkipButtonManager
     * parses the prop.
     */
    private Direction direction = Direction.BACKWARD;
    private AppCompatTextView textView;

    public SkipButton(ReactContext context) {
        super(context);

        textView = new AppCompatTextView(context);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/icomoon.ttf");
        textView.setTypeface(font);
        textView.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        addView(textView);

        textView.setOnTouchListener(new OpacityTouchListener());
        textView.setOnClickListener(view -> {
            handleClick();
        });
    }

    private void handleClick() {
        // Views built by SkipButtonManager get a ReactContext in the constructor, so this cast
        // holds for them.
        ReactContext context = (ReactContext) getContext();
        NativePlaybackStream playbackStream = NativePlaybackStream.getInstance();
        // Requires the stream to hold a value whose episode EpisodeProvider can return, since both
        // are dereferenced without checks.
        PlaybackInfo playbackInfo = playbackStream.getLatestValue();

        String type = "Skip Backward";
        // The amount is added to or subtracted from the stream position below, so it must use the
        // same unit as that position.
        long amount = SkipInterval.BACKWARD_SECONDS;
        if(direction == Direction.FORWARD) {
            type = "Skip Forward";
            amount = SkipInterval.FORWARD_SECONDS;
        }

        EpisodeProvider episodeProvider = EpisodeProvider.getInstance();
        PlaybackStats.getInstance().trackEvent(type, MapBuilder.builder()
                .put("Amount", Long.toString(amount))
                .put("Episode ID", playbackInfo.getEpisodeId())
                .put("Show ID",
                        episodeProvider.getEpisode(playbackInfo.getEpisodeId()).getLong(MetadataExtraFields.ALSANO_METADATA_KEY_SHOW_ID))
                .put("Source", "App controls")
                .build());

        // A staged-only episode is not loaded in the player, so skipping only moves the position
        // it will start from.
        if(playbackInfo.isOnlyStaged()) {
            long seekPosition = playbackInfo.getPlaybackPosition();
            if(direction == Direction.FORWARD) {
                // Clamped to the playable duration: a position of 100, a duration of 110 and an
                // amount of 30 give 110.
                seekPosition = Math.min(playbackInfo.getPlayableDuration(), seekPosition + amount);
            } else {
                // Clamped at zero: a position of 10 minus an amount of 15 gives 0.
                seekPosition = Math.max(0, seekPosition - amount);
            }

            playbackStream.threadSafeAccept(new PlaybackInfo.Builder(playbackInfo)
                    .playbackPosition(seekPosition)
                    .build());
        } else {
            Context appContext = context.getApplicationContext();

            try {
                // Only the action and the resurrection bundle are sent, so in this branch the
                // amount computed above is used only for the analytics event.
                if(direction == Direction.FORWARD) {
                    LogHelper.breadcrumb(TAG, "Received fast-forward command from app control");
                    PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(appContext,
                            PlaybackStateCompat.ACTION_FAST_FORWARD, playbackInfo.toServiceResurrectionBundle());
                    pendingIntent.send();
                } else {
                    LogHelper.breadcrumb(TAG, "Received rewind command from app control");
                    PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(appContext,
                            PlaybackStateCompat.ACTION_REWIND, playbackInfo.toServiceResurrectionBundle());
                    pendingIntent.send();
                }
            } catch (PendingIntent.CanceledException ex) {
                // A cancelled intent is only logged, and nothing is retried.
                LogHelper.warningBreadcrumb(TAG, "Could not send skip forward/back intent: "
                        + ex.getLocalizedMessage());
            }
        }
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextSize(float textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    public void setTextColor(int textColor) {
        textView.setTextColor(textColor);
    }
}
