/*
 * Registers Scrubber as the PlaybackScrubber React component, with a custom shadow node so layout
 * can size it and props that tint its thumb and track. The shadow node gives the layout engine the
 * natural size of a freshly measured seek bar, computed once per node. Each tint prop applies a
 * SRC_IN color filter to the thumb, or to the progress or background layer of the track drawable,
 * and a null color clears it.
 */
package com.alsano.podcasts.audioplayer.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;

@ReactModule(name = ScrubberManager.REACT_CLASS)
public class ScrubberManager extends SimpleViewManager<Scrubber> {
    public static final String REACT_CLASS = "PlaybackScrubber";
    /**
     * The default seek bar style attribute, used for both the measuring copy and the real views so
     * their sizes agree.
     */
    private static final int STYLE = android.R.attr.seekBarStyle;

    static class ScrubberShadowNode extends LayoutShadowNode implements YogaMeasureFunction {
        private int mWidth;
        private int mHeight;
        /**
         * Set after the first measure so the throwaway Scrubber is built only once per node.
         */
        private boolean mMeasured;

        private ScrubberShadowNode() {
            // Registering itself as the measure function makes the layout engine call measure for
            // this leaf node instead of treating it as an empty view.
            initMeasureFunction();
        }

        private void initMeasureFunction() {
            setMeasureFunction(this);
        }

        @Override
        public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
            // Measure a throwaway scrubber once and reuse its natural size
            if (!mMeasured) {
                Scrubber seekBar = new Scrubber(getThemedContext(), null, STYLE);
                // Unspecified specs ask the seek bar for its natural size and ignore the width and
                // height offered by the layout engine.
                int unspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // This copy is never attached to a window, so its attach listener never subscribes
                // it to the playback stream.
                seekBar.measure(unspec, unspec);

                mWidth = seekBar.getMeasuredWidth();
                mHeight = seekBar.getMeasuredHeight();
                mMeasured = true;
            }
            return YogaMeasureOutput.make(mWidth, mHeight);
        }
    }

    @Override
    public LayoutShadowNode createShadowNodeInstance() {
        return new ScrubberShadowNode();
    }

    @Override
    public Class getShadowNodeClass() {
        // Must name the same class that createShadowNodeInstance returns.
        return ScrubberShadowNode.class;
    }

    @Override
    protected Scrubber createViewInstance(ThemedReactContext reactContext) {
        return new Scrubber(reactContext, null, STYLE);
    }

    @ReactProp(name = "thumbTintColor", customType = "Color")
    public void setThumbTintColor(Scrubber view, @Nullable Integer color) {
        if (color == null) {
            view.getThumb().clearColorFilter();
        } else {
            // SRC_IN keeps the drawable's shape and replaces its color, so a white thumb is drawn
            // entirely in the given color.
            view.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @ReactProp(name = "minimumTrackTintColor", customType = "Color")
    public void setMinimumTrackTintColor(Scrubber view, @Nullable Integer color) {
        Drawable progressDrawable = view.getProgressDrawable();
        // getCurrent unwraps a state-based progress drawable; the cast requires the result to be a
        // LayerDrawable with progress and background layers.
        LayerDrawable currentDrawable = (LayerDrawable) progressDrawable.getCurrent();
        Drawable progressLayerDrawable = currentDrawable.findDrawableByLayerId(android.R.id.progress);
        if (color == null) {
            progressLayerDrawable.clearColorFilter();
        } else {
            progressLayerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @ReactProp(name = "maximumTrackTintColor", customType = "Color")
    public void setMaximumTrackTintColor(Scrubber view, @Nullable Integer color) {
        Drawable progressDrawable = view.getProgressDrawable();
        LayerDrawable currentDrawable = (LayerDrawable) progressDrawable.getCurrent();
        // The background layer is the unfilled part of the track, so this tints the track past the
        // thumb.
        Drawable progressLayerDrawable = currentDrawable.findDrawableByLayerId(android.R.id.background);
        if (color == null) {
            progressLayerDrawable.clearColorFilter();
        } else {
            progressLayerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
