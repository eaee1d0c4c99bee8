/*
 * Tests the download path end to end against a local TestServer. JS calls downloadEpisode on the
 * native-modules thread, DownloadModule's listener sends events, and awaitEvent waits for them.
 * getUriForDownloadedEpisode or AudioEngine then uses the result. setUp gives each test a new host
 * and server, and tearDown stops the host before it closes the server.
 */
package com.alsano.podcasts;

import static com.alsano.podcasts.AppHost.idleFor;
import static com.alsano.podcasts.AppHost.idleUntil;
import static com.alsano.podcasts.AppHost.jsEvents;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JavaScript downloads an episode, and playback then reads the downloaded file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private TestServer server;
  private AppHost host;
  private DownloadModule downloads;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    host = AppHost.start();
    downloads = host.module(DownloadModule.class);
  }

  @After
  public void tearDown() {
    AppHost.shutdown();
    server.close();
  }

  /** Idles the main looper, its clock moving on, until the event reached JavaScript. */
  private void awaitEvent(String name) {
    long deadline = System.currentTimeMillis() + 10000;
    while (jsEvents(name).isEmpty()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError(name + " not sent");
      idleFor(100);
    }
  }

  @Test
  public void episodeIsDownloadedWithProgressAndThenPlayedFromTheFile() throws Exception {
    byte[] audio = TestServer.wav(10);
    String url = server.serve("/audio/104.wav", audio);
    JavaOnlyMap episode = Episodes.episode(104, url, 10);
    // Slowed so the transfer lasts long enough for a downloadProgress event before completion.
    server.chunkDelayMillis = 150;
    // Nothing is on disk yet, so the lookup returns null.
    assertNull(DownloadModule.getUriForDownloadedEpisode("104", url));

    host.js(() -> downloads.downloadEpisode(episode));
    awaitEvent("downloadComplete");

    assertTrue(jsEvents("downloadProgress").get(0).contains("episodeId=104"));
    assertTrue(server.requestHeaders.get(0).get("User-agent").get(0).startsWith("Podhero/"));
    Uri uri = DownloadModule.getUriForDownloadedEpisode("104", url);
    assertArrayEquals(audio, Files.readAllBytes(new File(uri.getPath()).toPath()));
    // The name is id 104 plus the .wav extension from the URL.
    assertEquals("104.wav", uri.getLastPathSegment());

    // With the server gone, the reported 10.0 s duration can only come from the downloaded file.
    server.close();
    AudioEngineModule engine = host.module(AudioEngineModule.class);
    host.js(() -> engine.startEpisode(episode, Episodes.show(), 0, 1, Episodes.playlist(episode), Episodes.showsById()));
    idleUntil(() -> !jsEvents("playbackMediaLoaded").isEmpty());
    assertTrue(jsEvents("playbackMediaLoaded").get(0).contains("duration=10.0"));
  }

  @Test
  public void failedDownloadIsReportedAndLeavesNothing() {
    String url = server.url("/audio/missing.mp3");
    host.js(() -> downloads.downloadEpisode(Episodes.episode(105, url, 10)));
    awaitEvent("downloadFailed");

    // The server answers the missing path with a failure, which Fetch reports as
    // REQUEST_NOT_SUCCESSFUL.
    assertTrue(jsEvents("downloadFailed").get(0).contains("error=REQUEST_NOT_SUCCESSFUL"));
    assertNull(DownloadModule.getUriForDownloadedEpisode("105", url));
    File directory = new File(host.app.getFilesDir(), "episodes");
    // onError deleted the partial file, so the episodes directory is either absent or empty.
    assertFalse(directory.exists() && directory.list().length > 0);
  }
}
