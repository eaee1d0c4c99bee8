// Stand-in for Yoga's YogaNode (the layout engine is not available here).
package com.facebook.yoga;

public class YogaNode {
}
