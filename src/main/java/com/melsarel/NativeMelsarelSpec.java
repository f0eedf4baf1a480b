/*
 * Declares, as abstract methods, the native interface that JavaScript reaches through React
 * Native's bridge and TurboModule system, so a concrete subclass must implement every method here.
 * Each method marked @ReactMethod is callable from JavaScript. Three methods are marked blocking
 * and synchronous, so their String or boolean result goes straight back to the JavaScript caller.
 * The rest return void. Where they take a trailing Promise, the implementation hands back its
 * result by resolving or rejecting it. Methods without a Promise give the caller no completion
 * signal or result.
 */
package com.melsarel;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeMelsarelSpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {
  /**
   * Only passes the application context to the base module, which keeps it for the implementation
   * to use.
   */
  public NativeMelsarelSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Being blocking and synchronous, this runs while the JavaScript thread waits, and the returned
   * String becomes the call's direct result rather than a Promise value.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String nodeAddressWithMac(String mac, String type);

  /**
   * The bridge carries every JavaScript number as a double, so an implementation that needs an
   * integer for type has to convert it; a value such as 2 arrives as 2.0.
   */
  @ReactMethod
  public abstract void sendMeshMessage(String path, String sequence, String message, double type);

  /**
   * offers arrives as a read-only ReadableArray built from the JavaScript array passed in; element
   * types are checked only when the implementation reads them.
   */
  @ReactMethod
  public abstract void addMeshDeviceByPIdsWithVCode(String productId, ReadableArray offers);

  @ReactMethod
  public abstract void addMeshDeviceWithMac(String macAddress, double index);

  @ReactMethod
  public abstract void deleteMeshDevice(String meshNode);

  /**
   * The Promise must be settled once by resolve or reject; if neither is called, the JavaScript
   * await on this call never completes.
   */
  @ReactMethod
  public abstract void sendWiFiPasswordToDevice(String meshNode, String ssid, String password, Promise promise);

  /**
   * params is a ReadableMap built from a plain JavaScript object, so its keys and value types are
   * whatever the caller sent and must be checked on read.
   */
  @ReactMethod
  public abstract void invokeService(String meshNode, String sub, String method, ReadableMap params, Promise promise);

  @ReactMethod
  public abstract void setSingleFireSwitchDeviceProperties(String meshNode, ReadableMap props, Promise promise);

  @ReactMethod
  public abstract void setGroupsToDevice(String meshNode, String sub, ReadableArray realData, Promise promise);

  /**
   * aASGT is taken as a ReadableMap from the JavaScript side; value is a JavaScript number
   * delivered as double.
   */
  @ReactMethod
  public abstract void getGroupMessage(String meshNode, double value, ReadableMap aASGT, Promise promise);

  @ReactMethod
  public abstract void getVersion(String meshNode, Promise promise);

  /**
   * Arguments are matched by position, so the JavaScript caller must pass all eight values and the
   * Promise-bearing call in exactly this order.
   */
  @ReactMethod
  public abstract void addEventRuleWithRid(String productId, String rId, String name, ReadableMap realRule, String sceneName, String sceneId, String object, String key, Promise promise);

  @ReactMethod
  public abstract void addEventRuleWithIdentifier(String identifier, String rId, ReadableMap realRule, String sceneName, String sceneId, String object, String key, Promise promise);

  @ReactMethod
  public abstract void setRulesToExecuter(String productId, String rId, String name, String sceneId, Promise promise);

  @ReactMethod
  public abstract void removeRuleWithDevice(String productId, String rId, String sceneId, Promise promise);

  @ReactMethod
  public abstract void addEventRuleWithDevice(String meshNode, String rId, ReadableMap realRule, String sceneName, String sceneId, String object, String key, Promise promise);

  @ReactMethod
  public abstract void modifyEventRuleWithDevice(String productId, String rId, String name, ReadableMap aRealRule, String sceneName, String sceneId, String object, String key, Promise promise);

  @ReactMethod
  public abstract void modifyEventRuleWithIdentifier(String identifier, String rId, String name, ReadableMap realRule, String sceneName, String sceneId, String object, String key, Promise promise);

  /**
   * Here offers is a double, while other methods take a parameter of the same name as a
   * ReadableArray, String or ReadableMap, so the name does not fix its type.
   */
  @ReactMethod
  public abstract void enableRuleWithDevice(String rId, String meshNode, String productId, double offers, Promise promise);

  @ReactMethod
  public abstract void addGroup(String name, double value, String timeout, Promise promise);

  @ReactMethod
  public abstract void addPropertiesRuleWithRid(String productId, String rId, String name, ReadableMap rule, String sceneName, String sceneId, ReadableMap realRule, Promise promise);

  @ReactMethod
  public abstract void addPropertiesRuleWithDevice(String meshNode, String rId, ReadableMap rule, String sceneName, String sceneId, ReadableMap offers, Promise promise);

  @ReactMethod
  public abstract void modifyPropertiesRuleWithDevice(String productId, String rId, String name, ReadableMap rule, String sceneName, String sceneId, ReadableMap realRule, Promise promise);

  /**
   * Takes no arguments and no Promise, so JavaScript learns of no outcome from this call itself.
   */
  @ReactMethod
  public abstract void disConnectMeshDevice();

  @ReactMethod
  public abstract void addMeshDeviceByPids(ReadableArray pids);

  /**
   * Synchronous like nodeAddressWithMac: the boolean is returned directly to JavaScript while its
   * thread waits.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isConnected();

  @ReactMethod
  public abstract void addGroupWithType(String name, double type, String groupId, double sortindex, double tag, Promise promise);

  @ReactMethod
  public abstract void getDeviceProperties(String meshNode, ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void groupAddDevice(String name, double type, String groupId, boolean authFlag, Promise promise);

  /**
   * extend maps from a JavaScript boolean, while extra and type arrive as doubles.
   */
  @ReactMethod
  public abstract void groupAddDeviceWithTimeout(String rId, double type, String meshNode, boolean extend, double extra, Promise promise);

  @ReactMethod
  public abstract void groupAddDeviceWithType(String name, double type, String groupId, double authFlag, double extend, Promise promise);

  @ReactMethod
  public abstract void groupDeleteDevice(String meshNode, double value, String offers, Promise promise);

  @ReactMethod
  public abstract void groupDeleteDeviceWithTimeout(String meshNode, double value, String offers, double timeout, Promise promise);

  @ReactMethod
  public abstract void groupAddElement(String meshNode, double value, String offers, double authFlag, Promise promise);

  @ReactMethod
  public abstract void deleteDeviceSceneWithTimeout(String meshNode, String sceneId, String offers, double avgValue, double timeout, Promise promise);

  @ReactMethod
  public abstract void existUserConfig(String meshNode, Promise promise);

  @ReactMethod
  public abstract void deleteSceneWithDevice(String meshNode, String sceneId, String mesh, double value, Promise promise);

  @ReactMethod
  public abstract void setRulesToSceneSwitch(String meshNode, String sceneId, String mesh, String productId, ReadableArray nullableArray, Promise promise);

  @ReactMethod
  public abstract void stopAddMeshDevice();

  @ReactMethod
  public abstract void connectMeshDevice(double type);

  @ReactMethod
  public abstract void resetGroupSetting(double type, Promise promise);

  @ReactMethod
  public abstract void showDeviceControlPanel(String meshNode);

  @ReactMethod
  public abstract void setDeviceScene(String meshNode, String sceneId, ReadableMap scene, Promise promise);

  @ReactMethod
  public abstract void createMeshNetWithOrderID(String id);

  @ReactMethod
  public abstract void requestMeshPath(String meshNode, ReadableMap node, ReadableMap path, Promise promise);

  @ReactMethod
  public abstract void setDeviceProperties(String meshNode, ReadableMap props, Promise promise);

  @ReactMethod
  public abstract void getDeviceVersion(String meshNode, Promise promise);

  @ReactMethod
  public abstract void removeGroup(String groupId, double type, String meshNode);

  @ReactMethod
  public abstract void syncDeviceOnline(String meshNode, Promise promise);

  @ReactMethod
  public abstract void setDeviceSceneWithTimeout(String meshNode, String name, double timeout, ReadableArray offers, double realData, Promise promise);

  @ReactMethod
  public abstract void setSceneToDevice(String meshNode, String sceneId, double type, ReadableArray scene, Promise promise);

  /**
   * Another blocking call; the boolean for the given macAddress is returned directly instead of
   * through a Promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isConnectedWithMac(String macAddress);

  @ReactMethod
  public abstract void sendGroupMessage(String meshNode, double value, ReadableMap object, Promise promise);

  @ReactMethod
  public abstract void resetDeviceGroupSetting(String meshNode, Promise promise);

  /**
   * Both arguments are Strings, and with no Promise the caller cannot observe success or failure.
   */
  @ReactMethod
  public abstract void sendSceneMessage(String name, String object);

  /**
   * Unlike connectMeshDevice, this variant takes a Promise, so its outcome can be awaited from
   * JavaScript.
   */
  @ReactMethod
  public abstract void connectMeshDeviceWithMac(String macAddress, Promise promise);
}
