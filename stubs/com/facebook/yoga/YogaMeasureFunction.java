// Stand-in for Yoga's YogaMeasureFunction.
package com.facebook.yoga;

public interface YogaMeasureFunction {
  long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode);
}
