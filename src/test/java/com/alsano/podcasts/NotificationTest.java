/*
 * Checks the media notification AudioService posts while playing: its text, actions, cover art,
 * content intent and ongoing flag. It also checks how the notification changes on pause and at the
 * end of the episode, and what happens when the service is destroyed. Before each test, setUp
 * serves a 10 s episode and a 300x200 PNG cover from a local server and starts the app host.
 * notification() reads back whatever is posted under MediaNotificationManager.NOTIFICATION_ID.
 */
package com.alsano.podcasts;

import static com.alsano.podcasts.AppHost.idleFor;
import static com.alsano.podcasts.AppHost.idleMain;
import static com.alsano.podcasts.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaControllerCompat;

import com.alsano.podcasts.audioplayer.MediaNotificationManager;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.facebook.react.bridge.JavaOnlyMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media notification while an episode plays, pauses, ends, and after the service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private TestServer server;
  private AppHost host;
  private AudioEngineModule engine;
  private JavaOnlyMap episode;
  private JavaOnlyMap show;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    // The cover is 3:2, not square, so its aspect ratio tells the loaded art apart from the square
    // placeholder.
    BufferedImage cover = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(cover, "png", png);
    show = Episodes.show();
    show.putString("coverImage", server.serve("/cover.png", png.toByteArray()));
    episode = Episodes.episode(101, server.serve("/101.wav", TestServer.wav(10)), 10);
    host = AppHost.start();
    engine = host.module(AudioEngineModule.class);
  }

  @After
  public void tearDown() {
    AppHost.shutdown();
    server.close();
  }

  /**
   * Gives null when nothing is posted under the id, which the end-of-episode test relies on.
   */
  private Notification notification() {
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(MediaNotificationManager.NOTIFICATION_ID);
  }

  private void startPlaying() {
    host.play(episode, show, 0, episode);
  }

  @Test
  public void notificationShowsTheEpisodeWithArtActionsAndTheApp() throws Exception {
    startPlaying();
    assertEquals(MediaNotificationManager.NOTIFICATION_ID, shadowOf(host.service).getLastForegroundNotificationId());
    assertFalse(shadowOf(host.service).isForegroundStopped());
    Notification notification = notification();
    assertEquals("Episode 101", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("The Show", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("Skip back", notification.actions[0].title.toString());
    assertEquals("Pause", notification.actions[1].title.toString());
    assertEquals("Skip ahead", notification.actions[2].title.toString());
    assertEquals(MainActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // FLAG_ONGOING_EVENT keeps the notification from being swiped away while playing.
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    // The cover Glide loads (3:2) takes the place of the square placeholder; the notification
    // shrinks it to the large icon's size.
    idleUntil(() -> {
      Bitmap art = notification().getLargeIcon().getBitmap();
      // Cross-multiplying avoids division: 300x200 gives 600 against 600, and a scaled 96x64 gives
      // 192 against 192. The 3 px slack absorbs rounding in the scaling.
      return Math.abs(art.getWidth() * 2 - art.getHeight() * 3) <= 3;
    });
  }

  @Test
  public void notificationFollowsPauseAndStopsAtTheEnd() {
    startPlaying();
    host.js(engine::pause);
    // Once paused, the middle action becomes Play and the ongoing flag is cleared, so the user can
    // dismiss the notification.
    assertEquals("Play", notification().actions[1].title.toString());
    assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

    host.js(engine::play);
    // 10 s of playback from 0 reaches the end of the 10 s episode. After that the notification
    // must be gone and foreground stopped.
    idleFor(10000);
    idleMain();
    assertNull(notification());
    assertTrue(shadowOf(host.service).isForegroundStopped());
  }

  @Test
  public void serviceGoneReleasesItsSessionEvenIfItNeverPlayed() throws Exception {
    // A one-element array lets the anonymous callback set the flag, since captured locals must be
    // effectively final.
    boolean[] destroyed = {false};
    new MediaControllerCompat(host.app, host.service.getSessionToken()).registerCallback(new MediaControllerCompat.Callback() {
      @Override
      public void onSessionDestroyed() {
        destroyed[0] = true;
      }
    });
    // Destroyed right after start, without ever playing, the service must still release its
    // session so its controllers hear onSessionDestroyed.
    host.service.onDestroy();
    idleMain();
    assertTrue(destroyed[0]);
  }

  @Test
  public void dismissingAfterTheServiceIsGoneStagesAPausedEpisode() throws Exception {
    startPlaying();
    idleFor(4000);
    host.js(engine::pause);
    host.service.onDestroy();
    idleMain();
    // After the service is gone, the paused episode is not yet marked staged but its notification
    // is still posted. Only dismissing it through its deleteIntent stages the episode at the 4 s
    // reached.
    assertFalse(NativePlaybackStream.getInstance().getLatestValue().isOnlyStaged());

    notification().deleteIntent.send();
    idleMain();
    NativePlaybackStream.PlaybackInfo info = NativePlaybackStream.getInstance().getLatestValue();
    assertTrue(info.isOnlyStaged());
    assertEquals(4, info.getPlaybackPosition());
  }
}
