/*
 * Declares the abstract native methods that JavaScript calls on a player module through React
 * Native's TurboModule bridge. Each method takes a numeric handle and answers through a Promise
 * that the implementing subclass must resolve or reject.
 */
package com.welvizo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeGnPlayerModuleSpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {
  public NativeGnPlayerModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * handle arrives as a double because the bridge carries all numbers that way; integer values up
   * to 2^53 pass through exactly.
   */
  @ReactMethod
  public abstract void getDuration(double handle, Promise promise);

  @ReactMethod
  public abstract void getCurrentPosition(double handle, Promise promise);

  @ReactMethod
  public abstract void videoSnapshot(double handle, Promise promise);

  @ReactMethod
  public abstract void startRecordVideo(double handle, Promise promise);

  @ReactMethod
  public abstract void stopRecordVideo(double handle, Promise promise);
}
