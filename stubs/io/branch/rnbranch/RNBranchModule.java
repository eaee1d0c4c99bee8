// Stand-in for Branch's React Native module (attribution service): no session is opened.
package io.branch.rnbranch;

import android.app.Activity;
import android.net.Uri;

public class RNBranchModule {
  public static void initSession(Uri uri, Activity reactActivity) {
  }
}
