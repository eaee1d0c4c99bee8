/*
 * Hosts the React Native root component "Alsano" and ties Android lifecycle events to the app's
 * native modules. Launch options and configuration changes both map the night-mode bits to "dark"
 * or "light": the first as initial props, the second as an event through NativeSettingsModule.
 * Start, pause, resume, stop and destroy reach the AudioEngineModule singleton whenever it exists,
 * and each start also hands the current intent to Branch and OpmlModule.
 */
package com.alsano.podcasts;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import io.branch.rnbranch.RNBranchModule;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
  private static final String TAG = LogHelper.makeLogTag(MainActivity.class);

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {

      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }

      @Override
      protected Bundle getLaunchOptions() {
        // Masked night bits equal to UI_MODE_NIGHT_YES give "dark"; NIGHT_NO and undefined both
        // give "light". The bundle becomes the root component's initial props.
        Configuration configuration = MainActivity.this.getResources().getConfiguration();
        String interfaceStyle =
            (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                ? "dark"
                : "light";
        Bundle bundle = new Bundle();
        bundle.putString("interfaceStyle", interfaceStyle);
        return bundle;
      }
    };
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    String newInterfaceStyle =
        (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            ? "dark"
            : "light";
    LogHelper.i(TAG, "Configuration changed - new UI mode: " + newInterfaceStyle);
    // Null until the React host has built its modules, so a change before then is logged but not
    // sent.
    NativeSettingsModule nativeSettingsModule = NativeSettingsModule.getInstance();
    if (nativeSettingsModule != null) nativeSettingsModule.sendInterfaceStyleChangeEvent(newInterfaceStyle);
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The splash is shown and the theme swapped before the base onCreate runs, so the activity is
    // created with AppTheme while the splash covers it.
    SplashScreen.show(this, R.style.SplashScreenTheme);
    setTheme(R.style.AppTheme); // switch from SplashScreenTheme to AppTheme
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Branch init
    RNBranchModule.initSession(getIntent().getData(), this);
    // Initialize audio
    if (AudioEngineModule.getInstance() != null) AudioEngineModule.getInstance().init();
    // Check for start intent (e.g. shared OPML)
    OpmlModule.onStartActivity(getIntent());
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Stop and destroy both release the audio engine, differing only in the flag passed.
    if (AudioEngineModule.getInstance() != null) AudioEngineModule.getInstance().destroy(false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (AudioEngineModule.getInstance() != null) AudioEngineModule.getInstance().destroy(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AudioEngineModule audioEngineModule = AudioEngineModule.getInstance();
    if (audioEngineModule != null) audioEngineModule.onActivityPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AudioEngineModule audioEngineModule = AudioEngineModule.getInstance();
    if (audioEngineModule != null) audioEngineModule.onActivityResume(this);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Storing the new intent makes the next onStart pass it, not the launch intent, to Branch and
    // OpmlModule.
    setIntent(intent);
    super.onNewIntent(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are also forwarded to the Facebook SDK callback manager held statically by
    // MainApplication.
    MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected String getMainComponentName() {
    return "Alsano";
  }
}
