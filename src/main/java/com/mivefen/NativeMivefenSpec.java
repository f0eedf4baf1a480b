/*
 * Declares the JavaScript-facing device discovery and provisioning calls as abstract methods that
 * a subclass must fill in. Each one is an asynchronous void call with no Promise, so none can hand
 * a result back to JS through a return value.
 */
package com.mivefen;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMivefenSpec extends ReactContextBaseJavaModule implements TurboModule, ReactModuleWithSpec {
  public NativeMivefenSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void addDevices(ReadableArray dataArray);

  @ReactMethod
  public abstract void exploreProductId(String key, double longitude, double latitude);

  @ReactMethod
  public abstract void exploreDevice(String diveceId, double longitude, double latitude);

  @ReactMethod
  public abstract void stopExplore();

  /**
   * The first coordinate pair arrives as longitude, latitude, but the second arrives as latitude2,
   * longitude2, so callers must keep this exact positional order.
   */
  @ReactMethod
  public abstract void resolveProductId(String key, double longitude, double latitude, double latitude2, double longitude2);

  @ReactMethod
  public abstract void resolveDevice(String deviceId, double longitude, double latitude);

  @ReactMethod
  public abstract void subscribeDiscover(String productId, String keyWork);

  @ReactMethod
  public abstract void unSubscribe(String productId, String keyWork);

  @ReactMethod
  public abstract void cancelAddDevices(ReadableArray dataArray);
}
