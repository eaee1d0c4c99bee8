/*
 * Starts the app under Robolectric through AppHost and checks what startup wired together:
 * services, theme, the React root view the activity shows, the native modules and view managers,
 * and the audio engine's link to the playback service's media session. tearDown shuts the host
 * down after each test.
 */
package com.alsano.podcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alsano.podcasts.mixpanel.RNMixpanelModule;
import com.facebook.react.ReactRootView;
import com.facebook.react.uimanager.ViewManager;
import com.pixplicity.easyprefs.library.Prefs;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the app, and the README's start command: AppHost plays the host's part,
 * and the console shows what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @After
  public void tearDown() {
    AppHost.shutdown();
  }

  @Test
  public void appStartsWithModulesViewManagersAndAudioEngineConnected() {
    // Sending Robolectric's log to standard output makes the Log.i lines from startup, such as
    // each registered native module and view manager, show up in the console.
    ShadowLog.stream = System.out;
    AppHost host = AppHost.start();

    assertNotNull(MainApplication.getApplication().getFetch());
    assertNotNull(Prefs.getPreferences());
    assertEquals(R.style.AppTheme, host.activity.getThemeResId());

    // The first child of the content frame is the view the activity passed to setContentView,
    // which is the React root view.
    ReactRootView rootView = (ReactRootView) ((ViewGroup) host.activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(rootView instanceof RNGestureHandlerEnabledRootView);
    assertEquals("Alsano", rootView.getJSModuleName());
    assertEquals("light", rootView.getAppProperties().getString("interfaceStyle"));

    for (Class<?> module : new Class<?>[] {AudioEngineModule.class, DownloadModule.class, FeedbackModule.class,
        NativeSettingsModule.class, OpmlModule.class, SafetyNetModule.class, UtilModule.class, RNMixpanelModule.class}) {
      // asSubclass throws if a listed class is not a NativeModule, and the simple name becomes the
      // failure message, naming the module the context lacks.
      assertNotNull(module.getSimpleName(), host.reactContext().getNativeModule(module.asSubclass(com.facebook.react.bridge.NativeModule.class)));
    }
    List<String> viewManagers = ((MainApplication) host.app).getReactNativeHost().getReactInstanceManager()
        .getViewManagers().stream().map(ViewManager::getName).collect(Collectors.toList());
    // List equality is positional, so the packages must produce the managers in exactly this
    // order, with no extra or duplicate names.
    assertEquals(List.of("PlaybackPlayPauseButton", "PlaybackPlayPauseTouchTarget", "PlaybackScrubber",
        "PlaybackSkipButton", "PlaybackTimeLabel"), viewManagers);

    // AudioEngine reached AudioService's session through the media browser.
    assertEquals(host.service.getSessionToken(), host.controller().getSessionToken());
  }
}
