/*
 * Carries podcast or OPML links that were shared to or opened by the app into JavaScript along two
 * paths. At each activity start, MainActivity calls onStartActivity, which stores the intent's
 * accepted URI in a static field that JavaScript reads once through getStartIntentUrl. After the
 * module is built, an activity listener catches later intents and emits each accepted URI at once
 * as an "opmlShared" event. Both paths filter with parseStartUri and share one static lock.
 */
package com.alsano.podcasts;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

@ReactModule(name = OpmlModule.MODULE_NAME)
public class OpmlModule extends ReactContextBaseJavaModule {
  static final String MODULE_NAME = "OpmlModule";

  private static final String TAG = LogHelper.makeLogTag(OpmlModule.class);

  private static final Object lock = new Object();
  // The lock combines instance and static access as the listener is attached to a particular OpmlModule instance,
  // but onStartActivity is static, so the latter's events happen before the listener is attached.
  private static ActivityEventListener listener = null; // Guarded by lock
  private static String startUri = null; // Guarded by lock

  /**
   * Takes the intent's data URI, or failing that an EXTRA_STREAM extra that is a Uri, and keeps it
   * only if its lowercased text contains "podcast" or "opml"; a content URI ending in "feeds.OPML"
   * passes, while one ending in "list.xml" gives null.
   */
  private static String parseStartUri(Intent intent) {
    Uri uri = intent.getData();

    if (uri == null) {
      if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        Object streamExtra = intent.getExtras().get(Intent.EXTRA_STREAM);
        if (streamExtra instanceof Uri) uri = (Uri)streamExtra;
      }
    }
    String uriString = uri == null ? null : uri.toString();
    if ((uriString == null)
        || !(uriString.toLowerCase().contains("podcast") || uriString.toLowerCase().contains("opml")))
      return null;

    return uriString;
  }

  public static void onStartActivity(Intent intent) {
    synchronized (lock) {
      // Overwritten on every start, so an intent with no accepted URI clears a value JavaScript
      // has not yet read.
      startUri = parseStartUri(intent);
    }
  }

  public OpmlModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
    synchronized (lock) {
      listener =
          new BaseActivityEventListener() {
            @Override
            public void onNewIntent(Intent intent) {
              UiThreadUtil.assertOnUiThread();
              synchronized (lock) {
                String action = intent.getAction();
                Uri uri = intent.getData();
                // Every new intent is recorded as a breadcrumb with its action, data and stream
                // extra, but only SEND or VIEW intents with an accepted URI emit an event,
                // carrying the map {uri}.
                LogHelper.breadcrumb(
                    TAG
                    , String.format(
                        "Received new intent: %s, Uri: %s, Stream extra: %s"
                        , action
                        , (uri == null) ? "null" : uri.toString()
                        , intent.hasExtra(Intent.EXTRA_STREAM) ? intent.getExtras().get(Intent.EXTRA_STREAM) : "null")
                );
                String uriString = parseStartUri(intent);
                if (((Intent.ACTION_SEND.equals(action)) || (Intent.ACTION_VIEW.equals(action))) && (uriString != null))
                {
                  WritableMap writable = Arguments.createMap();
                  writable.putString("uri", uriString);
                  reactContext
                      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                      .emit("opmlShared", writable);
                }
              }
            }
          };

      reactContext.addActivityEventListener(listener);
    }
  }

  @Nonnull
  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void getStartIntentUrl(Promise promise) {
    synchronized (lock) {
      promise.resolve(startUri);
      // Cleared after resolving, so a second call before another start resolves null and the same
      // link is not handled twice.
      startUri = null;
    }
  }
}
