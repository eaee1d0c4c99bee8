// Stand-in for React Native's LayoutShadowNode: the layout node Yoga measures.
package com.facebook.react.uimanager;

import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaNode;

public class LayoutShadowNode {
  private final YogaNode mYogaNode = new YogaNode();
  private YogaMeasureFunction mMeasureFunction;
  private ThemedReactContext mThemedContext;

  public void setMeasureFunction(YogaMeasureFunction measureFunction) {
    mMeasureFunction = measureFunction;
  }

  public void setThemedContext(ThemedReactContext themedContext) {
    mThemedContext = themedContext;
  }

  public final ThemedReactContext getThemedContext() {
    return mThemedContext;
  }

  /** Measures the node as Yoga would, with no constraints; 0 when it has no measure function. */
  public long measure() {
    return mMeasureFunction == null ? 0
        : mMeasureFunction.measure(mYogaNode, Float.NaN, YogaMeasureMode.UNDEFINED, Float.NaN, YogaMeasureMode.UNDEFINED);
  }
}
