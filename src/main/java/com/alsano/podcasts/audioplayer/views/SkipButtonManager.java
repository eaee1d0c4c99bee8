/*
 * Registers SkipButton as the PlaybackSkipButton React component and maps its color, height, glyph
 * and skip-direction props onto the view's setters.
 */
package com.alsano.podcasts.audioplayer.views;

import android.graphics.Color;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

@ReactModule(name = SkipButtonManager.REACT_CLASS)
public class SkipButtonManager extends SimpleViewManager<SkipButton> {

    public static final String REACT_CLASS = "PlaybackSkipButton";

    @Override
    protected SkipButton createViewInstance(ThemedReactContext reactContext) {
        return new SkipButton(reactContext);
    }

    /**
     * Without a color prop the transparent default applies, which makes the glyph invisible.
     */
    @ReactProp(name = "color", customType = "Color", defaultInt = Color.TRANSPARENT)
    public void setColor(SkipButton button, int color) {
        button.setTextColor(color);
    }

    @ReactProp(name = "height", defaultFloat = 20f)
    public void setHeight(SkipButton button, float height) {
        // Height becomes the glyph's text size in dip, with a default of 20.
        button.setTextSize(height);
    }

    @ReactProp(name = "glyph")
    public void setGlyph(SkipButton button, String glyph) {
        button.setText(glyph);
    }

    @ReactProp(name = "skipDirection")
    public void setSkipDirection(SkipButton button, String direction) {
        // The match ignores case, so "Forward" or "FORWARD" select forward, while null or any
        // other value, such as "back", selects backward.
        if("forward".equalsIgnoreCase(direction)) {
            button.setDirection(SkipButton.Direction.FORWARD);
        } else {
            button.setDirection(SkipButton.Direction.BACKWARD);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
