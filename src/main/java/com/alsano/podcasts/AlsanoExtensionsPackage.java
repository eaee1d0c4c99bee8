/*
 * Registers the app's own React Native bridge modules and native view managers with the React
 * host, which asks this package for both lists while setting up the bridge. While building the
 * module list it also reads a system setting and, when that setting is the string "true", turns
 * Firebase Analytics collection off before returning.
 */
package com.alsano.podcasts;

import android.provider.Settings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alsano.podcasts.audioplayer.views.PlayPauseButtonManager;
import com.alsano.podcasts.audioplayer.views.PlayPauseTouchTargetManager;
import com.alsano.podcasts.audioplayer.views.ScrubberManager;
import com.alsano.podcasts.audioplayer.views.SkipButtonManager;
import com.alsano.podcasts.audioplayer.views.TimeLabelManager;
import com.alsano.podcasts.mixpanel.RNMixpanelModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlsanoExtensionsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every module gets the same React context, and a fresh instance of each is made on every
        // call, so modules that store themselves as static singletons in their constructors are
        // replaced each time.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AudioEngineModule(reactContext));
        modules.add(new DownloadModule(reactContext));
        modules.add(new FeedbackModule(reactContext));
        modules.add(new NativeSettingsModule(reactContext)); // Listens for system settings changes and notifies JS
        modules.add(new OpmlModule(reactContext)); // Receives shared files and sends them to JS via event emitter
        modules.add(new SafetyNetModule(reactContext)); // Google Play Services device attestation API
        modules.add(new UtilModule(reactContext)); // Miscellaneous utility functions callable from JS
        modules.add(new RNMixpanelModule(reactContext));

        // Disable Firebase Analytics on end-to-end test lab instance
        if (
          "true".equals(
              Settings.System.getString(
                  reactContext.getContentResolver(), "firebase.test.lab")
        )) {
          // Reached only when the setting is exactly "true"; a missing setting comes back as null,
          // which the literal-first equals treats as no match, so analytics stays on.
          FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(reactContext);
          firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        }

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The five view managers are built fresh for each call and returned in a fixed-size list.
        return Arrays.<ViewManager>asList(
            new PlayPauseButtonManager(),
            new PlayPauseTouchTargetManager(),
            new ScrubberManager(),
            new SkipButtonManager(),
            new TimeLabelManager()
        );
    }
}
