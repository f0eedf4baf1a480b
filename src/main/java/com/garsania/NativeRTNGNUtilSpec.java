/*
 * Declares the device-utility surface that JavaScript calls, and a subclass must supply every
 * body. The six methods marked as blocking run synchronously on the JS thread and return their
 * value directly. The six plain void methods return nothing to JS. The four that take a Promise
 * report their outcome later by settling it.
 */
package com.garsania;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRTNGNUtilSpec extends ReactContextBaseJavaModule implements TurboModule, ReactModuleWithSpec {
  public NativeRTNGNUtilSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String encryptShaPwd(String content);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAppVersion();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCurrentWifiFreq();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getStringForKey(String key);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getWifiSSID();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isGPSEnabled();

  @ReactMethod
  public abstract void addOnWifiChangedListener();

  @ReactMethod
  public abstract void clearCache();

  @ReactMethod
  public abstract void openSystemSetting(String action);

  @ReactMethod
  public abstract void removeOnWifiChangedListener();

  /**
   * Arguments come as value then key, the reverse of getStringForKey, so a JS caller must pass
   * them in this order.
   */
  @ReactMethod
  public abstract void saveString(String value, String key);

  @ReactMethod
  public abstract void setScreenAlwaysOn(boolean isScreenOn);

  @ReactMethod
  public abstract void alipay(String payInfo, String scheme, Promise promise);

  @ReactMethod
  public abstract void shareQQ(String url, Promise promise);

  @ReactMethod
  public abstract void shareWeChat(String url, Promise promise);

  @ReactMethod
  public abstract void startLocation(Promise promise);
}
