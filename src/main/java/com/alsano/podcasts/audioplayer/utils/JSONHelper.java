/*
 * Converts a flat JSON object into an Android Bundle, choosing a value type key by key from what
 * each JSON value can be read as.
 */
package com.alsano.podcasts.audioplayer.utils;

import android.os.Bundle;

import com.alsano.podcasts.LogHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
    private static final String TAG = LogHelper.makeLogTag(JSONHelper.class);

    public static Bundle bundleFromJson(JSONObject json) {
        Bundle bundle = new Bundle();
        // Each key is tried as an array first, then as a number, then as a string, so the order of
        // the branches below decides the Bundle type.
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONArray jsonArray = json.optJSONArray(key);
            // optDouble yields NaN when the value is not numeric, which is what the later isNaN
            // check relies on; for example, a value of 3 is stored as the double 3.0.
            Double d = json.optDouble(key);
            String s = json.optString(key);

            if (jsonArray != null && jsonArray.length() <= 0) {
                bundle.putStringArray(key, new String[0]);
            } else if (jsonArray != null && jsonArray.optString(0) != null) {
                String[] stringArray = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    stringArray[i] = jsonArray.optString(i);
                }
                bundle.putStringArray(key, stringArray);
            } else if (!d.isNaN()) {
                bundle.putDouble(key, d);
            } else if (s != null) {
                bundle.putString(key, s);
            } else {
                LogHelper.e(TAG, "Unable to transform json key to bundle: ", key);
            }
        }

        return bundle;
    }
}
