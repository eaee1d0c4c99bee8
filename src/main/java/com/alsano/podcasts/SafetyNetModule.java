/*
 * Exposes to JavaScript one method that resolves its promise with the app's google_api_key string
 * resource, for use with SafetyNet attestation.
 */
package com.alsano.podcasts;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

/**
 * A module to support native-RN bridging for Google Play Services SafetyNet device attestation API calls.
 */
@ReactModule(name = SafetyNetModule.MODULE_NAME)
public class SafetyNetModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "SafetyNetModule";
  private static final String TAG = LogHelper.makeLogTag(SafetyNetModule.class);

  public SafetyNetModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void getSafetyNetApiKey(Promise promise) {
    // The value is read from the app's compiled resources rather than over the network, so the
    // promise resolves straight away.
    promise.resolve(getReactApplicationContext().getString(R.string.google_api_key));
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }
}
