// Stand-in for React Native's ReactInstanceManager. There is no JavaScript runtime: it creates one
// ReactApplicationContext, asks every package for its native modules and view managers, and hands
// the activity's lifecycle, new intents and activity results to that context.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  static final String TAG = "ReactNative";
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private final List<ViewManager> mViewManagers = new ArrayList<>();
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    mApplicationContext = applicationContext;
    mPackages = packages;
  }

  public synchronized ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public List<ViewManager> getViewManagers() {
    return mViewManagers;
  }

  /**
   * Builds the context at once on the calling thread, where React Native's manager creates it in
   * the background.
   */
  synchronized void createReactContext() {
    if (mCurrentReactContext != null) {
      return;
    }
    ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) {
      modules.addAll(reactPackage.createNativeModules(context));
      mViewManagers.addAll(reactPackage.createViewManagers(context));
    }
    context.initializeWithModules(modules);
    for (NativeModule module : modules) {
      Log.i(TAG, "Native module registered: " + module.getName());
    }
    for (ViewManager manager : mViewManagers) {
      Log.i(TAG, "View manager registered: " + manager.getName());
    }
    mCurrentReactContext = context;
  }

  public void onHostResume(Activity activity) {
    // Resuming creates the context here if it does not exist yet; React Native's onHostResume
    // creates none.
    createReactContext();
    mCurrentReactContext.onHostResume(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onHostDestroy();
    }
  }

  public void onNewIntent(Intent intent) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onNewIntent(intent);
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
