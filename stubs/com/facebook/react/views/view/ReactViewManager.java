// Stand-in for React Native's ReactViewManager (the "View" component).
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/**
 * Has none of the real manager's props.
 */
public class ReactViewManager extends ViewGroupManager<ReactViewGroup> {
  @Override
  public String getName() {
    return "RCTView";
  }

  @Override
  public ReactViewGroup createViewInstance(ThemedReactContext context) {
    return new ReactViewGroup(context);
  }
}
