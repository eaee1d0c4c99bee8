// Stand-in for Yoga's YogaMeasureOutput: a width and a height packed into one long.
package com.facebook.yoga;

public class YogaMeasureOutput {
  public static long make(float width, float height) {
    return ((long) Float.floatToRawIntBits(width)) << 32 | (Float.floatToRawIntBits(height) & 0xFFFFFFFFL);
  }

  public static float getHeight(long measureOutput) {
    return Float.intBitsToFloat((int) measureOutput);
  }
}
