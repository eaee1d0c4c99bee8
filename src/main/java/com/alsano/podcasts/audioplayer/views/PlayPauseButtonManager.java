/*
 * Exposes PlayPauseButton to React Native as the PlaybackPlayPauseButton component, maps its props
 * onto the view's setters, and registers the startEpisode event so JS receives it through an
 * onStartEpisode handler.
 */
package com.alsano.podcasts.audioplayer.views;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

@ReactModule(name = PlayPauseButtonManager.REACT_CLASS)
public class PlayPauseButtonManager extends SimpleViewManager<PlayPauseButton> {

    public static final String REACT_CLASS = "PlaybackPlayPauseButton";

    @Override
    protected PlayPauseButton createViewInstance(ThemedReactContext reactContext) {
        return new PlayPauseButton(reactContext);
    }

    /**
     * Without a color prop the transparent default applies, which makes the glyph invisible.
     */
    @ReactProp(name = "color", customType = "Color", defaultInt = Color.TRANSPARENT)
    public void setColor(PlayPauseButton button, int color) {
        button.setTextColor(color);
    }

    /**
     * Height becomes the glyph's text size in dip, with a default of 20; the wrap-content text
     * view then sizes the button.
     */
    @ReactProp(name = "height", defaultFloat = 20f)
    public void setHeight(PlayPauseButton button, float height) {
        button.setTextSize(height);
    }

    @ReactProp(name = "playGlyph")
    public void setPlayGlyph(PlayPauseButton button, String glyph) {
        button.setPlayGlyph(glyph);
    }

    @ReactProp(name = "pauseGlyph")
    public void setPauseGlyph(PlayPauseButton button, String glyph) {
        button.setPauseGlyph(glyph);
    }

    @ReactProp(name = "enableTouchHandling")
    public void setEnableTouchHandling(PlayPauseButton button, boolean enable) {
        button.setTouchHandlingEnabled(enable);
    }

    @Nullable
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // The bubbled registration name links the native startEpisode event raised by the button
        // to a JS prop named onStartEpisode.
        return MapBuilder.builder()
                .put("startEpisode",
                        MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onStartEpisode")))
                .build();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
