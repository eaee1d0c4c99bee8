// Stand-in for Branch's SDK (attribution service): nothing is sent anywhere.
package io.branch.referral;

import android.content.Context;

public class Branch {
  private static Branch sInstance;

  public static synchronized Branch getAutoInstance(Context context) {
    if (sInstance == null) {
      sInstance = new Branch();
    }
    return sInstance;
  }
}
