/*
 * Declares the BLE device model that the bridge code calls: connection checks, scanning, MAC-based
 * connect, schema setting, messaging, firmware queries, Wi-Fi provisioning, device adding and
 * token lookup. Results come back through typed BtCallBack instances. getInstance hands out the
 * single shared BleBtModelImpl.INSTANCE.
 */
package cn.com.dravavia.ble.model;

import cn.com.dravavia.ble.bean.ScanBean;
import cn.com.dravavia.ble.listener.BtCallBack;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public interface IBleBtModel {
  String EVENT_NAME = "BleBtModel";

  /**
   * Every caller gets the same instance, so any state it holds is shared across the app.
   */
  static IBleBtModel getInstance() {
    return BleBtModelImpl.INSTANCE;
  }

  // 是否已连接
  boolean isConnected(String iotId);

  void addBleDevice(String reqId, ReadableArray iotIdList, BtCallBack<String> callBack);

  void notifyAddBleDeviceResult(String reqId, int errCode, BtCallBack<String> callBack);

  void startScan(BtCallBack<ScanBean> callBack);

  void stopScan();

  void connectDeviceWithMac(String mac, BtCallBack<String> callBack);

  void setSchema(int schema, BtCallBack<Boolean> booleanCallBack);
  
  void sendMessageWithMac(String mac, String cmd, ReadableMap map, BtCallBack<String> callBack);

  void getDeviceFirmwareVersionWithMac(String mac, BtCallBack<String> callBack);

  void disconnect(String iotId);

  /**
   * Unlike most methods here, this one takes no callback.
   */
  void getDeviceToken(String reqId, String identityId);

  void sendWifiWithMac(String mac, String ssid, String pwd, BtCallBack<String> callBack);
}
