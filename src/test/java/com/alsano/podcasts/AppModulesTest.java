/*
 * Tests the smaller native modules through AppHost the way their callers use them: the system
 * changes the theme or delivers intents, and JavaScript calls modules on the native-modules
 * thread. Results are read back from ShadowLog, where JS events and Mixpanel calls are logged,
 * from Promise values, or from requests that reach a local TestServer. Every test ends with
 * AppHost.shutdown, so no service, timer or JS thread carries into the next test.
 */
package com.alsano.podcasts;

import static com.alsano.podcasts.AppHost.idleFor;
import static com.alsano.podcasts.AppHost.jsEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ViewGroup;

import com.alsano.podcasts.audioplayer.PlaybackStats;
import com.alsano.podcasts.mixpanel.RNMixpanelModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.sentry.core.Sentry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The system, other apps and JavaScript driving the app's modules. */
@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {

  /**
   * Each message starts with the call and the event name, as in "track Skip Forward {", followed
   * by the properties the assertions search for.
   */
  private static List<String> mixpanelCalls() {
    return ShadowLog.getLogsForTag(MixpanelAPI.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
  }

  @After
  public void tearDown() {
    AppHost.shutdown();
  }

  @Test
  public void interfaceStyleFollowsTheSystemTheme() {
    // Set before start so MainActivity builds its root view with the dark style.
    RuntimeEnvironment.setQualifiers("+night");
    AppHost host = AppHost.start();
    ReactRootView rootView = (ReactRootView) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("dark", rootView.getAppProperties().getString("interfaceStyle"));

    Configuration day = new Configuration(host.activity.getResources().getConfiguration());
    // Clears only the night bits of uiMode and sets them to NIGHT_NO, leaving the other bits
    // alone, so the only thing that changes is the theme.
    day.uiMode = (day.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_NO;
    host.activityController.configurationChange(day);
    assertEquals("RCTNativeAppEventEmitter.emit [AlsanoNativeSettingsEvent, {name=interfaceStyleChanged, params={type=light}}]",
        jsEvents().get(jsEvents().size() - 1));
  }

  @Test
  public void sharedOpmlLinksReachJavaScript() {
    Intent start = new Intent(Intent.ACTION_VIEW, Uri.parse("https://feeds.example/subscriptions.opml"));
    assertEquals(MainActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(start, 0).activityInfo.name);
    // Built by hand instead of with AppHost.start so the activity can be launched with the VIEW
    // intent.
    AppHost host = new AppHost();
    host.startService();
    host.activityController = org.robolectric.Robolectric.buildActivity(MainActivity.class, start).create().start().resume();
    OpmlModule opml = host.module(OpmlModule.class);
    Promise first = new Promise();
    Promise second = new Promise();
    // The start URL is handed out once: the first call resolves with it and the second resolves
    // with null.
    host.js(() -> opml.getStartIntentUrl(first));
    host.js(() -> opml.getStartIntentUrl(second));
    assertEquals("https://feeds.example/subscriptions.opml", first.getValue());
    assertTrue(second.isSettled());
    assertNull(second.getValue());

    // Only the SEND with an OPML stream produces an opmlShared event, even with its upper-case
    // .OPML; the png VIEW and the EDIT produce none.
    host.activityController.newIntent(new Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/Podcasts.OPML")));
    host.activityController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/cat.png")));
    host.activityController.newIntent(new Intent(Intent.ACTION_EDIT, Uri.parse("https://example.com/a.opml")));
    List<String> shared = jsEvents().stream().filter(event -> event.contains("opmlShared")).collect(Collectors.toList());
    assertEquals(List.of("RCTDeviceEventEmitter.emit [opmlShared, {uri=content://files/Podcasts.OPML}]"), shared);
  }

  @Test
  public void safetyNetKeyIsTheApiKeySetting() {
    AppHost host = AppHost.start();
    Promise promise = new Promise();
    host.js(() -> host.module(SafetyNetModule.class).getSafetyNetApiKey(promise));
    assertEquals(host.app.getString(R.string.google_api_key), promise.getValue());
  }

  @Test
  public void feedbackReachesSentryWithTheWarningsBeforeIt() throws Exception {
    try (TestServer sentry = new TestServer()) {
      // The DSN needs a public key before the host, so one is spliced into the server URL, and the
      // path /1 becomes the project id.
      Sentry.init(options -> options.setDsn(sentry.url("/1").replace("http://", "http://publickey@")));
      AppHost host = AppHost.start();
      // Logged before the feedback is sent, so the last expected string checks that the event
      // carries it.
      LogHelper.w("alsano_Test", "Something went wrong");
      host.js(() -> host.module(FeedbackModule.class).sendFeedback("u1", "Ann", "Love it"));
      // Sending happens asynchronously, so the loop polls for up to ten real seconds for the first
      // request.
      long deadline = System.currentTimeMillis() + 10000;
      while (sentry.requestBodies.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);

      byte[] body = sentry.requestBodies.get(0);
      // The body may be gzip-compressed, which its two leading magic bytes show, and is unpacked
      // before it is read.
      if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
        body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
      }
      String event = new String(body, StandardCharsets.UTF_8);
      for (String expected : new String[] {"\"userFeedback:u1\"", "\"feedbackUserId\":\"u1\"", "\"feedbackUserName\":\"Ann\"",
          "\"userNote\":\"Love it\"", "Feedback submitted from Ann \\u003cu1\\u003e", "alsano_Test: Something went wrong"}) {
        assertTrue(expected + " in " + event, event.contains(expected));
      }
    } finally {
      // Closed in finally so that after a failed assertion Sentry does not keep sending to the
      // closed server in later tests.
      Sentry.close();
    }
  }

  @Test
  public void smsIsStartedOnlyWhenAnAppHandlesIt() {
    AppHost host = AppHost.start();
    UtilModule util = host.module(UtilModule.class);
    host.js(() -> util.sendSms("5550100", "Listen to this"));
    // No app resolves the sms: intent, so nothing is started.
    assertNull(shadowOf(host.app).getNextStartedActivity());

    ResolveInfo smsApp = new ResolveInfo();
    smsApp.activityInfo = new ActivityInfo();
    smsApp.activityInfo.packageName = "com.example.sms";
    smsApp.activityInfo.name = "Compose";
    // Registers an app for exactly this sms: VIEW intent; the second call must then start it with
    // the number as data and the text as the sms_body extra.
    shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:5550100")), smsApp);
    host.js(() -> util.sendSms("5550100", "Listen to this"));
    Intent sms = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Uri.parse("sms:5550100"), sms.getData());
    assertEquals("Listen to this", sms.getStringExtra("sms_body"));
  }

  @Test
  public void playbackIsTrackedOnceMixpanelIsShared() throws Exception {
    // Before JS shares a Mixpanel instance, the event is dropped without any call.
    PlaybackStats.getInstance().trackEvent("Skip Forward", new HashMap<>());
    assertTrue(mixpanelCalls().isEmpty());

    try (TestServer server = new TestServer()) {
      AppHost host = AppHost.start();
      host.js(() -> host.module(RNMixpanelModule.class).sharedInstanceWithToken("token"));
      JavaOnlyMap episode = Episodes.episode(101, server.serve("/101.wav", TestServer.wav(60)), 60);
      host.play(episode, Episodes.show(), 0, episode);

      // Five seconds pass on the looper clock, and the 30 s skip below then puts the position at
      // 35 of 60 s, which is the 0.58 completion ratio checked at the end.
      idleFor(5000);
      Thread.sleep(1100); // the listen segment's stopwatch runs on real time
      // Amount 30000 is this skip in milliseconds, and the source is "Native controls" because the
      // call comes through the media controller.
      host.controller().getTransportControls().fastForward();
      idleFor(1);
      // Pausing ends the listen segment, which is tracked as the second call.
      host.js(host.module(AudioEngineModule.class)::pause);
      List<String> tracked = mixpanelCalls();
      assertEquals(2, tracked.size());
      assertTrue(tracked.get(0), tracked.get(0).startsWith("track Skip Forward {"));
      for (String property : new String[] {"\"Amount\":30000", "\"Source\":\"Native controls\"", "\"Episode ID\":101",
          "\"Show ID\":7", "\"Used Memory\":", "\"Available Native Memory\":"}) {
        assertTrue(property, tracked.get(0).contains(property));
      }
      assertTrue(tracked.get(1), tracked.get(1).startsWith("track Listen Segment {"));
      // The real-time sleep above makes $duration start with a non-zero digit.
      assertTrue(tracked.get(1), tracked.get(1).matches(".*\"Completion Ratio\":0\\.58\\d*,\"\\$duration\":[1-9].*"));
    }
  }
}
