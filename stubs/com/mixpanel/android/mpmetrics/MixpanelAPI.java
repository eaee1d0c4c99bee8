// Stand-in for Mixpanel (analytics service): logs each call with its event and properties under
// the tag "Mixpanel"; it sends nothing anywhere.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixpanelAPI {
  public static final String TAG = "Mixpanel";
  public static MixpanelAPI getInstance(Context context, String token) {
    return new MixpanelAPI();
  }

  public void track(String eventName, JSONObject properties) {
    Log.i(TAG, "track " + eventName + " " + properties);
  }

  public void timeEvent(String eventName) {
    Log.i(TAG, "timeEvent " + eventName);
  }
}
