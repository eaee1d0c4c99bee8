package com.alsano.podcasts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.alsano.podcasts.audioplayer.AudioService;
import com.alsano.podcasts.audioplayer.model.NativePlaybackStream;
import com.alsano.podcasts.audioplayer.model.ProgressObservables;
import com.alsano.podcasts.mixpanel.RNMixpanelModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for the app under Robolectric: creates AudioService and hands its binder
 * to bindService, launches MainActivity through create, start and resume (MainApplication comes
 * from the manifest), and calls native modules the way React Native does, from its own
 * native-modules thread.
 */
public class AppHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public AudioService service;
  public ActivityController<MainActivity> activityController;
  public MainActivity activity;
  private HandlerThread jsThread;
  /** The host of the running test; its service and timers would outlive the test. */
  private static AppHost current;

  public static AppHost start() {
    AppHost host = new AppHost();
    host.startService();
    host.activityController = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    host.activity = host.activityController.get();
    idleUntil(() -> host.controller() != null);
    return host;
  }

  /** The service as Android creates it, with its binder handed to bindService. */
  public void startService() {
    current = this;
    resetProcessState();
    service = Robolectric.setupService(AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    idleMain();
  }

  /** Ends what the test started: the service with its player and timers, and the JS thread. */
  public static void shutdown() {
    if (current == null) return;
    if (current.service != null) {
      current.service.onDestroy();
      idleMain();
    }
    if (current.jsThread != null) current.jsThread.quitSafely();
    current = null;
  }

  /** Starts the episode with its playlist as JavaScript does, and waits until it plays. */
  public void play(JavaOnlyMap episode, JavaOnlyMap show, double position, JavaOnlyMap... playlist) {
    AudioEngineModule engine = module(AudioEngineModule.class);
    js(() -> engine.startEpisode(episode, show, position, 1, Episodes.playlist(playlist), Episodes.showsById()));
    idleUntil(() -> controller().getPlaybackState() != null
        && controller().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
  }

  public MediaControllerCompat controller() {
    return MediaControllerCompat.getMediaController(activity);
  }

  public ReactContext reactContext() {
    return ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
  }

  public <T extends NativeModule> T module(Class<T> type) {
    return reactContext().getNativeModule(type);
  }

  /** Runs a JavaScript call on the native-modules thread and waits for it to return. */
  public void js(Runnable call) {
    if (jsThread == null) {
      jsThread = new HandlerThread("mqt_native_modules");
      jsThread.start();
    }
    CountDownLatch done = new CountDownLatch(1);
    Throwable[] failure = new Throwable[1];
    new Handler(jsThread.getLooper()).post(() -> {
      try {
        call.run();
      } catch (Throwable t) {
        failure[0] = t;
      }
      done.countDown();
    });
    try {
      if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("JS call timed out");
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (failure[0] != null) throw new AssertionError(failure[0]);
    idleMain();
  }

  /** The events the app sent to JavaScript, in order, as the React Native stand-in logged them. */
  public static List<String> jsEvents() {
    return ShadowLog.getLogsForTag(ReactContext.JS_LOG_TAG).stream().map(item -> item.msg).collect(Collectors.toList());
  }

  public static List<String> jsEvents(String name) {
    return jsEvents().stream().filter(event -> event.contains("name=" + name + ",")).collect(Collectors.toList());
  }

  public static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper's clock move on by the given time, running what falls due. */
  public static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Idles the main looper until the condition holds, while other threads do their work. */
  public static void idleUntil(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      idleMain();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("Condition not met in time");
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * The process-wide singletons outlive a Robolectric test's application; each test starts with
   * them as a new process would.
   */
  @SuppressWarnings("unchecked")
  private static void resetProcessState() {
    try {
      setStatic(NativePlaybackStream.class, "INSTANCE", null);
      setStatic(RNMixpanelModule.class, "sharedInstance", null);
      ((Map<Long, ?>) getStatic(ProgressObservables.class, "subjects")).clear();
      AppDatabase database = (AppDatabase) getStatic(AppDatabase.class, "INSTANCE");
      if (database != null) {
        AppDatabase.queryExecutor.submit(() -> { }).get();
        database.close();
        setStatic(AppDatabase.class, "INSTANCE", null);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static Object getStatic(Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
