/*
 * Lets native code push interface-style changes to JavaScript. The constructor tags the module
 * with a fresh LogHelper instance id and records it as a static singleton under a lock, so
 * MainActivity can fetch the most recently built module and call sendInterfaceStyleChangeEvent
 * when night mode changes.
 */
package com.alsano.podcasts;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import javax.annotation.Nonnull;

@ReactModule(name = NativeSettingsModule.MODULE_NAME)
public class NativeSettingsModule extends ReactContextBaseJavaModule implements LogHelper.IdentifiedInstance {
  static final String MODULE_NAME = "NativeSettingsModule";
  private static final String TAG = LogHelper.makeLogTag(NativeSettingsModule.class);
  private final transient long instanceId;

  /**
   * Holds the last module constructed and is null until then; reads and writes go through
   * SINGLETON_LOCK.
   */
  private static NativeSettingsModule INSTANCE = null;
  private static final Object SINGLETON_LOCK = new Object();

  public static NativeSettingsModule getInstance() {
    synchronized (SINGLETON_LOCK) {
      return INSTANCE;
    }
  }

  public NativeSettingsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Gives log tags such as "alsano_NativeSettingsModule(3)" when logging through this instance.
    this.instanceId = LogHelper.getNextInstanceId();
    synchronized (SINGLETON_LOCK) {
      INSTANCE = this;
    }
  }

  @Override
  public String getTag() {
    return TAG;
  }

  @Override
  public long getInstanceId() {
    return instanceId;
  }

  /**
   * Emits {name: "interfaceStyleChanged", params: {type: interfaceStyle}} as
   * "AlsanoNativeSettingsEvent".
   */
  public void sendInterfaceStyleChangeEvent(@Nonnull String interfaceStyle) {
    LogHelper.i(this, "Sending interface style changed event");
    WritableMap params = Arguments.createMap();
    params.putString("name", "interfaceStyleChanged");
    WritableMap paramValues = Arguments.createMap();
    paramValues.putString("type", interfaceStyle);
    params.putMap("params", paramValues);
    // A RuntimeException from emitting is logged as a warning and not rethrown, so MainActivity's
    // configuration change carries on.
    try {
      this.getReactApplicationContext()
          .getJSModule(RCTNativeAppEventEmitter.class)
          .emit("AlsanoNativeSettingsEvent", params);
    } catch (RuntimeException e) {
      LogHelper.w(this, e);
    }
  }

  @Nonnull
  @Override
  public String getName() {
    return MODULE_NAME;
  }
}
