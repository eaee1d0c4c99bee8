// Stand-in for ExoPlayer 2.9's DefaultPlaybackController: acts on the player, with its rewind and
// fast-forward increments.
package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

public class DefaultPlaybackController implements MediaSessionConnector.PlaybackController {
  protected final long rewindIncrementMs;
  protected final long fastForwardIncrementMs;

  /**
   * repeatToggleModes is ignored here; ExoPlayer's controller keeps it for its repeat-mode
   * handling.
   */
  public DefaultPlaybackController(long rewindIncrementMs, long fastForwardIncrementMs, int repeatToggleModes) {
    this.rewindIncrementMs = rewindIncrementMs;
    this.fastForwardIncrementMs = fastForwardIncrementMs;
  }

  @Override
  public long getSupportedPlaybackActions(Player player) {
    if (player == null) return 0;
    long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
        | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
    if (player.isCurrentWindowSeekable()) {
      actions |= PlaybackStateCompat.ACTION_SEEK_TO;
      if (fastForwardIncrementMs > 0) actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
      if (rewindIncrementMs > 0) actions |= PlaybackStateCompat.ACTION_REWIND;
    }
    return actions;
  }

  @Override
  public void onPlay(Player player) {
    player.setPlayWhenReady(true);
  }

  @Override
  public void onPause(Player player) {
    player.setPlayWhenReady(false);
  }

  @Override
  public void onSeekTo(Player player, long position) {
    seekTo(player, position);
  }

  @Override
  public void onFastForward(Player player) {
    if (fastForwardIncrementMs > 0) seekTo(player, player.getCurrentPosition() + fastForwardIncrementMs);
  }

  @Override
  public void onRewind(Player player) {
    if (rewindIncrementMs > 0) seekTo(player, player.getCurrentPosition() - rewindIncrementMs);
  }

  @Override
  public void onStop(Player player) {
    player.stop();
  }

  @Override
  public String[] getCommands() {
    return null;
  }

  @Override
  public void onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
  }

  private static void seekTo(Player player, long position) {
    long duration = player.getDuration();
    if (duration != C.TIME_UNSET) position = Math.min(position, duration);
    player.seekTo(player.getCurrentWindowIndex(), Math.max(position, 0));
  }
}
