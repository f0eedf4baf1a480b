/*
 * Declares the abstract JavaScript surface of a Bluetooth LE device module: scanning, adding and
 * connecting devices, OTA updates, sending messages and Wi-Fi credentials, and switching GATT
 * services. Connecting, message sending and service switching report back through a Promise, and
 * the other asynchronous methods return nothing directly.
 */
package com.jalbetro;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeJalbetroSpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {
  public NativeJalbetroSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void startScan(boolean allowDuplicate);

  @ReactMethod
  public abstract void addBleDevice(String mac, ReadableArray serviceUuids);

  @ReactMethod
  public abstract void stopAddBleDevice(String mac);

  /**
   * state is a double because JavaScript numbers reach native code as doubles.
   */
  @ReactMethod
  public abstract void notifyAddBleDeviceResult(String deviceId, double state);

  @ReactMethod
  public abstract void stopScan();

  @ReactMethod
  public abstract void connectDevice(String mac, String token, String dfuId, Promise promise);

  @ReactMethod
  public abstract void disconnectDevice(String mac);

  @ReactMethod
  public abstract void startOTA(String mac, ReadableMap options);

  @ReactMethod
  public abstract void cancelOTA(String mac);

  /**
   * The timeout arrives as a ReadableMap rather than as a plain number.
   */
  @ReactMethod
  public abstract void sendMessageWithMac(String mac, String message, ReadableMap timeout, Promise promise);

  @ReactMethod
  public abstract void sendWifiWithMac(String mac, String ssid, String psw, String token);

  /**
   * Blocking synchronous, like getDeviceToken and blueToothIsEnable: JavaScript waits on the call
   * and gets the value back directly.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isConnected(String mac);

  @ReactMethod
  public abstract void clearScanCache();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getDeviceToken(String mac);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean blueToothIsEnable();

  @ReactMethod
  public abstract void switchToGattService(String uuid, String characteristicUUID, Promise promise);
}
