/*
 * Shows the current playback position as a clock string, either elapsed or remaining. While the
 * view is attached to a window it subscribes to the shared NativePlaybackStream and passes each
 * status to updateText on the main thread. It disposes the subscription on detach.
 */
package com.alsano.podcasts.audioplayer.views;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimeLabel extends AppCompatTextView {

    private static final String TAG = LogHelper.makeLogTag(TimeLabel.class);

    public enum Show {
        ELAPSED,
        REMAINING
    }

    /**
     * The playback position to show: elapsed or remaining
     */
    private Show show = Show.ELAPSED;

    public TimeLabel(Context context) {
        super(context);

        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {

            // Held per listener. The null check stops a second subscription if attach fires twice,
            // and detach resets it so a later reattach subscribes again.
            private Disposable subscription;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (subscription == null) {
                    subscription = NativePlaybackStream.getInstance()
                            .getObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(status -> updateText(status));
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
    }

    /**
     * The shown text does not change here; the new mode takes effect at the next status the stream
     * emits.
     */
    public void setShow(Show show) {
        this.show = show;
    }

    private void updateText(NativePlaybackStream.PlaybackInfo info) {
        boolean remaining = show == Show.REMAINING;

        // A staged seek position of zero or more wins, so the label follows a pending seek; a
        // negative one falls back to the playback position.
        long position = info.getStagedSeekPosition() >= 0
                ? info.getStagedSeekPosition()
                : info.getPlaybackPosition();
        if (remaining) {
            position = Math.max(0, info.getPlayableDuration() - position);
        }

        // Positions are treated as seconds: 3725 gives 1 h, 2 min, 5 s and shows 1:02:05, while
        // 125 shows 2:05.
        long hours = TimeUnit.SECONDS.toHours(position);
        long minutes = TimeUnit.SECONDS.toMinutes(position) % 60;
        long seconds = position % 60;

        String text;
        if (hours > 0) {
            text = String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            text = String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
        }

        // The minus sign is dropped at zero, so remaining time at or past the end reads 0:00
        // rather than -0:00.
        setText(remaining && position > 0 ? "-" + text : text);
    }
}
