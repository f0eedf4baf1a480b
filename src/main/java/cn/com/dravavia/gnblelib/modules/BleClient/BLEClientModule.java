/*
 * Exposes BLE gateway and device operations to React Native JavaScript under the name LANBTAgent,
 * passing each call to one BleCImpl built from the React context. Search methods turn JS
 * product-id arrays into integer lists and map ReslutCallback outcomes onto a promise. Most other
 * methods are calls to connectDevice or setProperties with no reply to JavaScript. Disconnecting
 * is delayed until the shared WriteQueue reports empty.
 */
package cn.com.dravavia.gnblelib.modules.BleClient;

import cn.com.dravavia.gnblelib.basic.blelan.model.PDUModel;
import cn.com.dravavia.gnblelib.listener.ReslutCallback;
import cn.com.dravavia.utils.log.GNSmartLog;
import cn.com.heaton.blelibrary.ble.queue.WriteQueue;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BLEClientModule extends ReactContextBaseJavaModule {

  /**
   * One BleCImpl, used by every method of this module instance.
   */
  private BleCImpl mBleCImpl;

  public BLEClientModule(ReactApplicationContext context) {
    super(context);
    this.mBleCImpl = new BleCImpl(context);
  }

  @ReactMethod
  public void refreshTSLCache (ReadableArray mTslCache) {
    // Passes each entry to initTslCache one at a time, in array order.
    for (int i = 0; i < mTslCache.size(); i++) {
      this.mBleCImpl.initTslCache(mTslCache.getString(i));
    }
  }

  @ReactMethod
  public void addGateway (ReadableArray pids, final Promise promise) {
    List<Integer> mList = new ArrayList<>();
    // Each pid is read with getInt, so the JS array must hold numbers.
    for (int i = 0; i < pids.size(); i++) {
      mList.add(pids.getInt(i));
    }
    this.mBleCImpl.addGateway(mList, new ReslutCallback() {
      @Override
      public void onAction(String params) {
        promise.resolve(params);
      }

      @Override
      public void onError(String errorCode, String message) {
        promise.reject(errorCode, message);
      }
    });
  }

  /**
   * 根据设备类型搜索网关或设备
   * @param pids
   * @param promise
   */
  @ReactMethod
  public void addBTDevice(ReadableArray pids, boolean filter, final Promise promise) {
    List<Integer> mList = new ArrayList<>();
    for (int i = 0; i < pids.size(); i++) {
      mList.add(pids.getInt(i));
    }
    this.mBleCImpl.addBTDevice(mList, filter, new ReslutCallback() {
      @Override
      public void onAction(String params) {
        promise.resolve(params);
      }

      @Override
      public void onError(String errorCode, String message) {
        promise.reject(errorCode, message);
      }
    });
  }

  /**
   * 只负责连接物理设备，不需要处理其它的
   * @param mac  BLE MAC地址
   */
  @ReactMethod
  public void connectGateway(String mac) {
    // The upper-cased MAC is the connect target, and the same MAC without colons is the device
    // name; product id 0 is passed. Example: aa:bb:cc:dd:ee:ff gives AA:BB:CC:DD:EE:FF and
    // AABBCCDDEEFF.
    this.mBleCImpl.connectDevice(mac.toUpperCase(), 0, mac.replace(":", "").toUpperCase());
  }

  @ReactMethod
  public void connectBTDevice(String bleDeviceName, int globalProductId, String deviceName) {
    // A null name is logged and the call returns; deviceName is passed on without any case change.
    if (bleDeviceName == null) {
      GNSmartLog.e("bleDeviceName 为空");
      return;
    }
    this.mBleCImpl.connectDevice(bleDeviceName.toUpperCase(), globalProductId, deviceName);
  }

  /**
   * 透传指定设备,让网关处于知道配网的状态
   * @param mac
   * @param pids
   */
  @ReactMethod
  public void addDevice(String mac, ReadableArray pids) {
    // Sends the fixed JSON {permitSubDev:{status:2}} to mac in read mode, with sdk type 0.
    this.mBleCImpl.setProperties(0, mac, "{\"permitSubDev\" : {\"status\" : 2}}", "r", false);
  }

  /**
   * 清空指定子设备接口
   *  @param mac 网关mac
   *  @param subMac 子设备
   */
  @ReactMethod
  public void clearDevice(String mac, String subMac) {
    // Builds {"DeleteDev":{"deviceName":subMac}} and sends it to the gateway mac in write mode.
    JSONObject jsonObject = new JSONObject();
    JSONObject subObject = new JSONObject();
    subObject.put("deviceName", subMac);
    jsonObject.put("DeleteDev", subObject);
    String Ecode = jsonObject.toJSONString();
    this.mBleCImpl.setProperties(0, mac, Ecode, "w", false);
  }

  /**
   * 清空网关接口
   * @param mac
   * @param promise
   */
  @ReactMethod
  public void clearAllDevice(String mac, final Promise promise) {
    // Model "0001", value "00" and empty other fields make a fixed PDU; its encoding and the
    // promise both go to sendMessage.
    PDUModel pduModel = new PDUModel();
    pduModel.setmModel("0001");
    pduModel.setmCDM("");
    pduModel.setmDataTYpe("");
    pduModel.setmMac("");
    pduModel.setmValue("00");
    this.mBleCImpl.sendMessage(pduModel.getPduEcode(), mac, promise);
  }

  /**
   * 写接口
   * @param  mac
   * @param submac
   * @param ecode
   * @param sdkType
   */
  @ReactMethod
  public void setProperties(String mac, String submac, String ecode, int sdkType) {
    // Same call as getProperties, but with mode "rw" and the last flag false; ecode is the
    // payload, and the target is given by submac.
    this.mBleCImpl.setProperties(sdkType, submac, ecode, "rw", false);
  }

  /**
   * 读接口
   * @param  mac
   * @param submac
   * @param itemId
   */
  @ReactMethod
  public void getProperties(String mac, String submac, String itemId, int sdkType) {
    // Sends itemId as the payload with mode "r", and is the only setProperties caller here that
    // passes true as the last flag.
    this.mBleCImpl.setProperties(sdkType, submac, itemId, "r", true);
  }

  /**
   * 只操作物理连接
   * @param mac
   * @param promise
   */
  @ReactMethod
  public void connectDevice(String mac, Promise promise) {
    this.mBleCImpl.connectDevice(mac.toUpperCase(), 0, mac.replace(":", "").toUpperCase());
    // Resolves with null right after connectDevice returns, without any connection result.
    promise.resolve(null);
  }

  /**
   * @param mac
   * @param submac
   * @param value
   * @param sdkType
   */
  @ReactMethod
  public void invokeService(String mac, String submac, String value, int sdkType) {
    // Same arguments as getProperties except that the last flag is false.
    this.mBleCImpl.setProperties(sdkType, submac, value,"r", false);
  }

  @ReactMethod
  public void stopScan() {
    this.mBleCImpl.stopScan();
  }

  /**
   * 断开连接；写队列中仍有任务时，每隔600ms重试，直到队列为空
   * @param mac
   */
  @ReactMethod
  public void disConnected(final String mac) {
    // Each pass checks the queue and, if it is busy, schedules itself again 600 ms later on a new
    // Timer. The disconnect therefore waits, with no upper limit, until WriteQueue is empty.
    if (WriteQueue.getInstance().isEmpty()) {
      GNSmartLog.e("WriteQueue isEmpty");
      this.mBleCImpl.disconnected(mac);
    } else {
      GNSmartLog.e("WriteQueue has task");
      final Timer timer = new Timer();
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          // Cancelling lets this one-shot Timer's thread end before the retry creates another.
          timer.cancel();
          disConnected(mac);
        }
      };
      timer.schedule(timerTask, 600);
    }
  }

  @ReactMethod
  public void sendMessage(final String mac, final String data, final Promise promise) {
    this.mBleCImpl.sendMessage(data, mac, promise);

  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this name.
    return "LANBTAgent";
  }
}
