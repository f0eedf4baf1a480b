/*
 * Bridges scanning, device adding, connection, GATT messaging and OTA updates onto the GnBle,
 * GNScanWrapper, BleModel and GnGattModel layers. It turns their asynchronous callbacks into
 * events sent through GnGattEventHelper. Creating an instance subscribes it to Bluetooth adapter
 * state changes, so each instance adds its own observer. Message sends first check the connection,
 * then race the device reply against a scheduled timeout; an AtomicBoolean lets only one of the
 * two reach the caller's callback. Scans are started and stopped by a tag, so stopScan should get
 * the tag that was passed to startScan.
 */
package com.dravavia.gatt

import android.bluetooth.BluetoothAdapter
import android.text.TextUtils

import cn.com.dravavia.ble.model.BleModel
import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.bean.OTACode
import cn.com.dravavia.gnblelib.utils.LocationUtils
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.eventbus.GnEventBus
import cn.com.dravavia.utils.log.GNSmartLog

import com.dravavia.beacon.GNBeaconWrapper
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.gatt.helper.GnGattEventHelper
import com.dravavia.gatt.listener.GnBleCallback
import com.dravavia.gatt.listener.GnBleResult
import com.dravavia.gatt.model.GnGattModel
import com.dravavia.mesh.protocol.scan.MelsaRelProvisionScanProtocol
import com.dravavia.scan.GNScanWrapper
import com.dravavia.scan.bean.GNScanError
import com.dravavia.scan.protocol.GNBleScanCallback
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

class GnGatt {
    private val TAG = "GnGattModel"

    /**
     * Shared by device adding, connecting, stopping and sendMessageWithMac; each call passes a
     * callback and is answered through it.
     */
    private val model: GnGattModel = GnGattModel()

    /**
     * 蓝牙广播监听
     */
    init {
        // Only STATE_TURNING_OFF and STATE_ON fill the result. Other states, such as STATE_OFF or
        // STATE_TURNING_ON, leave it empty, so no phone status event is sent for them.
        GnEventBus.observeForever<Int>("BLUETOOTH_ACTION_STATE_CHANGED") { value ->
            value as Int

            val result = JSONObject()

            if (BluetoothAdapter.STATE_TURNING_OFF == value) {
                Log.d(TAG, "蓝牙关闭;通知断开连接(通知所有的已连接设备)")

                result.put("enable", 0)
                //蓝牙断开; 通知所有设备，蓝牙断开，设备断开连接。
                GnBle.getAllConnectDevice().iterator().forEach {
                    // Each currently connected device gets its own "disconnect" event with code
                    // 100. These are sent before the phone status event below, so listeners learn
                    // of the lost links first.
                    GnGattEventHelper.sendGattEvent(
                        GnBleResult(
                            "disconnect",
                            BleUtils.toDeviceName(it),
                            "",
                            code = 100
                        ), "BLUETOOTH_ACTION_STATE_CHANGED"
                    )
                }
            }

            if (BluetoothAdapter.STATE_ON == value) {
                Log.d(TAG, "蓝牙开启;")
                result.put("enable", 1)
            }

            // For example, STATE_TURNING_OFF gives {"enable":0} and STATE_ON gives {"enable":1};
            // any other state leaves length 0 and nothing is sent.
            if (result.length() > 0) {
                GnGattEventHelper.sendGattEvent(
                    GnBleResult("phone_ble_status", "", result, code = 200),
                    "BLUETOOTH_ACTION_STATE_CHANGED"
                )
            }
        }
    }

    /////////////////////////////////////////////////////
    ////////////////////扫描部分/////////////////////////////
    /////////////////////////////////////////////////////

    /**
     * 开始扫描
     * @param tag 扫描的蓝牙标签
     * @param onlyBull 未使用
     */
    fun startScan(tag: String, onlyBull: Boolean) {
        //更新位置信息
        LocationUtils.updateLocation()
        // Started with the same tag as the scan below, so stopScan(tag) can stop both.
        MelsaRelProvisionScanProtocol.startScan(tag) {
        }

        // Every result is serialized to JSON and forwarded as a scan event. onError and onStop
        // send nothing, so listeners get no scan-ended or scan-failed event from here.
        GNScanWrapper.startScan(tag, object : GNBleScanCallback<GNBISScanResult> {
            override fun onLeScan(result: GNBISScanResult) {
                val data = ObjectTool.asJson(result)
                GnGattEventHelper.sendScanEvent(data)
            }

            override fun onError(errorCode: GNScanError) {
            }

            override fun onStop() {
            }

            override fun getIntention(): String {
                return "BIS_SCAN_RESULT"
            }
        })
    }

    /**
     * 停止扫描指定tag的蓝牙设备。
     * @param tag String
     */
    fun stopScan(tag: String) {
        //取消更新位置信息
        LocationUtils.unregister()

        // Each scanner is stopped by tag, so the tag must match the one used in startScan for
        // those scans to match.
        GNScanWrapper.stopScan(tag)
        MelsaRelProvisionScanProtocol.stopScan(tag)
        GNBeaconWrapper.stopScan(tag)
    }

