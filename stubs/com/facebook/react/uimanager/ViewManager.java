// Stand-in for React Native's ViewManager: creates the native view of a JavaScript component.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.Map;

public abstract class ViewManager<T extends View, C extends LayoutShadowNode> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  public C createShadowNodeInstance() {
    return null;
  }

  public Class getShadowNodeClass() {
    return LayoutShadowNode.class;
  }

  public Map getExportedCustomBubblingEventTypeConstants() {
    return null;
  }
}
