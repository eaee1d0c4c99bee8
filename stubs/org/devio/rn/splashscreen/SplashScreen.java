// Stand-in for react-native-splash-screen: no splash is shown here.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
  public static void show(Activity activity, int themeResId) {
  }
}
