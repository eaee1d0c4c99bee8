/*
 * Checks that playback commands reaching AudioService the way Android delivers them change what
 * its media session reports. The commands covered are media button PendingIntents, the
 * becoming-noisy broadcast, and starts of a fresh service that must resume an episode from intent
 * extras or from SharedPreferences. Most tests drive the service through press, which turns a
 * PlaybackStateCompat action into the started-service Intent and hands it to onStartCommand. The
 * result is then read from a MediaControllerCompat on the service's session. Tests that build the
 * host with new AppHost() and startService() put episode 101 into EpisodeProvider first, so the
 * service can find it when it resumes.
 */
package com.alsano.podcasts;

import static com.alsano.podcasts.AppHost.idleFor;
import static com.alsano.podcasts.AppHost.idleMain;
import static com.alsano.podcasts.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.utils.MediaButtonUtils;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Media buttons, headphones and resurrection, delivered to AudioService as Android does. */
@RunWith(RobolectricTestRunner.class)
public class MediaButtonsTest {
  private TestServer server;
  private JavaOnlyMap episode;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    // Episode 101 is a 60 s WAV (TestServer.wav(60)) served locally, so every seek and resume
    // position below stays inside it.
    episode = Episodes.episode(101, server.serve("/101.wav", TestServer.wav(60)), 60);
  }

  @After
  public void tearDown() {
    AppHost.shutdown();
    server.close();
  }

  /** Sends the media button PendingIntent and delivers the service start it asks for. */
  private static void press(AppHost host, long action, Bundle args) throws Exception {
    // Robolectric queues service starts instead of running them. The loop body is empty and the
    // condition does the draining, so the next getNextStartedService after the send returns the
    // start this press caused.
    while (shadowOf(host.app).getNextStartedService() != null) {
      // Drops the starts the service asked for itself earlier.
    }
    PendingIntent pendingIntent = MediaButtonUtils.buildMediaButtonPendingIntent(host.app, action, args);
    pendingIntent.send();
    Intent start = shadowOf(host.app).getNextStartedService();
    // onStartCommand is called by hand because the queued start is only recorded. Flags 0 and
    // startId 1 describe a plain delivery.
    host.service.onStartCommand(start, 0, 1);
    idleMain();
  }

  private static MediaControllerCompat controllerOf(AppHost host) throws Exception {
    // Used by tests whose host is built with new AppHost(); it binds to the token of the session
    // the service created.
    return new MediaControllerCompat(host.app, host.service.getSessionToken());
  }

  @Test
  public void mediaButtonsAndUnpluggingReachThePlayer() throws Exception {
    AppHost host = AppHost.start();
    // Starts episode 101 at 20 s with itself as the playlist; the rewind and fast-forward steps
    // below are measured from there.
    host.play(episode, Episodes.show(), 20, episode);

    press(host, PlaybackStateCompat.ACTION_PAUSE, null);
    assertEquals(PlaybackStateCompat.STATE_PAUSED, host.controller().getPlaybackState().getState());
    // Rewind from the paused 20 s lands at 10000 ms, a 10 s step back; fast-forward then goes from
    // 10 s to 40000 ms, a 30 s step.
    press(host, PlaybackStateCompat.ACTION_REWIND, null);
    assertEquals(10000, host.controller().getPlaybackState().getPosition());
    press(host, PlaybackStateCompat.ACTION_FAST_FORWARD, null);
    assertEquals(40000, host.controller().getPlaybackState().getPosition());
    press(host, PlaybackStateCompat.ACTION_PLAY, null);
    assertEquals(PlaybackStateCompat.STATE_PLAYING, host.controller().getPlaybackState().getState());
    // Resuming by button must leave the service in the foreground.
    assertFalse(shadowOf(host.service).isForegroundStopped());

    // ACTION_AUDIO_BECOMING_NOISY is what Android broadcasts when headphones are unplugged, and
    // the player has to pause on it.
    host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idleMain();
    assertEquals(PlaybackStateCompat.STATE_PAUSED, host.controller().getPlaybackState().getState());
  }

  @Test
  public void killedServiceResumesTheEpisodeFromTheIntentExtras() throws Exception {
    EpisodeProvider.getInstance().addEpisode(episode, Episodes.show());
    AppHost host = new AppHost();
    // Only the service is started, with nothing playing, as after the process was killed; the
    // press alone must bring playback back.
    host.startService();
    // The bundle carries episode 101 at 25 s. The controller reports position in milliseconds,
    // hence 25000 below.
    Bundle extras = new PlaybackInfo.Builder(EpisodeProvider.getInstance().getEpisode("101"))
        .playbackPosition(25).build().toServiceResurrectionBundle();

    press(host, PlaybackStateCompat.ACTION_PLAY, extras);
    MediaControllerCompat controller = controllerOf(host);
    // Loading the audio takes time, so the test waits for STATE_PLAYING instead of asserting at
    // once.
    idleUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    assertEquals("101", controller.getMetadata().getDescription().getMediaId());
    assertEquals(25000, controller.getPlaybackState().getPosition());
  }

  @Test
  public void resumedPlaylistMovesOnToAnEpisodeTheProviderLost() throws Exception {
    EpisodeProvider.getInstance().addEpisode(episode, Episodes.show());
    AppHost host = new AppHost();
    host.startService();
    // Episode 199 was set in the playlist but not persisted before the process died.
    Bundle extras = new PlaybackInfo.Builder(EpisodeProvider.getInstance().getEpisode("101"))
        .playbackPosition(58).playlistEpisodeIds(new ArrayList<>(List.of("101", "199"))).build().toServiceResurrectionBundle();

    // Resuming at 58 s of the 60 s episode, the 3 s idled after play starts carry playback past
    // the end. It moves on to the next playlist entry, 199, although only 101 was added to
    // EpisodeProvider here.
    press(host, PlaybackStateCompat.ACTION_PLAY, extras);
    MediaControllerCompat controller = controllerOf(host);
    idleUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    idleFor(3000);
    assertEquals(199, NativePlaybackStream.getInstance().getLatestValue().getEpisodeId());
  }

  @Test
  public void withoutExtrasTheEpisodeSavedInSharedPreferencesResumes() throws Exception {
    EpisodeProvider.getInstance().addEpisode(episode, Episodes.show());
    AppHost host = new AppHost();
    host.startService();
    ArrayList<String> playlist = new ArrayList<>(List.of("101"));
    PlaybackInfo saved = new PlaybackInfo.Builder(EpisodeProvider.getInstance().getEpisode("101"))
        .playbackPosition(42).speed(1.5f).playlistEpisodeIds(playlist).build();
    // Writes the PlaybackInfo to the preferences file named by the
    // resurrection_bundle_prefs_file_key string, as the service would save it.
    saved.writeServiceResurrectionToSharedPrefs(host.app.getSharedPreferences(
        host.app.getString(R.string.resurrection_bundle_prefs_file_key), Context.MODE_PRIVATE).edit());

    // Reading it back must give each key of the bundle form an equal value; keys present only in
    // read are not checked.
    Bundle read = PlaybackInfo.readServiceResurrectionFromSharedPrefs(host.app.getSharedPreferences(
        host.app.getString(R.string.resurrection_bundle_prefs_file_key), Context.MODE_PRIVATE));
    Bundle expected = saved.toServiceResurrectionBundle();
    for (String key : expected.keySet()) assertEquals(key, expected.get(key), read.get(key));

    // No extras this time, so what the service resumes can only come from the preferences written
    // above: 42 s (42000 ms) at 1.5x.
    press(host, PlaybackStateCompat.ACTION_PLAY, null);
    MediaControllerCompat controller = controllerOf(host);
    idleUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    assertEquals(42000, controller.getPlaybackState().getPosition());
    assertEquals(1.5f, controller.getPlaybackState().getPlaybackSpeed(), 0);
  }

  @Test
  public void foregroundIsDroppedOnlyWhenStillPausedAfterTheDelay() throws Exception {
    AppHost host = AppHost.start();
    AudioEngineModule engine = host.module(AudioEngineModule.class);
    host.play(episode, Episodes.show(), 0, episode);

    // The pause is undone 400 ms later. 600 ms after that, 1000 ms from the pause, the service
    // must still be in the foreground, so resuming within the delay cancels the drop.
    host.js(engine::pause);
    idleFor(400);
    host.js(engine::play);
    idleFor(600);
    assertFalse(shadowOf(host.service).isForegroundStopped());

    host.js(engine::pause);
    // A pause left alone keeps the foreground for 499 ms and gives it up at 500 ms. The
    // notification itself is kept, since getNotificationShouldRemoved is false.
    idleFor(499);
    assertFalse(shadowOf(host.service).isForegroundStopped());
    idleFor(1);
    assertTrue(shadowOf(host.service).isForegroundStopped());
    assertFalse(shadowOf(host.service).getNotificationShouldRemoved());
  }
}
