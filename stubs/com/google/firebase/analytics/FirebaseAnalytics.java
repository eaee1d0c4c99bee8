// Stand-in for Firebase Analytics (analytics service): it only keeps the collection setting.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
  private static FirebaseAnalytics sInstance;
  private boolean mCollectionEnabled = true;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FirebaseAnalytics();
    }
    return sInstance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
    mCollectionEnabled = enabled;
  }
}
