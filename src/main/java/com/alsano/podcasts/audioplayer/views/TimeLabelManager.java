/*
 * Exposes TimeLabel to React Native under the component name PlaybackTimeLabel. React creates one
 * label per component instance through createViewInstance. It calls the annotated setters whenever
 * the matching JS prop changes, and each setter turns the JS value into the Android view setting.
 */
package com.alsano.podcasts.audioplayer.views;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

@ReactModule(name = TimeLabelManager.REACT_CLASS)
public class TimeLabelManager extends SimpleViewManager<TimeLabel> {

    public static final String REACT_CLASS = "PlaybackTimeLabel";

    @Override
    protected TimeLabel createViewInstance(ThemedReactContext reactContext) {
        return new TimeLabel(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactProp(name = "show")
    public void setShow(TimeLabel view, String name) {
        // Matching ignores case, and any other value, including null, selects elapsed time.
        view.setShow("remaining".equalsIgnoreCase(name) ? TimeLabel.Show.REMAINING : TimeLabel.Show.ELAPSED);
    }

    @ReactProp(name = "textAlign")
    public void setTextAlign(TimeLabel view, @Nullable String textAlign) {
        // Null and auto both clear the gravity, while a value outside the four listed ones throws
        // instead of being ignored.
        if (textAlign == null || "auto".equals(textAlign)) {
            view.setGravity(Gravity.NO_GRAVITY);
        } else if ("left".equals(textAlign)) {
            view.setGravity(Gravity.LEFT);
        } else if ("right".equals(textAlign)) {
            view.setGravity(Gravity.RIGHT);
        } else if ("center".equals(textAlign)) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            throw new JSApplicationIllegalArgumentException("Invalid textAlign: " + textAlign);
        }
    }

    /**
     * Color props arrive already converted to ints, and the default black is applied when the prop
     * is removed.
     */
    @ReactProp(name = "color", defaultInt = Color.BLACK, customType = "Color")
    public void setColor(TimeLabel view, int color) {
        view.setTextColor(color);
    }

    @ReactProp(name = "fontStyle")
    public void setFontStyle(TimeLabel view, ReadableMap fontStyles) {
        // Only keys present in the map are applied. Other keys are ignored, and an absent key
        // leaves the earlier font setting in place, as does a removed prop (a null map).
        if (fontStyles == null) {
            return;
        }
        for (ReadableMapKeySetIterator it = fontStyles.keySetIterator(); it.hasNextKey(); ) {
            String key = it.nextKey();
            if ("fontFamily".equals(key)) {
                String fontFamily = fontStyles.getString(key);
                // The family name is passed with normal style, so bold or italic variants are
                // never chosen here.
                Typeface typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                view.setTypeface(typeface);
            } else if ("fontSize".equals(key)) {
                float fontSize = (float)fontStyles.getDouble(key);
                // The size is read as density-independent pixels. Unlike sp, it does not scale
                // with the user's system font size setting.
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            }
        }
    }

}
