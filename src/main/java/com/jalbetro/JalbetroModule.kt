/*
 * Bridges React Native calls to the BLE libraries for scanning, connecting, Wi-Fi provisioning,
 * GATT messaging and OTA, and reports results back. Each result either resolves the caller's
 * Promise or becomes an event. Every event is wrapped by sendEvent and posted to the
 * MelsaRel.meshEventKey bus instead of going straight to React Native. At construction the module
 * also subscribes to three protocol buses and forwards their payloads the same way. Its only
 * mutable state is the last Wi-Fi config bean, which sendWifiWithMac writes and getDeviceToken
 * reads.
 */
package com.jalbetro

import android.text.TextUtils

import cn.com.dravavia.utils.JsonConvert
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.eventbus.GnBus
import cn.com.dravavia.utils.log.GNSmartLog
import cn.com.dravavia.utils.toJson

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.callback.GattConnectCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.gatt.GnGattAgent
import com.dravavia.gatt.listener.GnBleCallback
import com.dravavia.mesh.MelsaRel
import com.dravavia.protocol.GNProtocol
import com.dravavia.protocol.GNProtocolManager
import com.dravavia.protocol.ProtocolBean
import com.dravavia.protocol.ProtocolType
import com.dravavia.protocol.bleconfig.BleSmartConfigParamBean
import com.dravavia.protocol.bleconfig.GNBleConfigCallback
import com.dravavia.protocol.bleconfig.GNBleConfigProtocol
import com.dravavia.protocol.gatt.GNGattProtocol
import com.dravavia.scan.GNScanWrapper

import java.util.UUID

import kotlinx.coroutines.Dispatchers

import org.json.JSONObject

