/*
 * Drives AudioEngineModule from the JS thread, as the React Native code does. It checks the
 * results on AudioService's media session, on NativePlaybackStream, in EpisodeProvider, in the
 * history rows from getHistoryPendingPickup, and in events sent to JS. setUp serves two episodes
 * from a local server: 101, whose file lasts 60 s but which is passed 55 as its duration, and 102,
 * 20 s long. Promise-taking module methods go through call, which fails the test on rejection.
 * history first waits on the database query executor, so the rows read include the writes made so
 * far.
 */
package com.alsano.podcasts;

import static com.alsano.podcasts.AppHost.idleFor;
import static com.alsano.podcasts.AppHost.idleUntil;
import static com.alsano.podcasts.AppHost.jsEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;

import com.alsano.podcasts.audioplayer.model.EpisodeProvider;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioEngine driven as JavaScript drives it, through AudioService's session. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private TestServer server;
  private AppHost host;
  private AudioEngineModule engine;
  private JavaOnlyMap first;
  private JavaOnlyMap second;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    // The file is 60 s but 55 is passed; the loaded length is what gets reported, as the duration
    // of 60 checked in startEpisodeLoadsSeeksSetsSpeedAndPlays shows.
    first = Episodes.episode(101, server.serve("/101.wav", TestServer.wav(60)), 55);
    second = Episodes.episode(102, server.serve("/102.wav", TestServer.wav(20)), 20);
    host = AppHost.start();
    engine = host.module(AudioEngineModule.class);
  }

  @After
  public void tearDown() {
    AppHost.shutdown();
    server.close();
  }

  private PlaybackStateCompat state() {
    return host.controller().getPlaybackState();
  }

  /**
   * Runs the method on the JS thread with a fresh Promise, turns a rejection into an
   * AssertionError, and otherwise returns the resolved value.
   */
  private Object call(java.util.function.Consumer<Promise> method) {
    Promise promise = new Promise();
    host.js(() -> method.accept(promise));
    if (promise.getError() != null) throw new AssertionError(promise.getError());
    return promise.getValue();
  }

  private void startFirstWithPlaylist() {
    host.play(first, Episodes.show(), 0, first, second);
  }

  /** The rows getHistoryPendingPickup resolves once the pending writes are done. */
  private JavaOnlyArray history() throws Exception {
    // get() blocks the test thread until this empty task has run on queryExecutor, behind the
    // tasks submitted to it before.
    AppDatabase.queryExecutor.submit(() -> { }).get();
    // The resolved map holds the rows under "results".
    return (JavaOnlyArray) ((JavaOnlyMap) call(engine::getHistoryPendingPickup)).get("results");
  }

  private NativePlaybackStream.PlaybackInfo stream() {
    return NativePlaybackStream.getInstance().getLatestValue();
  }

  /** Plays on to the end of the current window, with a progress tick seen near its end. */
  private void playToEnd(long durationSeconds) {
    long position = state().getPosition();
    // Idles until 500 ms short of the end; for a 60 s window played from 0 that is 59500 ms. The
    // wait on the stream ensures a progress tick of at least 59 s was published, and the final
    // 1000 ms carries playback past the end.
    idleFor(durationSeconds * 1000 - position - 500);
    idleUntil(() -> stream().getPlaybackPosition() >= durationSeconds - 1);
    idleFor(1000);
  }

  @Test
  public void stageEpisodeKeepsPersistsAndReportsItStaged() throws Exception {
    // Staging at 30 s must store the episode in EpisodeProvider, write it to episodeProvider.json
    // in the files dir, and publish it as only staged.
    host.js(() -> engine.stageEpisode(first, Episodes.show(), 30.0));

    assertEquals("Episode 101", EpisodeProvider.getInstance().getEpisode("101").getDescription().getTitle());
    String stored = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "episodeProvider.json").toPath()));
    assertTrue(stored.contains("\"101\""));
    NativePlaybackStream.PlaybackInfo info = NativePlaybackStream.getInstance().getLatestValue();
    assertTrue(info.isOnlyStaged());
    assertEquals(30, info.getPlaybackPosition());
    idleUntil(() -> !jsEvents("playbackStateChanged").isEmpty());
    // The staged state reaches JS as playbackState -1, the value exported as STATE_STAGED.
    assertTrue(jsEvents("playbackStateChanged").get(0).contains("playbackState=-1.0, playbackPosition=30.0"));
  }

  @Test
  public void streamHandsEachSubscriberOneValueAtATime() throws Exception {
    NativePlaybackStream stream = NativePlaybackStream.getInstance();
    // inside counts subscriber calls running at once. The first time it exceeds 1, overlapped
    // turns true and stays true, because compareAndSet only changes it while it is false.
    AtomicInteger inside = new AtomicInteger();
    AtomicBoolean overlapped = new AtomicBoolean();
    Disposable subscription = stream.getObservable().subscribe(info -> {
      overlapped.compareAndSet(false, inside.incrementAndGet() > 1);
      // The 200 ms sleep holds one delivery open long enough for the other publisher's value to
      // arrive during it.
      Thread.sleep(200);
      inside.decrementAndGet();
    });
    // The player's timer and the JS thread publish at the same time.
    Thread[] publishers = new Thread[2];
    for (int i = 0; i < publishers.length; i++) {
      // A fresh local on each pass lets the lambda capture the id: 200 for the first thread and
      // 201 for the second.
      long episodeId = 200 + i;
      publishers[i] = new Thread(() -> stream.threadSafeAccept(
          new NativePlaybackStream.PlaybackInfo.Builder((NativePlaybackStream.PlaybackInfo) null).episodeId(episodeId).build()));
      publishers[i].start();
    }
    for (Thread publisher : publishers) publisher.join();
    // Joining only means both values were handed in. Waiting for inside to reach 0 lets running
    // deliveries finish before the subscription is disposed.
    idleUntil(() -> inside.get() == 0);
    subscription.dispose();
    assertFalse(overlapped.get());
  }

  @Test
  public void startEpisodeLoadsSeeksSetsSpeedAndPlays() {
    // Before anything is started there is no playback state to report.
    assertNull(call(engine::getPlaybackState));
    host.js(() -> engine.startEpisode(first, Episodes.show(), 12, 1.5, Episodes.playlist(first, second), Episodes.showsById()));
    idleUntil(() -> !jsEvents("playbackMediaLoaded").isEmpty());
    // duration=60.0 is the file's length, not the 55 passed in.
    assertTrue(jsEvents("playbackMediaLoaded").get(0).contains("duration=60.0"));

    idleUntil(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
    assertEquals(1.5f, state().getPlaybackSpeed(), 0);
    // Two seconds at 1.5x add 3 s to the 12 s start, so the position read back is 15.0.
    idleFor(2000);
    ReadableMap playback = (ReadableMap) call(engine::getPlaybackState);
    assertEquals(15.0, playback.getDouble("playbackPosition"), 0);
    assertEquals(PlaybackStateCompat.STATE_PLAYING, playback.getDouble("playbackState"), 0);
    assertEquals(101.0, playback.getDouble("episodeId"), 0);
    assertEquals(60.0, playback.getDouble("duration"), 0);
    idleUntil(() -> !jsEvents("playbackProgress").isEmpty());
    assertEquals(-1, engine.getConstants().get("STATE_STAGED"));
  }

  @Test
  public void controlsReachThePlayer() throws Exception {
    startFirstWithPlaylist();
    host.js(engine::pause);
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
    host.js(engine::play);
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
    host.js(engine::pause);

    // Two seeks in a row. After 299 ms neither has been applied; at 300 ms only the last one, 20
    // s, has. Seeks therefore wait 300 ms, and a newer seek replaces an older one.
    host.js(() -> engine.seekTo(10));
    host.js(() -> engine.seekTo(20));
    idleFor(299);
    assertEquals(0, state().getPosition());
    idleFor(1);
    assertEquals(20000, state().getPosition());

    host.js(() -> engine.setSpeed(2));
    assertEquals(2f, state().getPlaybackSpeed(), 0);

    host.js(engine::play);
    // Skipping to the end of 101 moves on to 102 and resets 101's stored start position to 0.
    host.js(() -> engine.skipToEnd(101));
    idleUntil(() -> stream().getEpisodeId() == 102);
    assertEquals(0, EpisodeProvider.getInstance().getEpisode("101").getLong("alsano.metadata.StartPosition"));

    assertEquals(101.0, history().getMap(0).getDouble("episode"), 0);
    host.js(engine::kill);
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());
    // The history saved before the kill is gone; only the stop's own save of episode 102 follows it.
    JavaOnlyArray rows = history();
    assertEquals(1, rows.size());
    assertEquals(102.0, rows.getMap(0).getDouble("episode"), 0);
  }

  @Test
  public void playlistIsEditedAndTheNextEpisodeFollows() throws Exception {
    // Episode 103 is added to the playlist and then removed, to check that removal takes effect.
    JavaOnlyMap third = Episodes.episode(103, server.serve("/103.wav", TestServer.wav(5)), 5);
    // The next episode is downloaded and resumes at 75 s, later than the end of the 60 s one before it.
    JavaOnlyMap next = Episodes.episode(105, server.serve("/105.wav", TestServer.wav(90)), 90);
    next.putDouble("startPosition", 75);
    DownloadModule downloads = host.module(DownloadModule.class);
    host.js(() -> downloads.downloadEpisode(next));
    // Waits until 105 is downloaded before playback reaches it.
    idleUntil(() -> DownloadModule.getUriForDownloadedEpisode("105", next.getString("audioUrl")) != null);
    startFirstWithPlaylist();
    host.js(() -> engine.setPlaylistEpisodes(Episodes.playlist(third, next), Episodes.showsById()));
    // The playing episode stays at the head of the list, ahead of the two set here.
    assertEquals(List.of("101", "103", "105"), stream().getPlaylistEpisodeIds());
    host.js(() -> engine.removePlaylistEpisodeId(103));

    // Plays 101's 60 s file to its end; with 103 removed, 105 follows.
    playToEnd(60);
    idleUntil(() -> stream().getEpisodeId() == 105 && state().getState() == PlaybackStateCompat.STATE_PLAYING);
    JavaOnlyMap saved = (JavaOnlyMap) history().getMap(0);
    assertEquals(101.0, saved.getDouble("episode"), 0);
    // The finished episode is saved with playedRatio 1.0.
    assertEquals(1.0, saved.getDouble("playedRatio"), 0);
    assertEquals(List.of("101", "105"), stream().getPlaylistEpisodeIds());
    ReadableMap playback = (ReadableMap) call(engine::getPlaybackState);
    // 105 starts at its saved 75 s, within 1 s, although that is later than where 101 ended; its
    // duration is its own 90 s.
    assertEquals(75.0, playback.getDouble("playbackPosition"), 1);
    assertEquals(90.0, playback.getDouble("duration"), 0);
    // No state change for 105 may carry the 60 s duration left over from 101.
    assertTrue(jsEvents("playbackStateChanged").stream()
        .filter(event -> event.contains("episodeId=105.0")).noneMatch(event -> event.contains("duration=60.0")));
  }

  @Test
  public void progressIsSavedForPickupUntilCleared() throws Exception {
    startFirstWithPlaylist();
    idleFor(5000);
    host.js(engine::pause);
    // Pausing after 5 s of play saves position 5.0 for pickup.
    assertEquals(5.0, history().getMap(0).getDouble("playbackPosition"), 0);

    host.js(() -> engine.seekTo(30));
    // The 300 ms lets the delayed seek apply; the seek alone, while paused, moves the saved
    // position to 30.0.
    idleFor(300);
    assertEquals(30.0, history().getMap(0).getDouble("playbackPosition"), 0);

    host.js(engine::play);
    idleFor(2000);
    // Two more seconds of play should save 32.0. history() declares Exception, so the condition
    // rethrows it as an AssertionError.
    idleUntil(() -> {
      try {
        return history().getMap(0).getDouble("playbackPosition") == 32.0;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });

    call(engine::clearHistoryPendingPickup);
    assertEquals(0, history().size());
  }

  @Test
  public void failedLoadIsReportedAndRetriedOnPlay() {
    // Nothing is served at this URL yet, so the load fails with 404. STATE_ERROR is 7, hence
    // playbackState=7.0 in the JS event.
    JavaOnlyMap missing = Episodes.episode(104, server.url("/104.wav"), 20);
    host.js(() -> engine.startEpisode(missing, Episodes.show(), 0, 1, Episodes.playlist(missing), Episodes.showsById()));
    idleUntil(() -> state().getState() == PlaybackStateCompat.STATE_ERROR);
    assertTrue(state().getErrorMessage().toString().contains("404"));
    assertTrue(jsEvents("playbackStateChanged").stream().anyMatch(event -> event.contains("playbackState=7.0")));

    // Serving the file now and calling play makes the player retry the load.
    server.serve("/104.wav", TestServer.wav(20));
    host.js(engine::play);
    idleUntil(() -> state().getState() == PlaybackStateCompat.STATE_PLAYING);
    // After an error the load is no longer awaited, so it reaches JS as a state change.
    assertTrue(jsEvents("playbackMediaLoaded").isEmpty());
    assertTrue(jsEvents("playbackStateChanged").stream().anyMatch(event -> event.contains("isLoaded=true, duration=20.0")));
  }
}
