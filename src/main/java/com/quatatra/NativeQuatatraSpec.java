/*
 * Declares the speech-auth calls JavaScript can make. All but one are asynchronous, and three of
 * them report back through a Promise.
 */
package com.quatatra;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * These methods form the JS interface of the Quatatra module, and AISpeechBTAgent supplies the
 * bodies.
 */
public abstract class NativeQuatatraSpec extends ReactContextBaseJavaModule implements TurboModule, ReactModuleWithSpec {
  public NativeQuatatraSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void initializeSpeech();

  @ReactMethod
  public abstract void openAuthWithIotId(String iotId, String productKey, String deviceName, String keyword, String ossConfigurePath, Promise promise);

  /**
   * Takes the same values packed into one map, so JS can call with named keys instead of five
   * positional strings.
   */
  @ReactMethod
  public abstract void openAuth(ReadableMap param, Promise promise);

  @ReactMethod
  public abstract void logout(Promise promise);

  /**
   * Blocks the JS thread until the boolean comes back, so a slow implementation stalls JavaScript
   * until it returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isNeedLoginDca();
}
