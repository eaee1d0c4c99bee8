/*
 * A seek bar that mirrors the shared playback stream and lets the user seek within it. While
 * attached it subscribes to the stream on the main thread, setting its max to the playable
 * duration and its progress to the position, except during a drag. Dragging publishes a staged
 * seek position back into the stream. Releasing commits the seek through the media controller and
 * clears the staged value.
 */
package com.alsano.podcasts.audioplayer.views;

import android.support.v4.media.session.MediaControllerCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.react.bridge.ReactContext;
import com.alsano.podcasts.LogHelper;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.utils.MediaSession;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class Scrubber extends AppCompatSeekBar {
    private static final String TAG = LogHelper.makeLogTag(Scrubber.class);
    /**
     * True between start and stop of tracking; updateValues checks it so stream updates do not
     * pull the thumb away from the finger.
     */
    private boolean userIsDragging;

    public Scrubber(ReactContext context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are staged, because setProgress from updateValues also fires
                // this callback, with fromUser false, and must not feed back into the stream.
                if(fromUser) {
                    NativePlaybackStream playbackStream = NativePlaybackStream.getInstance();
                    playbackStream.threadSafeAccept(new PlaybackInfo.Builder(playbackStream.getLatestValue())
                            .stagedSeekPosition(seekBar.getProgress())
                            .build());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                userIsDragging = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                userIsDragging = false;

                int newPosition = seekBar.getProgress();

                NativePlaybackStream playbackStream = NativePlaybackStream.getInstance();
                PlaybackInfo currentPlaybackInfo = playbackStream.getLatestValue();

                // If the thumb ends where playback already is, no seek is sent and only the staged
                // value is cleared.
                if(currentPlaybackInfo.getPlaybackPosition() != newPosition) {
                    // A staged-only episode is not in the player, so its new position is only
                    // recorded in the stream.
                    if(!currentPlaybackInfo.isOnlyStaged()) {
                        MediaControllerCompat controller = MediaSession.getControllerForContext(context);
                        if (controller != null) {
                            // Progress counts seconds while seekTo takes milliseconds, so 90
                            // becomes 90000.
                            controller.getTransportControls().seekTo(newPosition * 1000);
                        }
                    }

                    // -1 clears the staged seek, and the new position goes straight into the
                    // stream rather than waiting for the player to report it.
                    playbackStream.threadSafeAccept(new PlaybackInfo.Builder(currentPlaybackInfo)
                            .stagedSeekPosition(-1L)
                            .playbackPosition(newPosition)
                            .build());
                } else {
                    playbackStream.threadSafeAccept(new PlaybackInfo.Builder(currentPlaybackInfo)
                            .stagedSeekPosition(-1L)
                            .build());
                }
            }
        });

        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            private Disposable subscription;

            @Override
            public void onViewAttachedToWindow(View v) {
                if(subscription == null) {
                    subscription = NativePlaybackStream.getInstance().getObservable()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(playbackInfo -> updateValues(playbackInfo));
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if(subscription != null) {
                    subscription.dispose();
                    subscription = null;
                }
            }
        });
    }

    private void updateValues(PlaybackInfo info) {
        // Both values are cast to int because SeekBar's max and progress are ints.
        int duration = (int)info.getPlayableDuration();
        int position = (int)info.getPlaybackPosition();

        if(this.getMax() != duration) {
            this.setMax(duration);
        }

        if(!userIsDragging) {
            this.setProgress(position);
        }
    }
}
