package com.alsano.podcasts.mixpanel;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * JS creates the shared Mixpanel instance with the project token; native code such as
 * PlaybackStats tracks through it. It is null until JS has called sharedInstanceWithToken.
 */
@ReactModule(name = RNMixpanelModule.MODULE_NAME)
public class RNMixpanelModule extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "RNMixpanel";

    private static volatile MixpanelAPI sharedInstance;

    public RNMixpanelModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static MixpanelAPI getSharedInstance() {
        return sharedInstance;
    }

    @ReactMethod
    public void sharedInstanceWithToken(String token) {
        sharedInstance = MixpanelAPI.getInstance(getReactApplicationContext(), token);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
