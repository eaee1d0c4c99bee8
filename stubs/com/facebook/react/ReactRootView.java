// Stand-in for React Native's ReactRootView: holds what the app was started with; nothing renders.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private Bundle mAppProperties;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    // Only builds the context; nothing is attached or rendered, unlike React Native's root view.
    reactInstanceManager.createReactContext();
    Log.i(ReactInstanceManager.TAG, "Running application " + moduleName + " with launch options " + initialProperties);
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }

  public Bundle getAppProperties() {
    return mAppProperties;
  }
}
