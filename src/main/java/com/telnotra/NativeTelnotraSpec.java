/*
 * Declares the abstract set of native methods that JavaScript can call on this module, each marked
 * with @ReactMethod so the bridge exposes it. Methods ending in a Promise hand their result back
 * asynchronously by resolving or rejecting it. The device-adding and provisioning methods take no
 * Promise, so JavaScript gets no direct result from those calls. Numeric arguments are typed
 * double because JavaScript numbers arrive that way.
 */
package com.telnotra;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Bridge contract for the Telnotra module; subclasses implement every method exposed to
 * JavaScript.
 */
public abstract class NativeTelnotraSpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {

  /**
   * Passes the context to the base module, which keeps it for later access through
   * getReactApplicationContext.
   */
  public NativeTelnotraSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void loginALBBAccount(Promise resolve);

  @ReactMethod
  public abstract void getOTAFirmware(String iotId,Promise resolve);

  /**
   * Takes a JavaScript array of ids, unlike the single-id OTA methods around it.
   */
  @ReactMethod
  public abstract void startOTA(ReadableArray iotIdList,Promise resolve);

  @ReactMethod
  public abstract void cancelOTA(String iotId,Promise resolve);

  @ReactMethod
  public abstract void getOTAProgress(String iotId,Promise resolve);

  @ReactMethod
  public abstract void logoutALBBAccount(Promise resolve);

  @ReactMethod
  public abstract void setProperties(String s, ReadableMap readableMap, Promise promise);

  @ReactMethod
  public abstract void getProperties(String s, Promise promise);

  /**
   * The type argument arrives as a double, so any integer mode value has to be narrowed by the
   * implementation.
   */
  @ReactMethod
  public abstract void startAddDeviceWithProvisionMode(double type,
                                                       String guideTitle,
                                                       String guideType);

  @ReactMethod
  public abstract void startAddDevice(String guideTitle);

  @ReactMethod
  public abstract void startAddDeviceByEncryptKey(String guideTitle,String guideType);

  /**
   * Returns void with no Promise, so JavaScript cannot await completion of this or the other
   * add-device calls.
   */
  @ReactMethod
  public abstract void stopAddDevice();

  @ReactMethod
  public abstract void toggleProvision(String wifiName,String wifiPwd, String productName,String encryptKey);

  @ReactMethod
  public abstract void invokeService(String iotId, String serviceId, ReadableMap params, Promise promise);

  /**
   * The type, pageIndex and pageSize arguments all arrive as JavaScript numbers, hence doubles.
   */
  @ReactMethod
  public abstract void getBindListByDev(String iotId, double type, double pageIndex, double pageSize, Promise promise);

  @ReactMethod
  public abstract void unbindDevice(String iotId, Promise promise);

  @ReactMethod
  public abstract void queryIdentity(double cursor, String code, Promise promise);

  @ReactMethod
  public abstract void shareDevices(ReadableArray deviceList, String tag, Promise promise);

  @ReactMethod
  public abstract void getShareNoticeList(double cursor, double code, Promise promise);

  @ReactMethod
  public abstract void confirmShare(ReadableArray signList, double bizType, Promise promise);

  @ReactMethod
  public abstract void cancelShare(ReadableArray signList, Promise promise);

  @ReactMethod
  public abstract void querySharedDevice(double cursor,  double code, Promise promise);

  @ReactMethod
  public abstract void unbindByManager(String account, ReadableArray deviceList, Promise promise);

  /**
   * Accepts any path and method string with a parameter map, unlike the fixed-purpose methods
   * above.
   */
  @ReactMethod
  public abstract void request(String apiPath, String method, ReadableMap params, Promise promise);

  @ReactMethod
  public abstract void getDeviceToken(String productKey,String deviceName,String deviceModel,Promise promise);

  @ReactMethod
  public abstract void checkDeviceToken(String productKey,String deviceName,String deviceModel,Promise promise);

  /**
   * Shares the productKey, deviceName and deviceModel signature with getDeviceToken and
   * checkDeviceToken.
   */
  @ReactMethod
  public abstract void bindDevice(String productKey,String deviceName,String deviceModel,Promise promise);
}
