// Stand-in for ExoPlayer 2.9's media session extension. It sets a callback on the session that
// hands transport controls to the PlaybackController, preparation to the PlaybackPreparer, skips
// and queue calls to the QueueNavigator and QueueEditor, custom actions to their providers and
// commands to the component that lists them; on player events it keeps the session's playback
// state and metadata current.
package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.Arrays;

public final class MediaSessionConnector {

  public interface CommandReceiver {
    String[] getCommands();

    void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);
  }

  public interface PlaybackController extends CommandReceiver {
    long getSupportedPlaybackActions(Player player);

    void onPlay(Player player);

    void onPause(Player player);

    void onSeekTo(Player player, long position);

    void onFastForward(Player player);

    void onRewind(Player player);

    void onStop(Player player);
  }

  public interface PlaybackPreparer extends CommandReceiver {
    long getSupportedPrepareActions();

    void onPrepare();

    void onPrepareFromMediaId(String mediaId, Bundle extras);

    void onPrepareFromSearch(String query, Bundle extras);

    void onPrepareFromUri(Uri uri, Bundle extras);
  }

  public interface QueueNavigator extends CommandReceiver {
    long getSupportedQueueNavigatorActions(Player player);

    void onTimelineChanged(Player player);

    void onCurrentWindowIndexChanged(Player player);

    long getActiveQueueItemId(Player player);

    void onSkipToPrevious(Player player);

    void onSkipToQueueItem(Player player, long id);

    void onSkipToNext(Player player);
  }

  public interface QueueEditor extends CommandReceiver {
    void onAddQueueItem(Player player, MediaDescriptionCompat description);

    void onAddQueueItem(Player player, MediaDescriptionCompat description, int index);

    void onRemoveQueueItem(Player player, MediaDescriptionCompat description);
  }

  public interface CustomActionProvider {
    void onCustomAction(String action, Bundle extras);

    PlaybackStateCompat.CustomAction getCustomAction();
  }

  public interface MediaMetadataProvider {
    MediaMetadataCompat getMetadata(Player player);
  }

  private static final int BASE_FLAGS =
      MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;

  public final MediaSessionCompat mediaSession;
  private final PlaybackController mPlaybackController;
  private final MediaMetadataProvider mMetadataProvider;
  private final PlayerEventListener mPlayerEventListener = new PlayerEventListener();
  private Player mPlayer;
  private PlaybackPreparer mPlaybackPreparer;
  private CustomActionProvider[] mCustomActionProviders = new CustomActionProvider[0];
  private QueueNavigator mQueueNavigator;
  private QueueEditor mQueueEditor;

  public MediaSessionConnector(MediaSessionCompat mediaSession, PlaybackController playbackController,
                               MediaMetadataProvider metadataProvider) {
    this.mediaSession = mediaSession;
    mPlaybackController = playbackController;
    mMetadataProvider = metadataProvider;
    mediaSession.setFlags(BASE_FLAGS);
    mediaSession.setCallback(new SessionCallback(), new Handler(Looper.myLooper()));
  }

  public void setPlayer(Player player, PlaybackPreparer playbackPreparer, CustomActionProvider... customActionProviders) {
    if (mPlayer != null) {
      mPlayer.removeListener(mPlayerEventListener);
    }
    mPlayer = player;
    mPlaybackPreparer = playbackPreparer;
    mCustomActionProviders = customActionProviders == null ? new CustomActionProvider[0] : customActionProviders;
    if (player != null) {
      player.addListener(mPlayerEventListener);
    }
    invalidateMediaSessionPlaybackState();
    invalidateMediaSessionMetadata();
  }

  public void setQueueNavigator(QueueNavigator queueNavigator) {
    mQueueNavigator = queueNavigator;
  }

  public void setQueueEditor(QueueEditor queueEditor) {
    mQueueEditor = queueEditor;
    mediaSession.setFlags(queueEditor == null ? BASE_FLAGS : BASE_FLAGS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
  }

  public void invalidateMediaSessionPlaybackState() {
    PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
    if (mPlayer == null) {
      mediaSession.setPlaybackState(builder.setActions(0).setState(PlaybackStateCompat.STATE_NONE, 0, 0, 0).build());
      return;
    }
    for (CustomActionProvider provider : mCustomActionProviders) {
      PlaybackStateCompat.CustomAction customAction = provider.getCustomAction();
      if (customAction != null) {
        builder.addCustomAction(customAction);
      }
    }
    long actions = mPlaybackController.getSupportedPlaybackActions(mPlayer);
    if (mPlaybackPreparer != null) actions |= mPlaybackPreparer.getSupportedPrepareActions();
    if (mQueueNavigator != null) actions |= mQueueNavigator.getSupportedQueueNavigatorActions(mPlayer);
    int state = mapPlaybackState(mPlayer.getPlaybackState(), mPlayer.getPlayWhenReady());
    ExoPlaybackException error = mPlayer.getPlaybackError();
    if (error != null) {
      state = PlaybackStateCompat.STATE_ERROR;
      // The stub always reports an unknown error code with the cause's message, while ExoPlayer's
      // connector takes the code and text from a provider given through setErrorMessageProvider.
      builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, String.valueOf(error.getCause().getMessage()));
    }
    builder.setActions(actions)
        .setActiveQueueItemId(mQueueNavigator == null ? MediaSessionCompat.QueueItem.UNKNOWN_ID : mQueueNavigator.getActiveQueueItemId(mPlayer))
        .setState(state, mPlayer.getCurrentPosition(), mPlayer.getPlaybackParameters().speed, SystemClock.elapsedRealtime());
    mediaSession.setPlaybackState(builder.build());
  }

  public void invalidateMediaSessionMetadata() {
    mediaSession.setMetadata(mMetadataProvider == null || mPlayer == null ? null : mMetadataProvider.getMetadata(mPlayer));
  }

  private static int mapPlaybackState(int exoPlayerPlaybackState, boolean playWhenReady) {
    switch (exoPlayerPlaybackState) {
      case Player.STATE_BUFFERING:
        return PlaybackStateCompat.STATE_BUFFERING;
      case Player.STATE_READY:
        return playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
      case Player.STATE_ENDED:
        return PlaybackStateCompat.STATE_STOPPED;
      default:
        return PlaybackStateCompat.STATE_NONE;
    }
  }

  private static boolean handles(CommandReceiver receiver, String command) {
    return receiver != null && receiver.getCommands() != null && Arrays.asList(receiver.getCommands()).contains(command);
  }

  /**
   * This listener reacts to fewer events than ExoPlayer's, which also passes repeat and shuffle
   * mode changes on to the session.
   */
  private final class PlayerEventListener implements Player.EventListener {
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      if (mQueueNavigator != null) mQueueNavigator.onTimelineChanged(mPlayer);
      invalidateMediaSessionPlaybackState();
      invalidateMediaSessionMetadata();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      invalidateMediaSessionPlaybackState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      invalidateMediaSessionPlaybackState();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      if (mQueueNavigator != null) mQueueNavigator.onCurrentWindowIndexChanged(mPlayer);
      invalidateMediaSessionPlaybackState();
      invalidateMediaSessionMetadata();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
      invalidateMediaSessionPlaybackState();
    }
  }

  /**
   * Unlike ExoPlayer's connector, which forwards a transport control only when a player is set and
   * the controller lists that action as supported, this stub forwards every call as it comes, even
   * while mPlayer is null.
   */
  private final class SessionCallback extends MediaSessionCompat.Callback {
    @Override
    public void onPlay() {
      mPlaybackController.onPlay(mPlayer);
    }

    @Override
    public void onPause() {
      mPlaybackController.onPause(mPlayer);
    }

    @Override
    public void onStop() {
      mPlaybackController.onStop(mPlayer);
    }

    @Override
    public void onSeekTo(long position) {
      mPlaybackController.onSeekTo(mPlayer, position);
    }

    @Override
    public void onFastForward() {
      mPlaybackController.onFastForward(mPlayer);
    }

    @Override
    public void onRewind() {
      mPlaybackController.onRewind(mPlayer);
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
      if (mPlaybackPreparer != null) {
        mPlayer.setPlayWhenReady(true);
        mPlaybackPreparer.onPrepareFromMediaId(mediaId, extras);
      }
    }

    @Override
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
      if (mPlaybackPreparer != null) {
        mPlayer.setPlayWhenReady(false);
        mPlaybackPreparer.onPrepareFromMediaId(mediaId, extras);
      }
    }

    @Override
    public void onSkipToNext() {
      if (mQueueNavigator != null) mQueueNavigator.onSkipToNext(mPlayer);
    }

    @Override
    public void onSkipToPrevious() {
      if (mQueueNavigator != null) mQueueNavigator.onSkipToPrevious(mPlayer);
    }

    @Override
    public void onSkipToQueueItem(long id) {
      if (mQueueNavigator != null) mQueueNavigator.onSkipToQueueItem(mPlayer, id);
    }

    @Override
    public void onAddQueueItem(MediaDescriptionCompat description) {
      if (mQueueEditor != null) mQueueEditor.onAddQueueItem(mPlayer, description);
    }

    @Override
    public void onAddQueueItem(MediaDescriptionCompat description, int index) {
      if (mQueueEditor != null) mQueueEditor.onAddQueueItem(mPlayer, description, index);
    }

    @Override
    public void onRemoveQueueItem(MediaDescriptionCompat description) {
      if (mQueueEditor != null) mQueueEditor.onRemoveQueueItem(mPlayer, description);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
      for (CustomActionProvider provider : mCustomActionProviders) {
        PlaybackStateCompat.CustomAction customAction = provider.getCustomAction();
        if (customAction != null && customAction.getAction().equals(action)) {
          provider.onCustomAction(action, extras);
          invalidateMediaSessionPlaybackState();
          return;
        }
      }
    }

    @Override
    public void onCommand(String command, Bundle extras, ResultReceiver cb) {
      for (CommandReceiver receiver : new CommandReceiver[] {mPlaybackController, mPlaybackPreparer, mQueueNavigator, mQueueEditor}) {
        if (handles(receiver, command)) {
          receiver.onCommand(mPlayer, command, extras, cb);
          return;
        }
      }
    }
  }
}
