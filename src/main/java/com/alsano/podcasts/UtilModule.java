/*
 * Gives JavaScript a way to open the device's SMS app with a recipient and message body already
 * filled in.
 */
package com.alsano.podcasts;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import javax.annotation.Nonnull;

/**
 * Miscellaneous utility functions accessible by JS.
 */
@ReactModule(name = UtilModule.MODULE_NAME)
public class UtilModule extends ReactContextBaseJavaModule {
  static final String MODULE_NAME = "UtilModule";

  private static final String TAG = LogHelper.makeLogTag(UtilModule.class);

  public UtilModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void sendSms(String toNumber, String textBody) {
    // The recipient goes into an sms: URI and the text into the "sms_body" extra; number 555 gives
    // "sms:555".
    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + toNumber));
    smsIntent.putExtra("sms_body", textBody);
    smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed to start an activity from a non-activity context
    ReactApplicationContext reactContext = getReactApplicationContext();
    // If no installed app handles the intent, nothing starts and JavaScript gets no error, since
    // the method returns nothing.
    if (smsIntent.resolveActivity(reactContext.getPackageManager()) != null) reactContext.startActivity(smsIntent);
  }
}