    /////////////////////////////////////////////////////
    ///////////////////////////添加设备/////////////////////
    //////////////////////////////////////////////////////

    fun addBleDevice(pids: List<Any>) {
        // Every progress or result report from the model is forwarded unchanged under the
        // "addBleDevice" key.
        model.addBleDevice("", pids) {
            GnGattEventHelper.sendGattEvent(
                it,
                "addBleDevice"
            )
        }
    }

    /** Disconnects the device being added (every device when mac is blank). */
    fun stopAddBleDevice(mac: String?) {
        // The model's scan is stopped before disconnecting, so no new device is found and
        // connected after the disconnect.
        model.stopScan()
        model.disconnect(mac)
    }

    fun connectDevice(pid: String, mac: String?) {
        // A null mac is passed as "". pid.toInt() throws NumberFormatException for values such as
        // "12.0", whereas switchToGattService accepts them.
        model.connectDeviceWithMac(mac ?: "", pid.toInt()) {
            GnGattEventHelper.sendGattEvent(it, "connectDevice")
        }
    }

    fun notifyAddBleDeviceResult(mac: String?, state: Double) {
        // A null or blank mac returns without any event, so the caller gets no answer.
        if (mac.isNullOrBlank()) return
        // The state is truncated toward zero, e.g. 1.9 becomes 1.
        model.notifyAddBleDeviceResult(mac, state.toInt()) {
            GnGattEventHelper.sendGattEvent(it, "notifyAddBleDeviceResult")
        }
    }

    ////////////////////////////////////////////////////////
    /////////////////////////////连接设备////////////////////
    ////////////////////////////////////////////////////////

    fun disconnectDevice(mac: String?) {
        GnBle.disconnected(mac)
    }

    fun isConnected(mac: String?): Boolean {
        // A null mac returns false without asking GnBle.
        if (mac != null) {
            return GnBle.isConnected(mac)
        }
        return false
    }

    ////////////////////////////////////////////////////////
    ////////////////////BLE Gatt///////////////////////////
    ////////////////////////////////////////////////////////

