// Stand-in for ExoPlayer 2.9's SimpleExoPlayer. No renderer exists and no sound is made: the
// player loads the current window's source on a loader thread to learn its duration (unknown,
// C.TIME_UNSET, from a window change until then), and while READY with playWhenReady its
// position advances with SystemClock times the speed. Callbacks run on the application looper,
// the one of the thread that built the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleExoPlayer implements ExoPlayer {
  private final Looper mApplicationLooper = Looper.myLooper();
  private final Handler mHandler = new Handler(mApplicationLooper);
  private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
  private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<AnalyticsListener> mAnalyticsListeners = new CopyOnWriteArraySet<>();
  private final Runnable mWindowEndRunnable = this::onWindowEnd;
  private MediaSource mMediaSource;
  private int mState = STATE_IDLE;
  private boolean mPlayWhenReady;
  private int mWindowIndex;
  private long mDurationMs = C.TIME_UNSET;
  private long mPositionMs;
  private long mPositionRealtimeMs;
  private PlaybackParameters mPlaybackParameters = PlaybackParameters.DEFAULT;
  private ExoPlaybackException mPlaybackError;
  private int mLoadGeneration;

  SimpleExoPlayer() {
  }

  /**
   * The attributes and the audio-focus flag are ignored here; ExoPlayer's SimpleExoPlayer applies
   * them to its audio renderers.
   */
  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
  }

  public void addAnalyticsListener(AnalyticsListener listener) {
    mAnalyticsListeners.add(listener);
  }

  @Override
  public Looper getApplicationLooper() {
    return mApplicationLooper;
  }

  @Override
  public void addListener(EventListener listener) {
    mListeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    mListeners.remove(listener);
  }

  @Override
  public void prepare(MediaSource mediaSource) {
    mMediaSource = mediaSource;
    if (mediaSource instanceof ConcatenatingMediaSource) {
      ((ConcatenatingMediaSource) mediaSource).setChangeListener(this::onPlaylistChanged);
    }
    mPlaybackError = null;
    mWindowIndex = 0;
    mDurationMs = C.TIME_UNSET;
    setPosition(0);
    for (EventListener listener : mListeners) {
      listener.onTimelineChanged(new Timeline(), null, TIMELINE_CHANGE_REASON_PREPARED);
    }
    loadCurrentWindow();
  }

  @Override
  public void retry() {
    if (mPlaybackError != null && mMediaSource != null) {
      mPlaybackError = null;
      loadCurrentWindow();
    }
  }

  private int getWindowCount() {
    if (mMediaSource instanceof ConcatenatingMediaSource) {
      return ((ConcatenatingMediaSource) mMediaSource).getSize();
    }
    return mMediaSource == null ? 0 : 1;
  }

  private ExtractorMediaSource getWindowSource(int windowIndex) {
    if (mMediaSource instanceof ConcatenatingMediaSource) {
      return (ExtractorMediaSource) ((ConcatenatingMediaSource) mMediaSource).getMediaSource(windowIndex);
    }
    return (ExtractorMediaSource) mMediaSource;
  }

  private void loadCurrentWindow() {
    final int generation = ++mLoadGeneration;
    final ExtractorMediaSource source = getWindowSource(mWindowIndex);
    mDurationMs = C.TIME_UNSET;
    setState(STATE_BUFFERING);
    for (EventListener listener : mListeners) listener.onLoadingChanged(true);
    mLoader.execute(() -> {
      IOException failure = null;
      long duration = C.TIME_UNSET;
      try {
        duration = source.load();
      } catch (IOException | RuntimeException e) {
        failure = e instanceof IOException ? (IOException) e : new IOException(e);
      }
      final IOException error = failure;
      final long durationMs = duration;
      mHandler.post(() -> {
        if (generation != mLoadGeneration) return;
        if (error == null) {
          mDurationMs = durationMs;
          mPositionMs = Math.min(mPositionMs, mDurationMs);
        }
        for (EventListener listener : mListeners) listener.onLoadingChanged(false);
        if (error == null) {
          setState(STATE_READY);
          return;
        }
        mPlaybackError = ExoPlaybackException.createForSource(error);
        for (AnalyticsListener listener : mAnalyticsListeners) {
          // The event time and media load data passed here carry no fields, unlike ExoPlayer's,
          // which describe the failed load.
          listener.onLoadError(new AnalyticsListener.EventTime(), new MediaSourceEventListener.LoadEventInfo(source.getUri(), source.getBytesLoaded()),
              new MediaSourceEventListener.MediaLoadData(), error, false);
        }
        setState(STATE_IDLE);
        for (EventListener listener : mListeners) listener.onPlayerError(mPlaybackError);
      });
    });
  }

  private void onPlaylistChanged(int fromIndex, int toIndex) {
    if (toIndex >= 0 && fromIndex <= mWindowIndex) {
      if (toIndex <= mWindowIndex) {
        mWindowIndex -= toIndex - fromIndex;
      } else if (fromIndex < getWindowCount()) {
        // The current window was removed: play the one that took its place from the start.
        mWindowIndex = fromIndex;
        setPosition(0);
        loadCurrentWindow();
      } else {
        mWindowIndex = Math.max(0, fromIndex - 1);
        setPosition(mDurationMs == C.TIME_UNSET ? 0 : mDurationMs);
        setState(STATE_ENDED);
      }
    }
    for (EventListener listener : mListeners) {
      listener.onTimelineChanged(new Timeline(), null, TIMELINE_CHANGE_REASON_DYNAMIC);
    }
  }

  private void setState(int state) {
    setPosition(getCurrentPosition());
    mState = state;
    for (EventListener listener : mListeners) listener.onPlayerStateChanged(mPlayWhenReady, mState);
    scheduleWindowEnd();
  }

  private void setPosition(long positionMs) {
    mPositionMs = positionMs;
    mPositionRealtimeMs = SystemClock.elapsedRealtime();
  }

  private boolean isAdvancing() {
    return mState == STATE_READY && mPlayWhenReady;
  }

  private void scheduleWindowEnd() {
    mHandler.removeCallbacks(mWindowEndRunnable);
    if (isAdvancing() && mDurationMs != C.TIME_UNSET) {
      long remainingMs = (long) Math.ceil((mDurationMs - mPositionMs) / mPlaybackParameters.speed);
      mHandler.postDelayed(mWindowEndRunnable, Math.max(0, remainingMs));
    }
  }

  private void onWindowEnd() {
    if (hasNext()) {
      mWindowIndex++;
      mDurationMs = C.TIME_UNSET;
      setPosition(0);
      for (EventListener listener : mListeners) listener.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION);
      loadCurrentWindow();
    } else {
      setPosition(mDurationMs);
      setState(STATE_ENDED);
    }
  }

  @Override
  public int getPlaybackState() {
    return mState;
  }

  @Override
  public ExoPlaybackException getPlaybackError() {
    return mPlaybackError;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (mPlayWhenReady == playWhenReady) return;
    setPosition(getCurrentPosition());
    mPlayWhenReady = playWhenReady;
    for (EventListener listener : mListeners) listener.onPlayerStateChanged(mPlayWhenReady, mState);
    scheduleWindowEnd();
  }

  @Override
  public boolean getPlayWhenReady() {
    return mPlayWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    seekTo(mWindowIndex, positionMs);
  }

  @Override
  public void seekTo(int windowIndex, long positionMs) {
    boolean windowChanged = windowIndex != mWindowIndex;
    mWindowIndex = windowIndex;
    if (windowChanged) mDurationMs = C.TIME_UNSET;
    long position = Math.max(0, positionMs);
    setPosition(mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs));
    for (EventListener listener : mListeners) listener.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK);
    if (mMediaSource != null && windowChanged) {
      loadCurrentWindow();
    } else if (mState == STATE_ENDED) {
      setState(STATE_READY);
    } else {
      scheduleWindowEnd();
    }
    for (EventListener listener : mListeners) listener.onSeekProcessed();
  }

  @Override
  public boolean hasNext() {
    return mWindowIndex < getWindowCount() - 1;
  }

  @Override
  public void next() {
    if (hasNext()) {
      seekTo(mWindowIndex + 1, 0);
    }
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    setPosition(getCurrentPosition());
    mPlaybackParameters = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
    for (EventListener listener : mListeners) listener.onPlaybackParametersChanged(mPlaybackParameters);
    scheduleWindowEnd();
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    return mPlaybackParameters;
  }

  @Override
  public void stop() {
    mLoadGeneration++;
    setState(STATE_IDLE);
  }

  @Override
  public void release() {
    mLoadGeneration++;
    mHandler.removeCallbacksAndMessages(null);
    mLoader.shutdownNow();
    mListeners.clear();
    mState = STATE_IDLE;
  }

  @Override
  public int getCurrentWindowIndex() {
    return mWindowIndex;
  }

  @Override
  public long getDuration() {
    return mDurationMs;
  }

  @Override
  public long getCurrentPosition() {
    if (!isAdvancing()) return mPositionMs;
    long position = mPositionMs + (long) ((SystemClock.elapsedRealtime() - mPositionRealtimeMs) * mPlaybackParameters.speed);
    return mDurationMs == C.TIME_UNSET ? position : Math.min(position, mDurationMs);
  }

  /**
   * Seekable here means only that the current window's duration is known; ExoPlayer reads the
   * window's isSeekable flag from the timeline.
   */
  @Override
  public boolean isCurrentWindowSeekable() {
    return mDurationMs != C.TIME_UNSET;
  }
}