@ReactModule(name = JalbetroModule.NAME)
class JalbetroModule(reactContext: ReactApplicationContext) :
  NativeJalbetroSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  companion object {
    const val NAME = "Jalbetro"
  }

  /**
   * Payloads from the GATT proxy and GATT buses keep the default type, while those from the config
   * bus are tagged LANBLE_BLE_CONFIG_MESSAGE. All three use "event" as their source label.
   */
  init {
    //将各协议的事件转发给 rn
    GnBus.with<JSONObject>(ProtocolType.GATT_PROXY.name).observeForever {
      sendEvent(it, "event")
    }
    GnBus.with<JSONObject>(ProtocolType.GATT.name).observeForever {
      sendEvent(it, "event")
    }
    GnBus.with<JSONObject>(ProtocolType.GATT_CONFIG.name).observeForever {
      sendEvent(it, "event", type = "LANBLE_BLE_CONFIG_MESSAGE")
    }
  }

  override fun blueToothIsEnable(): Boolean {
    return BleUtils.bleIsEnable()
  }

  override fun startScan(onlyBull: Boolean) {
    GNSmartLog.d(TAG, " startScan")
    GnGattAgent.startScan(onlyBull)
  }

  override fun stopScan() {
    GNSmartLog.d(TAG, " stopScan")
    GnGattAgent.stopScan()
  }

  /**
   * Besides being the log tag, this value is passed as the second ConnectDevice argument in
   * connectDevice.
   */
  private val TAG = "JalbetroModule"

  override fun connectDevice(mac: String?, pid: String?, opcode: String?, promise: Promise) {
    GNSmartLog.d(TAG, "connectDevice:mac($mac)pid($pid)opcode($opcode)")
    // Missing arguments resolve the promise and also post the same failure bean as a
    // "connectDevice" event, so JS sees it through both paths.
    if (mac == null || pid == null || opcode == null) {
      sendEvent(callRN(promise, "connectDevice", "参数不对", type = "disconnect"), "connectDevice")
      return
    }
    // Protocol lookup, schema reset and connect run on the IO dispatcher, so the Promise is
    // resolved from that coroutine or from later connect callbacks.
    ThreadHelper.launch(context = Dispatchers.IO) {
      val gattProtocol = getProtocol(opcode)
      if (gattProtocol == null) {
        callRN(promise, "connectDevice", "获取协议失败", type = "disconnect")
      } else if (pid.toIntOrNull() == null) {
        callRN(promise, "connectDevice", "参数不对", type = "disconnect")
      } else {
        // The schema for this pid must reset successfully before any connection is attempted. A
        // false result ends the call with a failure bean.
        val reset = gattProtocol.resetSchema(pid)
        if (reset) {
          val connectDevice = ConnectDevice(mac, TAG, pid.toInt(), false)
          // Each callback resolves the promise through callRN and also posts the returned bean as
          // an event. Later state changes, such as a disconnect after success, therefore still
          // reach JS over the bus.
          GnBle.connect(connectDevice, object : GattConnectCallback() {
            override fun onConnectError(mac: String, status: ConnectStatus) {
              //连接失败
              sendEvent(
                callRN(promise, "connectDevice", "连接失败", mac, type = "disconnect"),
                "connectDevice"
              )
            }

            override fun onConnected(mac: String) {
              // The reported mac is converted with BleUtils.toDeviceName, and code 200 is used
              // only on this success path.
              val mac = BleUtils.toDeviceName(mac)
              sendEvent(
                callRN(promise, "connectDevice", "连接成功", mac, code = 200, type = "connect"),
                "connectDevice"
              )
            }

            override fun onDisconnect(mac: String) {
              sendEvent(
                callRN(promise, "connectDevice", "断开连接", mac, type = "disconnect"),
                "connectDevice"
              )
            }

            // Incoming characteristic data is not forwarded from this connection.
            override fun onReceiverData(mac: String, uuid: UUID, data: ByteArray?) {
            }
          })
        } else {
          callRN(promise, "connectDevice", "初始化Schema失败", type = "disconnect")
        }

      }
    }


  }

  override fun switchToGattService(mac: String?, pid: String?, promise: Promise) {
    GNSmartLog.d(TAG, "switchToGattService:mac($mac)pid($pid)")
    // Only exceptions thrown synchronously by switchToGattService are caught here. They resolve
    // the promise with a code-100 failure bean.
    try {
      GnGattAgent.switchToGattService(mac, pid, toGNCallback(promise))
    } catch (e: Exception) {
      e.printStackTrace()
      callRN(promise, "switchToGattService", "切换Gatt服务失败")
    }

  }

  /**
   * Holds the bean from the most recent provisioning call so getDeviceToken can return its token.
   * Each new call overwrites it.
   */
  private var mBleSmartConfigParamBean: BleSmartConfigParamBean? = null
  override fun sendWifiWithMac(mac: String?, pid: String?, ssid: String?, pwd: String?) {
    // The config protocol is fetched only when GNBleConfigProtocol's direct superclass is
    // GNProtocol. Otherwise it stays null and the call reports a parameter error.
    val protocol =
      if (GNBleConfigProtocol::class.java.superclass == GNProtocol::class.java)
        GNProtocolManager.getProtocol(ProtocolType.GATT_CONFIG) as GNBleConfigProtocol?
      else null
    // Failures here pass a null promise to callRN, so they are posted as events with source
    // "sendWifiWithMac". A null pwd is allowed and becomes "".
    if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(pid) || TextUtils.isEmpty(ssid) || protocol == null) {
      callRN(null, "sendWifiWithMac", "参数错误")
    } else {
      val bean = BleSmartConfigParamBean(mac!!, ssid!!, pwd ?: "", BleSmartConfigParamBean.Type.TOKEN)
      mBleSmartConfigParamBean = bean

      // A non-numeric pid is passed as null. The Wi-Fi parameters are sent only after onConnected
      // fires, so start must come first.
      protocol.start(mac, pid?.toIntOrNull(), object : GNBleConfigCallback {

        override fun onConnected() {
          protocol.sendWifiParam(bean)
        }

        // Failure events carry code 100 and type config_fail, with the error number in the
        // message.
        override fun onError(error: Int) {
          val name = BleUtils.toDeviceName(mac)
          val msg = "设备配网失败:$error"
          sendEvent(
            ProtocolBean(
              "config_fail",
              name,
              JSONObject(),
              msg,
              100
            ), "sendWifiWithMac", type = "LANBLE_BLE_CONFIG_MESSAGE"
          )
        }

        override fun onSetWifSuccess() {
          val json = JSONObject()
          // The bean's token is placed in the payload so JS can read it without calling
          // getDeviceToken.
          json.put("token", bean.getToken())
          val name = BleUtils.toDeviceName(mac)
          sendEvent(
            ProtocolBean(
              "config_setWIFI",
              name,
              json,
              "设备已接收wifi",
              200
            ), "sendWifiWithMac", type = "LANBLE_BLE_CONFIG_MESSAGE"
          )
        }

        override fun setNetSuccess() {
          val name = BleUtils.toDeviceName(mac)
          sendEvent(
            ProtocolBean(
              "config_success",
              name,
              JSONObject(),
              "设备配网成功",
              200
            ), "sendWifiWithMac", type = "LANBLE_BLE_CONFIG_MESSAGE"
          )
        }
      })
    }


  }

  override fun notifyAddBleDeviceResult(mac: String?, state: Double) {
    GNSmartLog.d(TAG, " notifyAddBleDeviceResult")
    // A null mac is sent to the agent as "".
    GnGattAgent.notifyAddBleDeviceResult(mac ?: "", state)

  }

  override fun disconnectDevice(mac: String?) {
    GNSmartLog.d(TAG, " disconnectDevice")
    GnGattAgent.disconnectDevice(mac ?: "")
  }

  override fun isConnected(mac: String?): Boolean {
    GNSmartLog.d(TAG, " isConnected")
    return GnGattAgent.isConnected(mac ?: "")
  }

  override fun getDeviceToken(mac: String?): String {
    // The mac argument is ignored. This returns the token from the last sendWifiWithMac call, or
    // "" if there has been none.
    return mBleSmartConfigParamBean?.getToken() ?: ""
  }

  override fun sendMessageWithMac(
    mac: String?,
    opcode: String?,
    param: ReadableMap?,
    promise: Promise
  ) {

    // Unlike connectDevice, this path runs on the calling thread, and the protocol resolves the
    // promise through toGNCallback.
    if (mac == null || opcode == null || param == null) {
      //数据不对
      callRN(promise, "sendMessageWithMac", "参数不对")
    } else {
      val gattProtocol = getProtocol(opcode)
      if (gattProtocol == null) {
        callRN(promise, "sendMessageWithMac", "获取协议失败")
      } else {
        val toHashMap = param.toHashMap()
        gattProtocol.sendMessageWithMac(mac, toHashMap, toGNCallback(promise))
      }
    }
  }

  /**
   * "penetrate" maps to GATT_PROXY and "direct" maps to GATT, each behind the same superclass
   * check. Any other opcode yields null.
   */
  private fun getProtocol(opcode: String) = when (opcode) {
    "penetrate" ->
      if (GNGattProtocol::class.java.superclass == GNProtocol::class.java)
        GNProtocolManager.getProtocol(ProtocolType.GATT_PROXY) as GNGattProtocol?
      else null
    "direct" ->
      if (GNGattProtocol::class.java.superclass == GNProtocol::class.java)
        GNProtocolManager.getProtocol(ProtocolType.GATT) as GNGattProtocol?
      else null
    else -> {
      null
    }
  }

  /**
   * 设备升级
   * @param mac String?
   * @param firmwareInfo ReadableMap?
   */
  override fun startOTA(mac: String?, firmwareInfo: ReadableMap?) {
    // A null firmwareInfo reaches the agent as an empty map.
    GnGattAgent.startOTA(mac, firmwareInfo.toMap())
  }

  override fun cancelOTA(mac: String?) {
    GnGattAgent.cancelOTA(mac)
  }

  override fun clearScanCache() {
    // Every cached scan result for GNBISScanResult.INTENTION is cleared one by one, keyed by its
    // device name.
    GNScanWrapper.getScanCacheWithIntention(GNBISScanResult.INTENTION).forEach {
      GNScanWrapper.clearCache(it.deviceName, GNBISScanResult.INTENTION)
    }
  }

  override fun addBleDevice(mac: String?, pids: ReadableArray?) {
    // Only the pid list is used here, and a null array becomes an empty list.
    GnGattAgent.addBleDevice(pids.toList())
  }

  override fun stopAddBleDevice(mac: String?) {
    GnGattAgent.stopAddBleDevice(mac)
  }


  private fun getCall(promise: Promise) = GnBleCallback<JSONObject> {
    // The callback value is converted with toJson and then turned into a React map to resolve the
    // promise.
    promise.resolve(JsonConvert.jsonToReact(it.toJson()))
  }

  private fun toGNCallback(promise: Promise): GNCallback<JSONObject> {
    return GNCallback {
      // The result is stringified with ObjectTool, parsed back into a JSONObject, and then
      // converted for React.
      promise.resolve(JsonConvert.jsonToReact(JSONObject(ObjectTool.stringify(it))))
    }
  }

  /**
   * Builds a ProtocolBean whose code defaults to 100. With a promise it resolves that promise;
   * without one it emits the bean as an event with from as the source. The bean is returned so
   * callers can emit it as well.
   */
  private fun callRN(
    promise: Promise?,
    from: String,
    message: String,
    mac: String = "",
    code: Int = 100,
    type: String = "",
    result: JSONObject = JSONObject()
  ): ProtocolBean {
    val bean = ProtocolBean(type, mac, result, message, code = code)
    //发送给rn层
    GNSmartLog.d(TAG, "callRN=> from($from) => " + ObjectTool.stringify(bean))
    if (promise != null) {
      promise.resolve(JsonConvert.jsonToReact(JSONObject(ObjectTool.stringify(bean))))
    } else {
      sendEvent(bean, from)
    }
    return bean
  }

  private fun sendEvent(
    data: ProtocolBean,
    src: String,
    eventName: String = "gn_bluetooth_event",
    type: String = "LANBLE_BLUEOOTHT_MESSAGE"
  ) {
    // The bean is serialized to a string and re-parsed so the JSONObject overload can wrap it.
    sendEvent(JSONObject(ObjectTool.stringify(data)), src, eventName, type)

  }

  private fun sendEvent(
    data: JSONObject,
    src: String,
    eventName: String = "gn_bluetooth_event",
    type: String = "LANBLE_BLUEOOTHT_MESSAGE"
  ) {
    GNSmartLog.d(TAG, "[event]:$src send $data to $eventName")
    // The envelope has the shape
    // {"type":"LANBLE_BLUEOOTHT_MESSAGE","event":"gn_bluetooth_event","message":{...}}. Both type
    // and event can be overridden by the caller.
    var jsonObject = JSONObject().apply {
      put("type", type)
      put("event", eventName)
      put("message", data)
    }
    // Events go onto the MelsaRel.meshEventKey bus, not straight to React Native.
    GnBus.with<JSONObject>(MelsaRel.meshEventKey).post(jsonObject)
  }


  private fun ReadableArray?.toList(): List<Any> {

    // A null array becomes an empty list so callers never receive null.
    return this?.toArrayList() ?: arrayListOf()


  }

  private fun ReadableMap?.toMap(): HashMap<String, Any> = this?.toHashMap() ?: hashMapOf()
}