    /**
     * 发送命令; 使用气泡的方式
     */
    fun sendBubblingMessage(mac: String?, param: HashMap<String, Any>, call: GnBleCallback<JSONObject>) {
        Log.e(TAG, "sendMessageWithMac:mac=$mac;param$param")
        // The opcode is the first key of param. An empty map gives an empty opcode and fails the
        // check below. With several keys, HashMap order decides which key is used.
        val opcode = param.keys.firstOrNull() ?: ""
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(opcode)) {//参数为空
            call.callFail(mac ?: "", opcode, JSONObject(), "no param")
            return
        }
        // mac is non-empty here because of the check above, so the !! does not throw.
        if (!GnBle.isConnected(mac!!)) {
            call.callFail(mac, opcode, JSONObject(), "device is disconnect")
            return
        }
        // Claimed by whichever comes first, the timeout or the reply; the loser does nothing. This
        // keeps the callback from being called twice.
        val done = AtomicBoolean(false)
        // After 3000 ms without a reply, the caller gets "timeout".
        val schedule = ThreadHelper.schedule({//超时3s
            if (done.compareAndSet(false, true)) {
                Log.d(TAG, "sendMessageWithMac:超时")
                call.callFail(mac, opcode, JSONObject(), "timeout")
            }
        }, 3000)
        // The reply cancels the timer and then tries to claim the flag. A reply that arrives after
        // the timeout has fired is dropped.
        BleModel.sendBubblingMessageWith(mac, param) { status: Int, data: String ->
            ThreadHelper.cancel(schedule)
            if (!done.compareAndSet(false, true)) return@sendBubblingMessageWith
            Log.d(TAG, "data:$data")
            // JSONObject(data) throws JSONException if data is not a JSON object. The throw
            // happens inside the reply callback, not in this method.
            call.call(JSONObject(data).toGnBleResult(mac, opcode, status, "success"))
        }
    }

    /**
     * mac 设备mac
     * opcode  操作符
     * param   参数
     */
    @Throws(JSONException::class)
    fun sendMessageWithMac(mac: String?, opcode: String?, param: HashMap<String, Any>, call: GnBleCallback<JSONObject>) {
        Log.e(TAG, "sendMessageWithMac:mac=$mac;opcode=$opcode;param$param")
        // The result and failures are keyed by the first key of param, not by opcode. An empty
        // param fails the check below.
        val key = param.keys.firstOrNull() ?: ""
        if (mac.isNullOrBlank() || opcode.isNullOrBlank() || TextUtils.isEmpty(key)) {//参数为空
            call.callFail(mac ?: "", key, JSONObject(), "no param")
            return
        }
        if (!GnBle.isConnected(mac)) {
            call.callFail(mac, key, JSONObject(), "设备未连接")
            return
        }
        val done = AtomicBoolean(false)
        // This path times out after 2000 ms, shorter than the 3000 ms used by sendBubblingMessage.
        val schedule = ThreadHelper.schedule({//超时2s
            if (done.compareAndSet(false, true)) {
                Log.d(TAG, "sendMessageWithMac:超时")
                call.callFail(mac, key, JSONObject(), "timeout")
            }
        }, 2000)
        // Same race as sendBubblingMessage: the reply cancels the timer and is ignored if the
        // timeout already answered.
        model.sendMessageWithMac(mac, opcode, param) { status: Int, data: String? ->
            ThreadHelper.cancel(schedule)
            if (!done.compareAndSet(false, true)) return@sendMessageWithMac
            Log.d(TAG, "data:$data")
            call.call(JSONObject(data).toGnBleResult(mac, key, status, "success"))
        }
    }

    ///////////////////////////////////////////////////////////
    ////////////////////////////OTA//////////////////////////////
    ///////////////////////////////////////////////////////////
    fun startOTA(firmwareInfo: HashMap<String, Any>) {
        // The map is serialized to JSON and parsed back into FirmwareInfo. An empty JSON string,
        // or a JsonSyntaxException, gives null.
        val json = ObjectTool.stringify(firmwareInfo)
        val bean: FirmwareInfo? = if (json.isEmpty()) {
            null
        } else {
            try {
                ObjectTool.gson.fromJson<FirmwareInfo>(
                    json,
                    object : TypeToken<FirmwareInfo?>() {}.type
                )
            } catch (e: JsonSyntaxException) {
                GNSmartLog.e("gson error", e)
                null
            }
        }

        // When parsing fails, OTA still starts, using a FirmwareInfo with empty strings and zeros.
        var firmwareInfo = bean ?: FirmwareInfo("", "", 0, "", 0, 0)

        // Called once per OTA event. Each event becomes one "ota" event with mac, key, a type of
        // progress, result or status, and a result object.
        GnBle.startOTA(firmwareInfo) { device, otaEvent, o ->
            Log.d(TAG, "startOTA otaEvent->$otaEvent")

            val result = JSONObject()
            result.put("mac", device.deviceName)
            result.put("key", "BLE_OTA_MESSAGE")

            val codeObj = JSONObject()
            codeObj.put("version", device.version)
            codeObj.put("type", device.modelType)
            // Starts as 200. The fail branch and the else branch overwrite it with the event's own
            // code.
            codeObj.put("code", 200)
            codeObj.put("deviceName", device.deviceName)

            when (otaEvent) {
                OTACode.UPDATE_PROGRESS -> {
                    Log.d(TAG, "startOTA updating ")
                    result.put("type", "progress")
                    // o must be a Double here, or the cast throws ClassCastException.
                    // String.format rounds to two decimals, e.g. 45.678 becomes "45.68". It uses
                    // the default locale, so the decimal separator can be a comma.
                    val progress = String.format("%.2f", o as Double)
                    codeObj.put("progress", progress)
                }
                OTACode.OTA_COMPLETE -> {
                    Log.d(TAG, "startOTA updateComplete ")

                    val data = JSONObject()
                    data.put("version", device.version)
                    data.put("type", device.modelType)

                    codeObj.put("code", 200)
                    codeObj.put("data", data)
                    codeObj.put("message", otaEvent.descriptor)

                    result.put("type", "result")
                }
                // Also typed "result", like completion. Listeners tell them apart by code and
                // message.
                OTACode.OTA_FAIL -> {
                    Log.d(TAG, "startOTA updateException ")
                    result.put("type", "result")

                    codeObj.put("code", otaEvent.code)
                    codeObj.put("message", otaEvent.descriptor)
                }
                else -> {
                    // Any other OTA code is reported as a "status" with that code and its
                    // descriptor.
                    result.put("type", "status")

                    //数据准备
                    codeObj.put("code", otaEvent.code)
                    codeObj.put("message", otaEvent.descriptor)
                }
            }
            result.put("result", codeObj)
            GnGattEventHelper.sendGattEvent(result, "ota")
        }
    }

    fun cancelOTA(mac: String?) {
        GnBle.cancelOTA()
    }

    fun switchToGattService(mac: String?, pid: String?, call: GNCallback<JSONObject>) {
        // A null mac or pid answers false at once, without connecting.
        if (mac == null || pid == null) {
            call.callGNCallback(false, JSONObject())
            return
        }
        val device = ConnectDevice(mac, "switchToGattService", pid.toDouble().toInt())

        device.isGreenWay()
        // onConnected answers true. onDisconnect and onConnectError answer false. Received data is
        // ignored.
        GnBle.connect(device, object : ConnectCallback {
            override fun onConnected() {
                call.callGNCallback(true, JSONObject())
            }

            override fun onDisconnect() {
                call.callGNCallback(false, JSONObject())
            }

            override fun onConnectError(status: ConnectStatus) {
                call.callGNCallback(false, JSONObject())
            }

            override fun onReceiverData(characteristicUUID: UUID, data: ByteArray?) {
            }
        })
    }
}
