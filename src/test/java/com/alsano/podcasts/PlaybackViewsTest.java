/*
 * Checks the native playback views React Native creates through the app's view managers: the
 * play/pause button and touch target, the scrubber, the skip buttons and the time label. Views are
 * created by React class name from the ReactInstanceManager's managers and configured through the
 * managers' prop setters. They are then attached to the visible activity's content view, laid out,
 * and fed values published on NativePlaybackStream. Their responses are read from their own text,
 * alpha and progress, from the ACTION_MEDIA_BUTTON service starts they cause, from events sent to
 * JS, and from Mixpanel's log lines.
 */
package com.alsano.podcasts;

import static com.alsano.podcasts.AppHost.idleMain;
import static com.alsano.podcasts.AppHost.jsEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream.PlaybackInfo;
import com.alsano.podcasts.audioplayer.views.PlayPauseButton;
import com.alsano.podcasts.audioplayer.views.PlayPauseButtonManager;
import com.alsano.podcasts.audioplayer.views.PlayPauseTouchTargetManager;
import com.alsano.podcasts.audioplayer.views.Scrubber;
import com.alsano.podcasts.audioplayer.views.ScrubberManager;
import com.alsano.podcasts.audioplayer.views.SkipButton;
import com.alsano.podcasts.audioplayer.views.SkipButtonManager;
import com.alsano.podcasts.audioplayer.views.TimeLabel;
import com.alsano.podcasts.audioplayer.views.TimeLabelManager;
import com.alsano.podcasts.mixpanel.RNMixpanelModule;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.yoga.YogaMeasureOutput;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The native playback views, created and set up by their view managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackViewsTest {
  private TestServer server;
  private AppHost host;
  private ThemedReactContext context;
  private AudioEngineModule engine;

  @Before
  public void setUp() throws Exception {
    server = new TestServer();
    host = AppHost.start();
    host.activityController.visible();
    // The themed context pairs the app's React context with this activity, as createView receives
    // it.
    context = new ThemedReactContext((ReactApplicationContext) host.reactContext(), host.activity);
    engine = host.module(AudioEngineModule.class);
  }

  @After
  public void tearDown() {
    AppHost.shutdown();
    server.close();
  }

  @SuppressWarnings("unchecked")
  private <T extends View> T create(String name) {
    // Returns the view from the first manager whose getName matches; an unknown name fails the
    // test with that name.
    for (ViewManager manager : ((MainApplication) host.app).getReactNativeHost().getReactInstanceManager().getViewManagers()) {
      if (manager.getName().equals(name)) return (T) manager.createView(context);
    }
    throw new AssertionError(name);
  }

  private <T extends ViewManager> T manager(Class<T> type) {
    // Returns the first manager that is an instance of type; none fails the test with the class.
    for (ViewManager manager : ((MainApplication) host.app).getReactNativeHost().getReactInstanceManager().getViewManagers()) {
      if (type.isInstance(manager)) return type.cast(manager);
    }
    throw new AssertionError(type);
  }

  /** Puts the view on screen, laid out at the given size. */
  private void attach(View view, int width, int height) {
    ((ViewGroup) host.activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(width, height));
    // Measuring with EXACTLY specs and laying out at the origin gives the view exactly the
    // requested size.
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, width, height);
    idleMain();
  }

  private static void publish(PlaybackInfo.Builder builder) {
    // idleMain after publishing lets the views handle the delivered value before the asserts read
    // them.
    NativePlaybackStream.getInstance().threadSafeAccept(builder.build());
    idleMain();
  }

  private static PlaybackInfo.Builder playing(boolean isPlaying) {
    // A PlaybackInfo for episode 101 with a 600 s duration; callers add further fields before
    // publishing.
    return new PlaybackInfo.Builder((PlaybackInfo) null).episodeId(101).playableDuration(600).isPlaying(isPlaying);
  }

  private static void touch(View view, int action, float x) {
    // Down and event times are both now. y is fixed at 5, inside the 60 px and 100 px tall views
    // used here.
    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    idleMain();
  }

  /** The media button the view asked AudioService to handle. */
  private int mediaButtonSent() {
    Intent intent = shadowOf(host.app).getNextStartedService();
    // Skips starts with other actions; if none is a media button, assertNotNull fails.
    while (intent != null && !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      intent = shadowOf(host.app).getNextStartedService();
    }
    assertNotNull(intent);
    // The key code comes from the KeyEvent the view put in EXTRA_KEY_EVENT.
    return ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode();
  }

  private void stage(int durationSeconds, double position) {
    JavaOnlyMap episode = Episodes.episode(101, "http://127.0.0.1:1/101.wav", durationSeconds);
    host.js(() -> engine.stageEpisode(episode, Episodes.show(), position));
  }

  @Test
  public void playPauseButtonFollowsTheStreamAndSendsTheButtonOrStartEpisode() {
    PlayPauseButtonManager manager = manager(PlayPauseButtonManager.class);
    PlayPauseButton button = create(PlayPauseButtonManager.REACT_CLASS);
    // The glyphs are plain strings shown as text on the button's TextView child.
    manager.setPlayGlyph(button, "P");
    manager.setPauseGlyph(button, "||");
    manager.setColor(button, Color.WHITE);
    manager.setEnableTouchHandling(button, true);
    attach(button, 100, 100);
    TextView glyph = (TextView) button.getChildAt(0);
    assertEquals("P", glyph.getText().toString());
    assertEquals(Color.WHITE, glyph.getCurrentTextColor());
    // Before the stream has a value, a tap asks the service to resume what it saved.
    assertNull(NativePlaybackStream.getInstance().getLatestValue());
    glyph.performClick();
    assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, mediaButtonSent());

    // Once the stream says playing, the pause glyph shows and a tap sends KEYCODE_MEDIA_PAUSE.
    publish(playing(true));
    assertEquals("||", glyph.getText().toString());
    glyph.performClick();
    assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, mediaButtonSent());

    publish(playing(false));
    assertEquals("P", glyph.getText().toString());
    // While pressed the glyph dims to 0.2 alpha; release restores 1 and acts as a tap.
    touch(glyph, MotionEvent.ACTION_DOWN, 5);
    assertEquals(0.2f, glyph.getAlpha(), 0);
    touch(glyph, MotionEvent.ACTION_UP, 5);
    assertEquals(1f, glyph.getAlpha(), 0);
    assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, mediaButtonSent());

    // For a staged episode the tap goes to JS as a startEpisode event on the button's view id, not
    // as a media button.
    publish(playing(false).isOnlyStaged(true));
    glyph.performClick();
    assertTrue(jsEvents().contains("RCTEventEmitter.receiveEvent [" + button.getId() + ", startEpisode, {}]"));

    // With touch handling off the tap does nothing, so the startEpisode count stays at 1.
    manager.setEnableTouchHandling(button, false);
    glyph.performClick();
    assertEquals(1, jsEvents().stream().filter(event -> event.contains("startEpisode")).count());
  }

  @Test
  public void touchTargetReleaseTogglesWithOpacityFeedback() {
    PlayPauseTouchTargetManager manager = manager(PlayPauseTouchTargetManager.class);
    ReactViewGroup target = create(PlayPauseTouchTargetManager.REACT_CLASS);
    try {
      // The setter is looked up with the view's runtime class as its parameter type, so it must be
      // declared for exactly that class; any reflection failure fails the test.
      PlayPauseTouchTargetManager.class.getMethod("setUseOpacityFeedback", target.getClass(), boolean.class)
          .invoke(manager, target, true);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    attach(target, 100, 100);

    publish(playing(true));
    // With opacity feedback on, the target dims while pressed and toggles on release; since the
    // stream says playing, it sends pause.
    touch(target, MotionEvent.ACTION_DOWN, 5);
    assertEquals(0.2f, target.getAlpha(), 0);
    touch(target, MotionEvent.ACTION_UP, 5);
    assertEquals(1f, target.getAlpha(), 0);
    assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, mediaButtonSent());

    publish(playing(true).isOnlyStaged(true));
    touch(target, MotionEvent.ACTION_DOWN, 5);
    touch(target, MotionEvent.ACTION_UP, 5);
    assertTrue(jsEvents().contains("RCTEventEmitter.receiveEvent [" + target.getId() + ", startEpisode, {}]"));
  }

  @Test
  public void scrubberFollowsTheStreamAndSeeksOnRelease() throws Exception {
    JavaOnlyMap episode = Episodes.episode(101, server.serve("/101.wav", TestServer.wav(60)), 60);
    // A 60 s episode is played and then paused, so the scrubber gets a max of 60 (one step per
    // second) and a release has something to seek.
    host.play(episode, Episodes.show(), 0, episode);
    host.js(engine::pause);

    Scrubber scrubber = create(ScrubberManager.REACT_CLASS);
    TimeLabel label = create(TimeLabelManager.REACT_CLASS);
    attach(scrubber, 1000, 60);
    attach(label, 200, 50);
    assertEquals(60, scrubber.getMax());

    // Dragging from x 500 to 520 on the 1000 px scrubber stages a seek without applying it. The
    // stream's staged seek position and the time label both show the dragged second, as 0:ss
    // because it is under a minute.
    touch(scrubber, MotionEvent.ACTION_DOWN, 500);
    touch(scrubber, MotionEvent.ACTION_MOVE, 520);
    idleMain();
    int staged = scrubber.getProgress();
    assertEquals(staged, NativePlaybackStream.getInstance().getLatestValue().getStagedSeekPosition());
    assertEquals(String.format("0:%02d", staged), label.getText().toString());
    touch(scrubber, MotionEvent.ACTION_UP, 520);
    idleMain();
    // Release seeks to the staged second, in milliseconds, and resets the staged seek to -1.
    assertEquals(staged * 1000L, host.controller().getPlaybackState().getPosition());
    assertEquals(-1, NativePlaybackStream.getInstance().getLatestValue().getStagedSeekPosition());
  }

  @Test
  public void scrubberTintsAndMeasures() {
    ScrubberManager manager = manager(ScrubberManager.class);
    Scrubber scrubber = create(ScrubberManager.REACT_CLASS);
    // A thumb tint sets a color filter on the thumb's current drawable; null removes it.
    manager.setThumbTintColor(scrubber, Color.RED);
    assertNotNull(scrubber.getThumb().getCurrent().getColorFilter());
    manager.setThumbTintColor(scrubber, null);
    assertNull(scrubber.getThumb().getCurrent().getColorFilter());
    manager.setMinimumTrackTintColor(scrubber, Color.GREEN);
    manager.setMaximumTrackTintColor(scrubber, Color.BLUE);
    // The progress layer is wrapped in a ScaleDrawable, so its tint is checked on the wrapped
    // drawable; the background layer carries its own filter.
    LayerDrawable track = (LayerDrawable) scrubber.getProgressDrawable().getCurrent();
    assertNotNull(((ScaleDrawable) track.findDrawableByLayerId(android.R.id.progress)).getDrawable().getCurrent().getColorFilter());
    assertNotNull(track.findDrawableByLayerId(android.R.id.background).getColorFilter());

    // The manager's shadow node measures the scrubber for layout. It needs a themed context,
    // yields a positive height, and gives the same packed size on a second call.
    LayoutShadowNode node = manager.createShadowNodeInstance();
    node.setThemedContext(context);
    assertEquals(manager.getShadowNodeClass(), node.getClass());
    long size = node.measure();
    assertTrue(YogaMeasureOutput.getHeight(size) > 0);
    assertEquals(size, node.measure());
  }

  @Test
  public void skipButtonMovesAStagedEpisodeOrSendsTheButtonAndIsTracked() {
    // Mixpanel is given a token first, so the skip is tracked and logged under MixpanelAPI.TAG.
    host.js(() -> host.module(RNMixpanelModule.class).sharedInstanceWithToken("token"));
    SkipButtonManager manager = manager(SkipButtonManager.class);
    SkipButton forward = create(SkipButtonManager.REACT_CLASS);
    manager.setSkipDirection(forward, "Forward");
    manager.setGlyph(forward, ">>");
    SkipButton back = create(SkipButtonManager.REACT_CLASS);
    // A null direction falls back to the default, which the asserts show is skipping back.
    manager.setSkipDirection(back, null);
    attach(forward, 100, 100);
    attach(back, 100, 100);
    TextView forwardGlyph = (TextView) forward.getChildAt(0);
    TextView backGlyph = (TextView) back.getChildAt(0);

    // With a staged episode the buttons move the staged position instead of sending a media key.
    // Staged at 25 s of 40 s with a tracked amount of 30, forward would reach 55 s and stops at
    // the 40 s duration; staged at 5 s, back ends at 0.
    stage(40, 25);
    forwardGlyph.performClick();
    assertEquals(40, NativePlaybackStream.getInstance().getLatestValue().getPlaybackPosition());
    stage(40, 5);
    backGlyph.performClick();
    assertEquals(0, NativePlaybackStream.getInstance().getLatestValue().getPlaybackPosition());
    // The first log line under the tag is the forward skip, carrying its amount, episode, show and
    // source properties.
    String tracked = ShadowLog.getLogsForTag(MixpanelAPI.TAG).get(0).msg;
    assertTrue(tracked, tracked.startsWith("track Skip Forward {"));
    for (String property : new String[] {"\"Amount\":\"30\"", "\"Episode ID\":101", "\"Show ID\":7", "\"Source\":\"App controls\""}) {
      assertTrue(property, tracked.contains(property));
    }

    // Once the episode is no longer only staged, the same taps send fast-forward and rewind media
    // keys.
    publish(new PlaybackInfo.Builder(NativePlaybackStream.getInstance().getLatestValue()).isOnlyStaged(false));
    forwardGlyph.performClick();
    assertEquals(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, mediaButtonSent());
    backGlyph.performClick();
    assertEquals(KeyEvent.KEYCODE_MEDIA_REWIND, mediaButtonSent());
  }

  @Test
  public void timeLabelShowsElapsedOrRemainingTimeWithItsProps() {
    TimeLabelManager manager = manager(TimeLabelManager.class);
    TimeLabel elapsed = create(TimeLabelManager.REACT_CLASS);
    TimeLabel remaining = create(TimeLabelManager.REACT_CLASS);
    manager.setShow(remaining, "REMAINING");
    attach(elapsed, 200, 50);
    attach(remaining, 200, 50);

    // 3725 s is 1:02:05, and 3735 - 3725 leaves 10 s, shown as -0:10.
    publish(playing(true).playableDuration(3735).playbackPosition(3725));
    assertEquals("1:02:05", elapsed.getText().toString());
    assertEquals("-0:10", remaining.getText().toString());
    // A position past the duration, 125 s of 100, still shows elapsed 2:05, while remaining stops
    // at 0:00 instead of going negative.
    publish(playing(true).playableDuration(100).playbackPosition(125));
    assertEquals("2:05", elapsed.getText().toString());
    assertEquals("0:00", remaining.getText().toString());

    manager.setTextAlign(elapsed, "center");
    // center maps to horizontal center gravity; an unknown value such as justify throws.
    assertEquals(Gravity.CENTER_HORIZONTAL, elapsed.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    try {
      manager.setTextAlign(elapsed, "justify");
      fail();
    } catch (JSApplicationIllegalArgumentException expected) {
      // An unknown alignment is rejected.
    }
    manager.setColor(elapsed, Color.RED);
    assertEquals(Color.RED, elapsed.getCurrentTextColor());
    JavaOnlyMap fontStyle = new JavaOnlyMap();
    fontStyle.putDouble("fontSize", 18);
    fontStyle.putString("fontFamily", "monospace");
    manager.setFontStyle(elapsed, fontStyle);
    // fontSize is in dp, so the pixel size is 18 times the display density.
    assertEquals(18 * host.app.getResources().getDisplayMetrics().density, elapsed.getTextSize(), 0.01);
    // A removed fontStyle prop leaves the font as it was.
    manager.setFontStyle(elapsed, null);
    assertEquals(18 * host.app.getResources().getDisplayMetrics().density, elapsed.getTextSize(), 0.01);
  }
}
