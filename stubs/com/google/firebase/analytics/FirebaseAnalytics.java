// Stand-in for Firebase Analytics (analytics service): nothing is collected here.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
  private static FirebaseAnalytics sInstance;
  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FirebaseAnalytics();
    }
    return sInstance;
  }

  public void setAnalyticsCollectionEnabled(boolean enabled) {
  }
}
