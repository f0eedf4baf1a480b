/*
 * Turns app-level mesh requests into hex payloads and passes them to one shared lower-layer
 * instance. The requests cover provisioning, connection, properties, scenes, groups, rules and
 * batch OTA. Each request becomes a target device or group plus an opcode and a hex string;
 * single-device sends here use "11" for sets and "10" for reads, and most group sends use "12".
 * Results come back two ways: through the caller's MeshCallback, and as MeshBody events posted
 * with MeshUtils.sendEvent. A few steps depend on order. Subscription starts before the delayed
 * connect or provision event. The network-status parser middleware is added just before the Wi-Fi
 * credentials are sent. Parser middleware is reset on disconnect.
 */
package com.dravavia.mesh.model

import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.bean.OTACode
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.eventbus.GNUserEventMessage
import cn.com.dravavia.utils.toJson
import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.ArrayUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.TimeUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.MelsaRel
import com.dravavia.mesh.Log
import com.dravavia.mesh.bean.MeshBody
import com.dravavia.mesh.bean.MeshCode
import com.dravavia.mesh.bean.MeshProvisionResult
import com.dravavia.mesh.bean.MeshService
import com.dravavia.mesh.bean.SchemaBean
import com.dravavia.mesh.bean.SingleMeshRule
import com.dravavia.mesh.listener.MeshCallback
import com.dravavia.mesh.listener.MeshConnectListener
import com.dravavia.mesh.listener.MeshMessageCallBack
import com.dravavia.mesh.listener.MeshProvisionConnectListener
import com.dravavia.mesh.listener.callFail
import com.dravavia.mesh.listener.callSuccess
import com.dravavia.mesh.protocol.MeshProtocolParseHelper
import com.dravavia.mesh.protocol.ParseNetStatusMiddleWare
import com.dravavia.mesh.sdk.MelsaRelSchemaModel
import com.dravavia.mesh.sdk.MeshMessageHelper
import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice

/**
 * As a Kotlin object it has exactly one instance, so every caller in the process shares the same
 * nextLayer and the same parser middleware registry.
 */
internal object MeshUpProtocolLayer{

    internal const val TAG = "MeshUpProtocolLayer"

    //配置网络
    private const val SET_NET = 3879

    //停止配置网络
    private const val STOP_SET_NET = 3880

    //网络状态
    private const val NET_STATUS = 3881
    /**
     * Every network, provisioning and send operation below delegates to this single instance;
     * nothing here creates another.
     */
    internal val nextLayer = MeshLowProtocolLayer()

    /**
     * 根据设备mac 以及节点信息，获取某个节点的地址信息
     * @param mac
     * @param element
     */
    fun getNodeAddress(mac: String?, element: String?): Int {
        Log.d(TAG, "getNodeAddress:mac$mac=>element:$element")
        // Two cases return 0: a blank mac, and a device the lower layer has no unicast address
        // for. The caller cannot tell either case apart from a real address 0.
        if (mac.isNullOrBlank()) return 0
        val intValue: Int = nextLayer.getUnicastAddress(mac) ?: return 0
        // The element index is added to the device's unicast address. For example, unicast 5 and
        // an element that transformElement maps to "2" give 7. A transform result that is not
        // numeric makes toInt throw NumberFormatException.
        return if (element.isNullOrBlank()) intValue
        else intValue + MelsaRelSchemaModel.transformElement(element).toInt()
    }

    /**
     * 将未入网设备添加至网络
     *
     * @param mac
     * @param pid
     */
    fun addMeshDevice(orderId: String, mac: String, pid: String) {
        Log.d(TAG, "addMeshDevice orderId$orderId  mac$mac  pid$pid")
        // Before provisioning starts, the app receives an addFlow event whose data is
        // startConnect, so it can show progress at once.
        val dataObj = JSONObject()
        dataObj.put("data", "startConnect")
        val body = MeshBody<JSONObject>(
            data = dataObj,
            mac = BleUtils.toDeviceName(mac),
            type = "addFlow",
            meshActionName = MelsaRel.getMeshEventName()
        )
        MeshUtils.sendEvent(body, method = "addFlow")
        //定时器，设置配网时间，从开始连接到配网结束
        val userEventMessage = GNUserEventMessage("gnevent_develope_meshsetnet_time")
        nextLayer.addMeshDevice(orderId, mac, pid, object : MeshProvisionConnectListener {
            override fun provisionSuccess(
                device: ExtendedBluetoothDevice,
                data: MeshProvisionResult
            ) {
                // 订阅通知
                nextLayer.subData(BleUtils.toDeviceName(device.address)) {
                    //订阅回调，收到消息直接发送数据本身给App
                    MeshUtils.sendEvent(it, "订阅消息")
                }
                // The addMesh event is posted 500 ms after success. Its data is the provisioning
                // result serialized with toJson, and its mac is the one passed to addMeshDevice.
                ThreadHelper.schedule ({
                    val meshBody = MeshBody(
                        data = data.toJson(),
                        mac = BleUtils.toDeviceName(mac),
                        type = "addMesh",
                        meshActionName = MelsaRel.getMeshEventName()
                    )
                    userEventMessage.sendWithConsumeTime()
                    GNUserEventMessage("gnevent_develope_meshsetnet_success").send()
                    Log.d(TAG, "addMeshDevice --- $meshBody")
                    MeshUtils.sendEvent(meshBody, method = "addMeshDevice")
                }, 500)
            }

            // The failure report carries code 100 and empty data. The device argument is not used;
            // the mac given to addMeshDevice identifies the device instead.
            override fun provisionFail(device: String) {
                val body = MeshBody(
                    data = "",
                    mac = BleUtils.toDeviceName(mac),
                    type = "addMesh",
                    code = 100,
                    meshActionName = MelsaRel.getMeshEventName()
                )
                MeshUtils.sendEvent(body, method = "addMeshDevice")
            }
        })
    }

    /**
     * 连接指定mesh设备
     *
     * @param address
     */
    fun connectMeshNetwork(
        address: String,
        isProxy: Boolean,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "start connect mesh node ----- ");
        // Captured once, before the attempt. Every callback below measures elapsed time from this
        // start.
        val connectStart = System.currentTimeMillis()
        nextLayer.connectMeshNetwork(address, isProxy, object : MeshConnectListener {

            override fun onConnected(device: ExtendedBluetoothDevice) {
                Log.d(TAG, "Connect Success!  耗时:" + TimeUtils.getTimeSpanByNow(connectStart, TimeConstants.MSEC) + "ms")
                GNUserEventMessage("gnevent_develope_mesh_connect_time").sendWithConsumeTime((System.currentTimeMillis() - connectStart))
                // 连接完毕之后，延时发送数据
                ThreadHelper.schedule ({
                    // Runs 500 ms after connection. Both the callback and the app event carry code
                    // 200, data "connected", and the connect type the lower layer reports for this
                    // device name.
                    val dataObj = JSONObject()
                    dataObj.put("data", "connected")
                    dataObj.put("mac", BleUtils.toDeviceName(device.address))
                    val connectType =
                        nextLayer.getConnectType(deviceName = BleUtils.toDeviceName(device.address))
                    val body = MeshBody<JSONObject>(
                        data = dataObj,
                        code = 200,
                        mac = BleUtils.toDeviceName(device.address),
                        type = connectType
                    )
                    callback.call(true, body)
                    MeshUtils.sendEvent(body, "addMeshDevice")
                }, 500)
                // The subscription is set up at once, outside the delayed block, so it exists
                // before the connected event reaches the app.
                nextLayer.subData(BleUtils.toDeviceName(device.address)) {
                    //订阅回调，收到消息直接发送数据本身给App
                    MeshUtils.sendEvent(it, "订阅消息")
                }
            }

            override fun onDisconnected(device: ExtendedBluetoothDevice) {
                Log.d(
                    TAG,
                    "onDisconnected 耗时:" + TimeUtils.getTimeSpanByNow(connectStart, TimeConstants.MSEC) + "ms"
                )
                // A disconnect is reported as data "disconnected" with code 100, using the same
                // device-name conversion as the connected path.
                val dataObj = JSONObject()
                dataObj.put("data", "disconnected")
                dataObj.put("mac", BleUtils.toDeviceName(device.address))
                val connectType =
                    nextLayer.getConnectType(deviceName = BleUtils.toDeviceName(device.address))
                val body = MeshBody<JSONObject>(
                    data = dataObj,
                    code = 100,
                    mac = BleUtils.toDeviceName(device.address),
                    type = connectType
                )
                // Every branch of this listener passes isSuccess true, even for disconnects,
                // errors and timeouts. Callers must read body.code and data to tell the outcomes
                // apart.
                callback.call(true, body)
                MeshUtils.sendEvent(body, method = "connectMeshNetwork")
                // resetData
                MeshProtocolParseHelper.resetMiddleWare()
            }

            override fun connectError(device: ExtendedBluetoothDevice?, error: MeshCode) {
                Log.d(
                    TAG,
                    "connectError 耗时:" + TimeUtils.getTimeSpanByNow(connectStart, TimeConstants.MSEC) + "ms"
                )
                val dataObj = JSONObject()
                dataObj.put("data", "disconnected")
                // Only this callback receives a nullable device. Its possibly null address goes
                // straight into toDeviceName for the mac field and the connect type lookup.
                dataObj.put("mac", BleUtils.toDeviceName(device?.address))
                val connectType =
                    nextLayer.getConnectType(deviceName = BleUtils.toDeviceName(device?.address))
                // The MeshCode is shifted by 100 so it stays apart from the 200 sent on success;
                // for example, error code 3 is reported as 103.
                val body = MeshBody<JSONObject>(
                    data = dataObj,
                    code = error.code + 100,
                    mac = BleUtils.toDeviceName(device?.address),
                    type = connectType
                )
                GNUserEventMessage("gnevent_develope_mesh_connect_failed").sendWithMessage(error.message)
                // The message is set after construction because the MeshBody constructor call
                // above does not pass it. Callers can then show the lower layer's error text.
                body.message = error.message
                callback.call(true, body)
                MeshUtils.sendEvent(body, method = "connectMeshNetwork")
            }

            // A timeout reports code 100, the same as a disconnect. Only the data value "timeout"
            // tells them apart.
            override fun timeout(device: ExtendedBluetoothDevice) {
                Log.d(
                    TAG,
                    "timeout 耗时:" + TimeUtils.getTimeSpanByNow(connectStart, TimeConstants.MSEC) + "ms"
                )
                val dataObj = JSONObject()
                dataObj.put("data", "timeout")
                dataObj.put("mac", BleUtils.toDeviceName(device.address))
                val connectType =
                    nextLayer.getConnectType(deviceName = BleUtils.toDeviceName(device.address))
                val body = MeshBody<JSONObject>(
                    data = dataObj,
                    code = 100,
                    mac = BleUtils.toDeviceName(device.address),
                    type = connectType
                )
                GNUserEventMessage("gnevent_develope_mesh_connect_failed").sendWithMessage("timeout")
                callback.call(true, body)
                MeshUtils.sendEvent(body, method = "connectMeshNetwork")
            }

            // Intermediate events from the lower layer are only logged. They reach neither the
            // callback nor the app.
            override fun event(code: Int, message: String) {
                Log.d(TAG, "event==code:$code;message:$message");
            }
        });
    }


    /**
     * 重置网络
     *
     * @param oId
     * @param listener
     */
    fun createMeshNetWithOrderID(oId: String?, listener: MeshCallback<String>) {
        Log.d(TAG, "createMeshNetWithOrderID $oId")
        // A null order id becomes an empty string. On failure the listener receives the network
        // reset's own result and the schema reset is skipped.
        nextLayer.resetMeshNetwork(oId ?: "") { isSuccess, data ->
            if (!isSuccess) return@resetMeshNetwork listener.call(isSuccess, data)
            // On success the listener goes to resetSchema, so its final call comes from there and
            // not with the network-reset data.
            nextLayer.resetSchema(listener)
        }
    }

    /**
     * Maps an element id to its index string through the schema model. Most callers parse the
     * result with toInt, so a result that is not numeric throws at that point.
     */
    fun getElement(elementID: String): String {
        Log.d(TAG, "getElement:$elementID")
        return MelsaRelSchemaModel.transformElement(elementID)
    }

    /**
     * 发送规则到设备
     * @param mac String 设备Mac
     * @param elementIndex Int 节点索引
     * @param ruleBytes String 规则数据
     * @param callback MeshCallback<JSONObject>
     */
    fun sendRule(
        mac: String, elementIndex: Int,
        ruleBytes: String,
        callback: MeshCallback<JSONObject>
    ) {
        // Unlike the other single-device sends here, this goes through sendMeshMessage with the
        // default retry and 5 s timeout, so the raw reply can be reshaped.
        sendMeshMessage(mac, elementIndex, "11", ruleBytes, {
            // A failed reply is passed on with its own body, without reshaping.
            if (it.isFail) return@sendMeshMessage callback.call(it.isSuccess, it.getMeshBody())
            it.apply {
                // Elements 3 and 4 of the reply become rid and StatusCode. If the reply is
                // shorter, getOrNull gives null, and org.json's put with a null value leaves that
                // key absent.
                val rid = data.getOrNull(3)
                val statusCode = data.getOrNull(4)
                val o = JSONObject().apply {
                    put("rid", rid)
                    put("StatusCode", statusCode)
                }
                callback.call(it.isSuccess, it.getMeshBody(o))
            }
        })
    }

    /**
     * Sends the SSID and password as JSON text, hex-encoded and paired with the fixed key "0F27".
     * It uses element 0 and opcode "11".
     */
    fun sendWifiPasswordToDevice(mac: String, ssid: String, pwd: String, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "sendWifiPasswordToDevice")
        val sendJ2 = JSONObject()
        sendJ2.put("s", ssid)
        sendJ2.put("p", pwd)
        // Key "r" is always sent as an empty string.
        sendJ2.put("r", "")
        // addMiddleWare
        MeshProtocolParseHelper.addMiddleWare(ParseNetStatusMiddleWare())
        // String.toByteArray uses UTF-8, so each ASCII character becomes two hex digits; for
        // example, {"s":"ab"} becomes 7B2273223A226162227D. Non-ASCII characters in an SSID take
        // several bytes each.
        val arr = HexUtil.bytes2HexStr(sendJ2.toString().toByteArray())
        val sendString = listOf<Pair<String, String>>(Pair("0F27", arr))
        Log.d("sendWifi :", mac)
        // This lower-layer overload takes a list of key and hex-value pairs rather than a single
        // payload string.
        nextLayer.sendTargetDeviceMessage(mac, 0, "11", sendString, callback)
    }

    fun sendPropertyToGroup(
        address: Int,
        opcode: String,
        key: String,
        value: String,
        isGet: Boolean,
        callback: MeshCallback<JSONObject>
    ) {
        // parseProperty returns two hex parts and an element. The element is discarded because the
        // group address is the target, and the two parts are joined into one payload.
        val (s1, s2, _) = MeshProtocolParseHelper.parseProperty(key, value)
        // An empty first part means nothing usable was parsed. The call then fails with code 100
        // and nothing is sent.
        if (s1.isEmpty()) {
            return callback.call(isSuccess = false, data = MeshBody<JSONObject>(data = JSONObject(), code = 100))
        }
        nextLayer.sendGroupMessage(address, opcode, s1 + s2, 1)
        // Success is reported as soon as sendGroupMessage returns. No reply from the group is
        // awaited.
        callback.call(isSuccess = true, data = MeshBody<JSONObject>(data = JSONObject(), code = 200))
    }

    /**
     * 服务调用
     *
     * @param mac
     * @param elementID
     * @param identifier
     * @param param
     * @param callback
     */
    fun invokeService(mac: String, elementID: String, identifier: String, param: JSONObject, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "invokeService:${mac},${elementID},${identifier},$param")
        // Looks up the service definition by identifier under "services" in the schema. Nothing is
        // sent when it is missing.
        val service = MelsaRelSchemaModel.getProperty("services", identifier)
        if( service == null ){
            Log.d("no service propertie")
            val failObj = JSONObject()
            failObj.put("code", 100)
            failObj.put("message", "no Propertie")
            callback.call(false, MeshBody(data = failObj, code = 100, mac = "", type = ""))
            return
        }
        // The service JSON is parsed into MeshService. Each declared input is then read from param
        // by its identifier, in declaration order, and encoded to its declared type and length.
        val meshService = GsonUtils.fromJson(service.toString(), MeshService::class.java)
        val stringBuilder = StringBuffer()
        meshService.inputData?.forEach {
            Log.d(TAG, "invokeService ->inputParam" + it.toString())
            stringBuilder.append(
                HexUtil.bytes2HexStr(MeshUtils.valueToByte(it.valueType, it.valueLength, param.optString(it.identifier)))
            )
        }
        // A numeric attrType becomes a 2-byte (4 hex digit) prefix. A value that is not numeric
        // leaves the payload with only the input bytes.
        val attrType =
            if (DigitalUtils.isInteger(meshService.attrType)) HexUtil.bytes2HexStr(DigitalUtils.toByteArray(meshService.attrType.toInt(), 2)) else ""
        val totalValue = attrType + stringBuilder.toString()
        Log.d(TAG, "invokeService totalValue:$totalValue")
        // The destination is chosen by string length. A value shorter than 6 characters, such as
        // "49153", is parsed as a decimal group address; anything longer is treated as a device
        // mac.
        if (mac.length < 6) {
            // 组播
            val groupAdd = DigitalUtils.getInt(mac, 0)
            Log.d(TAG, "invokeService sendGroupMessage to $groupAdd with $totalValue")
            nextLayer.sendGroupMessage(groupAdd, "12", totalValue, 1)
            val successObj = JSONObject()
            successObj.put("code", 200)
            successObj.put("message", "success")
            // Group sends report code 200 as soon as the message is handed to the lower layer,
            // without any device reply.
            callback.call(true, MeshBody(data = successObj, code = 200, mac = "", type = ""))
        } else {
            // 单设备
            Log.d(TAG, "invokeService sendTargetDeviceMessage to $mac with $totalValue")
            // Single-device sends go to the element index from getElement with opcode "11", and
            // the lower layer calls the callback.
            nextLayer.sendTargetDeviceMessage(mac, getElement(elementID).toInt(), "11", totalValue, callback)
        }
    }

    /**
     * 创建网络key
     *
     * @param networkKey 网络key
     */
    fun createNetworkKey(networkKey: String, listener: MeshCallback<JSONObject>) {
        // The lower layer reports only a Boolean. true maps to code 200 and false to code 100, in
        // both the body and its data.
        nextLayer.createNetworkKey(networkKey, null) {
            val bodyCode = if (it) 200 else 100
            val data = JSONObject()
            data.put("code", bodyCode)
            data.put("message", "success")
            val body = MeshBody(code = bodyCode, data = data)
            listener.call(isSuccess = it, data = body)
        }
    }

    /**
     * mesh设置当前网络
     */
    fun setCurrentNetWorkKey(networkKey: String) {
        // Passes the key through unchanged. The lower layer decides what selecting it affects.
        nextLayer.setCurrentNetWorkKey(networkKey)
    }

    fun addMeshDeviceWithOrder(orderId: String, mac: String, pid: String) {
        // Identical to addMeshDevice; the order id is passed through unchanged.
        addMeshDevice(orderId, mac, pid)
    }

    /**
     * 删除节点，同时重置设备信息
     * @param mac String，设备唯一标识
     * @param param Map<String,Any>?,复合功能设备的节点信息，非复合功能设备 传null即可
     */
    fun deleteMeshDevice(orderId: String, mac: String, param: Map<String, Any>?) {
        // The node is reset first. Its result is ignored, so deletion goes ahead in this callback
        // whether the reset succeeded or not.
        nextLayer.resetNode(mac) { _, _ ->
            Log.d(TAG, "")
            // The element count comes from param as a string. It is empty when param is null or
            // has no "element_number".
            val elementNumber = param?.get("element_number")?.toString() ?: ""
            // There is no caller callback. The code from the lower-layer delete reaches the app
            // only as body.code of a deleteMeshDevice event.
            nextLayer.deleteMeshDevice(orderId, mac, elementNumber) { code, _ ->
                val body = MeshBody(data = JSONObject(), code = code, mac = "", type = "deleteMeshDevice")
                // 处理返回信息
                MeshUtils.sendEvent(body, method = "deleteMeshDevice")
            }
        }
    }

    /**
     * 是否已连接
     * @param mac String
     * @return Boolean
     */
    fun isConnected(mac: String = ""): Boolean {
        // The default empty mac is passed through as is; resetMeshDevice below calls it that way.
        return nextLayer.isConnected(mac)
    }


    /**
     * 发送mesh数据
     * @param deviceName String
     * @param elementIndex Int
     * @param opcode String
     * @param paramHex: String
     * @param callback MeshMessageCallBack
     */
    fun sendMeshMessage(
        deviceName: String, elementIndex: Int,
        opcode: String,
        paramHex: String,
        callback: MeshMessageCallBack,
        retry: Boolean = true,
        timeoutMillis: Long = 5000L,
        msgId: String? = null
    ) {
        // The defaults are retry on, a 5000 ms timeout and no message id. All are forwarded
        // unchanged.
        nextLayer.sendMeshMessage(deviceName, elementIndex, opcode, paramHex, callback, retry, timeoutMillis, msgId)
    }

    fun resetDeviceGroupSetting(mac: String) {
        // Removes the device's group settings through the lower layer, keyed by mac.
        nextLayer.removeGroup(mac)
    }

    /**
     * 通过MAC地址进行OTA
     *
     * @param list
     */
    fun startBatchOTAWithFirmwareInfo(list: List<FirmwareInfo>) {
        Log.d(TAG, "startBatchOTAWithFirmwareInfo:$list")
        // The lambda runs for each OTA event of each firmware item. Each run posts exactly one
        // MESH_OTA_MESSAGE event built from deviceName and type.
        GnBle.startBatchOTA(list) { firmwareInfo, otaEvent, updateProgress ->
            val mac = firmwareInfo.mac
            Log.d(TAG, "startOTA otaEvent->$otaEvent");
            val obj = JSONObject().apply {
                put("deviceName", firmwareInfo.deviceName)
                put("type", firmwareInfo.type)
            }
            val body = MeshBody(
                data = obj,
                mac = BleUtils.toDeviceName(mac),
                meshActionName = "MESH_OTA_MESSAGE"
            )
            when (otaEvent) {
                OTACode.UPDATE_PROGRESS -> {
                    Log.d(TAG, "startOTA updating ");
                    // The cast needs updateProgress to be a Double, or it throws
                    // ClassCastException. The format uses the default locale with two decimals, so
                    // 0.4567 becomes "0.46", or "0,46" where a comma is the separator.
                    val progress = String.format("%.2f", updateProgress as Double)
                    obj.put("progress", progress)
                    body.type = "progress"
                }
                OTACode.OTA_COMPLETE -> {
                    Log.d(TAG, "startOTA updateComplete ");
                    // On completion the data carries the version and the model type, while the
                    // outer "type" keeps firmwareInfo.type.
                    val data1 = JSONObject().apply {
                        put("version", firmwareInfo.version)
                        put("type", firmwareInfo.modelType)
                    }
                    obj.put("code", 200)
                    obj.put("data", data1)
                    obj.put("message", otaEvent.descriptor)
                    body.type = "result"
                }
                else -> {
                    // Other events are typed by code: below 200 is "result" and 200 or above is
                    // "status". For example, 150 gives result and 201 gives status. Both carry the
                    // code and its descriptor.
                    if (otaEvent.code < 200) {
                        Log.d(TAG, "startOTA updateException ");
                        body.type = "result"
                    } else {
                        body.type = "status"
                    }
                    obj.put("code", otaEvent.code)
                    obj.put("message", otaEvent.descriptor)
                }
            }
            MeshUtils.sendEvent(body, method = "startBatchOTAWithFirmwareInfo")
        }
    }

    /**
     * 取消批量升级
     */
    fun cancelBatchOTA() {
        GnBle.stopBatchOTA()
    }

    /**
     * 按设备地址取消升级
     */
    fun cancelBatchOTAWithMac(mac: String) {
        GnBle.cancelBatchOTAWithMac(mac)
    }

    /**
     * Maps an attribute type to a result. The two set commands give a fixed string. A status
     * report gives byte 2 of the payload as setNetStatus, but only when there are more than 2
     * bytes. Any other type gives an empty string.
     */
    private fun getNetStatus(
        attrType: Int,
        receive: ByteArray,
        mac: String,
        isGet: Boolean
    ): JSONObject {
        val result: Any = when (attrType) {
            SET_NET -> "setNet"
            STOP_SET_NET -> "stopSetNet"
            NET_STATUS -> {
                JSONObject().apply {
                    if (receive.size > 2) put("setNetStatus", receive[2])
                }
            }
            else -> ""
        }
        val body =
            MeshBody(
                data = result,
                code = 200,
                mac = BleUtils.toDeviceName(mac),
                meshActionName = MelsaRel.getMeshEventName(),
                type = "propertie"
            )
        // The event is posted only when this is not a get. In every case the body is also returned
        // as JSON.
        if (!isGet) MeshUtils.sendEvent(body, method = "getNetStatus")
        return body.toJson()
    }

    private fun getEventData(attr: JSONObject, value: JSONObject, data: ByteArray) {
        var arr = ""
        // The event name is looked up by the first byte read as unsigned, so 0xFF is looked up as
        // key "255". A missing "event" object gives an empty name.
        arr = attr.optJSONObject("event")?.optString("" + (data[0].toInt() and 0xff)).orEmpty()
        // Only when at least two bytes are present is the second byte stored under the looked-up
        // name.
        if (data.size < 2) return
        value.put(arr, data[1])
    }

    private fun getSendData(data: JSONObject, value: JSONObject, receive: ByteArray) {
        Log.d(TAG, "sendReData " + HexUtil.bytes2HexStr(receive))
        Log.d(TAG, "sendReData data=$data")
        // The whole payload is decoded as one value: a float when data.type is "float", otherwise
        // an integer. getString throws JSONException when "type" is absent.
        val parseValue =
            when (data.getString("type")) {
                "float" -> DigitalUtils.toFloat(receive)
                else -> DigitalUtils.byteArrayToInt(receive) as Number
            }
        // If "identifier" is not a JSON object, nothing is written. Otherwise the same decoded
        // value is stored under every one of its keys.
        val name = data.optJSONObject("identifier") ?: return
        for (key in name.keys()) {
            try {
                Log.d(TAG, "Parse Value:$parseValue | Key$key")
                value.put(key, parseValue)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        Log.d(TAG, "整理完数据$value")
    }

    fun disConnectMeshDevice() {
        // Drops the current connection through the lower layer. No callback or event is produced
        // here.
        nextLayer.disConnect()
    }

    /**
     * 设置属性
     * @param mac String
     * @param properties HashMap<String, Any>
     * @param callback MeshCallback<JSONObject>
     */
    fun setDeviceProperties(mac: String, properties: HashMap<String, Any>, callback: MeshCallback<JSONObject>) {
        // An empty map fails at once through callFail, before any parsing.
        if (properties.isEmpty()) {
            Log.d("no Propertie")
            return callback.callFail("no Propertie", mac)
        }
        // The true flag asks parseProperty for a set payload. It returns the hex payload and the
        // element the message is sent to.
        val (s1, elementID) = MeshProtocolParseHelper.parseProperty(properties, true)
        if (s1.isEmpty()) {
            // An empty payload is reported with code 100 and nothing is sent.
            return callback.call(isSuccess = false, data = MeshBody<JSONObject>(data = JSONObject(), code = 100))
        }
        Log.d(TAG, "sendData Value " + s1)
        nextLayer.sendTargetDeviceMessage(mac, elementID, "11", s1, callback)
    }

    fun getDeviceProperties(mac: String, properties: HashMap<String, Any>, callback: MeshCallback<JSONObject>) {
        if (properties.isEmpty()) {
            Log.d("no Propertie")
            return callback.callFail("no Propertie", mac)
        }
        // The false flag builds a read payload, which goes out with opcode "10" instead of the
        // "11" used for set.
        val (s1, elementID) = MeshProtocolParseHelper.parseProperty(properties, false)
        nextLayer.sendTargetDeviceMessage(mac, elementID, "10", s1, callback)
    }

    /**
     * 设置产品的场景
     * @param mac String 设备mac地址
     * @param element String 元素id
     * @param sceneDic HashMap<String, Any> 场景数据 -> 场景情景模式 & 场景id & 彩光 & 场景数据
     * @param callback MeshCallback<JSONObject>
     */
    fun setDeviceScene(mac: String, element: String, sceneDic: HashMap<String, Any>, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "setDeviceScene:${mac},${element},$sceneDic")
        // Missing keys read as 0 through optInt. Only the first entry of details is used, and an
        // absent array gives an empty light object whose fields all default to 0.
        val scene = JSONObject(sceneDic)
        //固定操作码
        val sceneOpcode1 = "10"
        val sceneOpcode2 = "0F"
        // toByte keeps only the low 8 bits. For example, sceneId 300 (0x12C) is sent as 0x2C; the
        // same applies to every one-byte field below.
        val sceneID = HexUtil.byte2HexStr(scene.optInt("sceneId").toByte()) // 场景ID
        val details = scene.optJSONArray("details")
        val light = details?.optJSONObject(0) ?: JSONObject()

        //场景情景模式
        val switchInterval = HexUtil.byte2HexStr(light.optInt("switchInterval").toByte())
        //场景开关 开
        val enable = HexUtil.byte2HexStr(scene.optInt("enable").toByte())
        val powerSwitch = HexUtil.byte2HexStr(light.optInt("powerSwitch").toByte())

        val switchModeModel = HexUtil.byte2HexStr(light.optInt("switchMode", 0).toByte())
        val gradientTime = HexUtil.byte2HexStr(light.optInt("gradientTime").toByte())
        val lightness = HexUtil.byte2HexStr(light.optInt("lightness").toByte())
        val saturation = HexUtil.byte2HexStr(light.optInt("saturation").toByte())
        val hue = HexUtil.byte2HexStr(light.optInt("hue").toByte())
        val temp = HexUtil.bytes2HexStr(DigitalUtils.toByteArray(light.optInt("tempValue"), 2))

        val opcode = "00"

        // Layout: two fixed bytes, scene id, 00, enable, 01, power switch, switch interval, switch
        // mode, gradient time, lightness, hue, saturation, 2-byte brightness, 2-byte temperature.
        // That is 17 bytes, 34 hex digits. Hue comes before saturation.
        val structStr =
            sceneOpcode1 + sceneOpcode2 + sceneID + opcode + enable + "01" + powerSwitch + switchInterval +
                    switchModeModel + gradientTime + lightness + hue + saturation + HexUtil.bytes2HexStr(
                        DigitalUtils.toByteArray(light.optInt("brightValue"), 2)
            ) + temp
        Log.d(TAG, "setDeviceScene:$structStr")
        nextLayer.sendTargetDeviceMessage(
            mac,
            getElement(element).toInt(),
            "11",
            structStr,
            callback
        )
    }

    /**
     * 设置对应索引的场景数据
     * @param mac String 设备Mac
     * @param elementId String 节点信息
     * @param sceneID Double 场景ID
     * @param properties List<Any> 属性列表
     * @param timeout
     * @param callback MeshCallback<JSONObject>
     */
    fun setSceneToDevice(
        mac: String,
        elementId: String,
        sceneID: Double,
        properties: List<Any?>,
        timeout: Int,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(
            TAG,
            "setSceneToDevice: mac=$mac;elementID=$elementId;sceneID=$sceneID;properties=$properties"
        )
        // Resolved before parsing, so an unknown element fails before any schema lookups.
        val transecientElementId = getElement(elementId).toInt()
        val sceneParams = ArrayList<SchemaBean>()
        val sceneArray = JSONArray(properties)
        // Each entry must convert to a JSON object, and only its first key is used. An entry that
        // is not a map leaves obj null, and keys() then throws.
        for (i in 0 until sceneArray.length()) {
            val obj = sceneArray.optJSONObject(i)
            val identifier = obj.keys().next()
            val value = obj.optString(identifier)
            // The attribute type, length and value type come from the schema by identifier. Each
            // entry becomes one SchemaBean in list order.
            val attrType = MelsaRelSchemaModel.getAttrType(identifier).toInt()
            val attrLength = MelsaRelSchemaModel.getAttrLength(identifier)
            val valueType = MelsaRelSchemaModel.getAttrValueType(identifier)
            sceneParams.add(SchemaBean(attrType, value, valueType, attrLength))
        }
        // The scene id arrives as a Double and is truncated to Int, so 3.9 becomes 3.
        val sendBytes = MeshMessageHelper.setSceneToDevice(sceneID.toInt(), sceneParams)
        val sendString = HexUtil.bytes2HexStr(sendBytes)
        Log.d(TAG, "setSceneToDevice 待发送数据" + sendString)
        // The caller's timeout is passed on as a Long through the overload that accepts a timeout.
        nextLayer.sendTargetDeviceMessage(mac, transecientElementId, "11", sendString, timeout.toLong(), callback)
    }

    /**
     * 删除场景
     * @param mac String 设备mac
     * @param address String 组地址
     * @param elementId String 节点信息
     * @param sceneID Double 场景ID
     * @param timeout Int 定时器
     * @param callback MeshCallback<JSONObject> 回调
     */
    fun deleteSceneWithDevice(
        mac: String?,
        address: String?,
        elementId: String?,
        sceneID: Double,
        timeout: Int,
        callback: MeshCallback<JSONObject>
    ) {
        val bytes = MeshMessageHelper.deleteScene(sceneID.toInt())
        val sendString = HexUtil.bytes2HexStr(bytes)
        Log.d(TAG, "deleteSceneWithDevice 待发送数据" + sendString)
        // A null hex result fails the callback with the mac, or an empty string when the mac is
        // null.
        if (sendString == null) {
            callback.callFail("数据为空", mac ?: "")
            return
        }
        // The group path needs an empty or null mac and a non-null address, which must parse as a
        // decimal Int. The device path needs both mac and elementId non-null because of the !!
        // operators.
        if (mac.isNullOrEmpty() && null != address) {
            //组播
            Log.d(TAG, "组播删除场景")
            nextLayer.sendGroupMessage(
                address.toInt(),
                "12", sendString, 1,
            )
            // The group delete reports success as soon as it is sent, without any reply.
            callback.callSuccess()
        } else {
            //单个设备删除场景
            Log.d(TAG, "单个设备删除场景")
            nextLayer.sendTargetDeviceMessage(
                mac!!,
                getElement(elementId!!).toInt(),
                "11", sendString, timeout.toLong(), callback
            )
        }

    }

    /**
     * 发送场景
     * @param address String 元素地址
     * @param sceneID String 场景ID
     */
    fun sendSceneMessage(address: String, sceneID: String) {
        // Both sceneID and address must be decimal strings. Nothing reports back; the scene
        // message is only sent.
        val bytes = MeshMessageHelper.sendScene(sceneID.toInt())
        val sendString = HexUtil.bytes2HexStr(bytes)
        Log.d(TAG, "sendSceneMessage 待发送数据" + sendString)
        nextLayer.sendGroupMessage(
            address.toInt(),
            "12", sendString, 1
        )
    }

    /**
     * 向设备发送组指令
     * @param mac String 设备mac
     * @param elementID String 设备信息
     * @param groups List<Any> 组列表地址
     * @param callback MeshCallback<JSONObject>
     */
    fun setGroupsToDevice(
        mac: String,
        elementID: String,
        groups: List<Any?>,
        callback: MeshCallback<JSONObject>
    ) {
        // The groups list is converted to a JSONArray and encoded by MeshMessageHelper, then sent
        // to the element from getElement.
        val bytes = MeshMessageHelper.setGroupsToDevice(JSONArray(groups))
        val sendString = HexUtil.bytes2HexStr(bytes)
        Log.d(TAG, "setGroupsToDevice 待发送数据" + sendString)
        nextLayer.sendTargetDeviceMessage(
            mac,
            getElement(elementID).toInt(),
            "11", sendString, callback
        )
    }

    /**
     * 设置设备组
     * @param mac String mac地址
     * @param elementID String 元素id
     * @param address Double 组id
     * @param master Double
     * @param type Double
     * @param callback MeshCallback<JSONObject>
     */
    fun addGroupWithType(
        mac: String,
        elementID: String,
        address: Double,
        master: Double,
        type: Double,
        callback: MeshCallback<JSONObject>
    ) {
        // The element is cut to one byte and later turned back into an Int as the target. Values
        // above 127 become negative on that round trip, so 200 becomes -56.
        val trueElement = getElement(elementID).toInt().toByte()
        val groupHex = HexUtil.converAddress(address.toInt())
        // type fills the bits above the low two, and master is masked into those two bits. For
        // example, type 3 and master 1 give (3 shl 2) + 1 = 13, sent as 0D.
        val groupTypeHex = (type.toInt() shl 2) + (master.toInt() and 0x03)
        val typeHex = HexUtil.byte2HexStr(groupTypeHex.toByte())
        // Payload: 1C0F, one element byte, the group address from converAddress, then the one type
        // byte.
        val arr =
            StringBuffer().append("1C0F").append(HexUtil.byte2HexStr(trueElement)).append(groupHex).append(typeHex)

        nextLayer.sendTargetDeviceMessage(
            mac,
            trueElement.toInt(),
            "11", arr.toString(), callback
        )
    }

    /**
     * 将元素分配到指定组
     * @param mac String 设备mac
     * @param elementId String 元素id
     * @param address Int 组id
     * @param master Int
     * @param timeout
     * @param callback MeshCallback<JSONObject>
     */
    fun groupAddElement(
        mac: String,
        elementId: String,
        address: Int,
        master: Int,
        timeout: Int,
        callback: MeshCallback<JSONObject>
    ) {
        // An empty element id means element 0. Otherwise the element index comes from the schema.
        val trueElementString =
            if (StringUtils.isEmpty(elementId)) "0" else getElement(elementId)
        val trueElement = trueElementString.toInt()
        val opcode = "1C0F"
        val groupType = "0"
        val groupHex = HexUtil.converAddress(address)
        val typeHex = master
        // The element is one byte in hex and the type is "0" before master. For example,
        // element 2 and master 1 give 1C0F02, then the group, then 01.
        val strTotal = opcode + HexUtil.byte2HexStr(trueElement.toByte()) + groupHex + groupType + typeHex
        Log.d(TAG, "groupAddDevice strTotal:" + strTotal)
        nextLayer.sendTargetDeviceMessage(
            mac,
            trueElement,
            "11", strTotal, timeout.toLong(), callback
        )
    }

    /**
     * 将设备从指定组中移除
     * @param mac String 设备Mac
     * @param elementId String 元素ID
     * @param group Int  组id
     * @param timeout Int
     * @param callback MeshCallback<JSONObject>
     */
    fun groupDeleteDevice(
        mac: String,
        elementId: String,
        group: Int,
        timeout: Int,
        callback: MeshCallback<JSONObject>
    ) {
        // Removal uses opcode 1D0F with the element byte and group address and no type byte,
        // unlike the add paths.
        var trueElementString = if (StringUtils.isEmpty(elementId)) "0" else getElement(elementId)
        val trueElement = trueElementString.toInt()
        Log.d(TAG, "groupDeleteDevice: Params" + mac + "," + group + "," + elementId);
        val groupHex = HexUtil.converAddress(group)
        val opcode = "1D0F"
        val strTotal = opcode + HexUtil.byte2HexStr(trueElement.toByte()) + groupHex

        Log.d(TAG, "groupDeleteDevice data:" + strTotal);
        nextLayer.sendTargetDeviceMessage(
            mac,
            trueElement,
            "11", strTotal, timeout.toLong(), callback
        )
    }

    /**
     * 向设备下发组指令
     * @param mac String 设备Mac
     * @param elementId String 元素ID
     * @param group Int 组ID
     * @param callback MeshCallback<JSONObject>
     */
    fun deviceAddGroup(
        mac: String,
        elementId: String,
        group: Int,
        callback: MeshCallback<JSONObject>
    ) {
        // Same layout as groupDeleteDevice but with opcode 1C0F and no type byte. It uses the
        // overload without a timeout.
        val trueElementString = if (StringUtils.isEmpty(elementId)) "0" else getElement(elementId)
        val trueElement = trueElementString.toInt()
        Log.d(TAG, "groupDeleteDevice: Params" + mac + "," + group + "," + elementId);
        val groupHex = HexUtil.converAddress(group)
        val opcode = "1C0F"
        val strTotal = opcode + HexUtil.byte2HexStr(trueElement.toByte()) + groupHex
        Log.d(TAG, "groupDeleteDevice strTotal:" + strTotal);
        nextLayer.sendTargetDeviceMessage(
            mac,
            trueElement,
            "11", strTotal, callback
        )
    }

    /**
     * 给特定组发送解除组关联
     * @param groupAdd Int 组地址
     */
    fun resetGroupSetting(groupAdd: Int) {
        Log.d(TAG, "resetDeviceGroupSetting:" + groupAdd)
        val opcode = "1D0F"
        // Here the group is encoded with DigitalUtils.toByteArray over 2 bytes instead of
        // converAddress. The 1D0F payload goes to the same group address it names.
        val groupHex = HexUtil.bytes2HexStr(DigitalUtils.toByteArray(groupAdd, 2))
        val strTotal = opcode + groupHex
        Log.d(TAG, "resetDeviceGroupSetting strTotal:" + strTotal)
        nextLayer.sendGroupMessage(
            groupAdd,
            "12", strTotal, 1
        )
    }

    /**
     * 发送组消息
     * @param group Int 组地址
     * @param properties HashMap<String, Any> 组数据
     * @param opcode String 操作码
     */
    fun sendGroupMessage(
        group: Int,
        properties: HashMap<String, Any>,
        opcode: String
    ) {
        // Reuses the set-property parser, discards its element, and sends the payload to the group
        // with the caller's opcode.
        val (s, _) = MeshProtocolParseHelper.parseProperty(properties, true)
        Log.d(TAG, "sendGroupMessage Value " + s)
        nextLayer.sendGroupMessage(group, opcode, s, 1)
    }


    /**
     * 一键设置
     * @param mac String 设备mac
     * @param elementID String 元素id
     * @param click String 点击次数 (单击/双击...)
     * @param sceneID String 当前选中场景id
     * @param positions List<Any> 选中的按键位置
     * @param callback MeshCallback<JSONObject>
     */
    fun setRulesToSceneSwitch(
        mac: String,
        elementID: String,
        click: String,
        sceneID: String,
        positions: List<Any>,
        callback: MeshCallback<JSONObject>
    ) {
        val positionsArr = JSONArray(positions)
        Log.d(
            TAG,
            "setRulesToSceneSwitch:mac=$mac，elementID=$elementID,click=$click,sceneID=$sceneID,positions=$positionsArr"
        )
        // Resolved first, so an unknown element fails before any hex is built.
        val uintElementID = getElement(elementID).toInt()
        val opcode = "2A0F"
        // The click count is cut to one byte, and the scene id is encoded as 2 bytes.
        val clickNum = HexUtil.byte2HexStr(click.toInt().toByte())
        val sceneHexID = HexUtil.bytes2HexStr(DigitalUtils.toByteArray(sceneID.toInt(), 2))
        val positionSb = StringBuffer()
        for (i in 0 until positionsArr.length()) {
            positionSb.append(HexUtil.bytes2HexStr(DigitalUtils.toByteArray(positionsArr.optInt(i), 2)))
        }
        // Layout: 2A0F, the click byte, the 2-byte scene, a count byte, then 2 bytes per position.
        // For example, three positions give 2+1+2+1+6 = 12 bytes.
        val totalHex = opcode + clickNum + sceneHexID + HexUtil.byte2HexStr(positionsArr.length().toByte()) + positionSb
        nextLayer.sendTargetDeviceMessage(mac, uintElementID, "11", totalHex, callback)
    }

    /**
     * 删除规则
     * @param mac String 设备mac
     * @param rid String 规则rid
     * @param elementId String 元素id
     * @param callback MeshCallback<JSONObject>
     */
    fun removeRuleWithDevice(mac: String, rid: String, elementId: String, callback: MeshCallback<JSONObject>) {
        val transecientElementId = getElement(elementId).toInt()
        // Uses the same 2B0F prefix as setDeviceRule, with operator 02 in place of its 01 or 04,
        // followed by the low byte of the decimal rid.
        val bytes = byteArrayOf(0x2b, 0x0f, 0x02, rid.toInt().toByte())
        nextLayer.sendTargetDeviceMessage(mac, transecientElementId, "11", HexUtil.bytes2HexStr(bytes), callback)

    }

    /**
     * 开关规则
     * @param mac String 设备mac
     * @param rid String 规则rid
     * @param elementId String 元素id
     * @param enable Int
     * @param callback MeshCallback<JSONObject>
     */
    fun enableRuleWithDevice(
        mac: String,
        rid: String,
        elementId: String,
        enable: Int,
        callback: MeshCallback<JSONObject>
    ) {

        // Only three bytes: 05, the rid byte and the enable byte. Unlike the other rule commands,
        // there is no 2B0F prefix.
        val bytes = byteArrayOf(0x05, rid.toInt().toByte(), enable.toByte())
        val transecientElementId = getElement(elementId).toInt()
        nextLayer.sendTargetDeviceMessage(mac, transecientElementId, "11", HexUtil.bytes2HexStr(bytes), callback)

    }


    /**
     * IF 产品属性 THEN 产品属性规则
     * @param rId String rid
     * @param executorMac String 执行地址
     * @param executorElementId String
     * @param executorMap HashMap<String, Any>
     * @param triggerMac String 触发地址
     * @param triggerElementId String
     * @param triggerMap HashMap<String, Any>
     * @param callback MeshCallback<JSONObject>
     * @param isCreate Boolean Rule Operator 01-create 04-modify
     */
    fun modifyPropertiesRuleWithDevice(
        rId: String,
        executorMac: String,
        executorElementId: String,
        executorMap: HashMap<String, Any>,
        triggerMac: String,
        triggerElementId: String,
        triggerMap: HashMap<String, Any>,
        callback: MeshCallback<JSONObject>,
        isCreate: Boolean
    ) {
        // Only the first trigger entry is used, and with several entries HashMap order decides
        // which one. An empty map throws NoSuchElementException.
        val key = triggerMap.keys.iterator().next()
        val value = triggerMap[key]
        Log.d(
            TAG,
            "modifyPropertiesRuleWithDevice:" + executorMac + "," + executorElementId + executorMap + "," + triggerMac + "," + triggerElementId + "," + key + "," + value
        )

        // The trigger element is passed as the string from getElement, while the executor element
        // is passed as an Int.
        val addBuilder = SingleMeshRule.Build()
            .setTriggerAddress(
                triggerMac,
                getElement(triggerElementId)
            )
            .setExecuteAddress(
                executorMac,
                getElement(executorElementId).toInt()
            )
            .ifWhen(
                // The attribute type is decimal, as for properties; the rule carries its 2 bytes.
                HexUtil.bytes2HexStr(DigitalUtils.toByteArray(MelsaRelSchemaModel.getAttrType(key).toInt(), 2)),
                MeshUtils.valueToByte(
                    MelsaRelSchemaModel.getAttrValueType(key),
                    MelsaRelSchemaModel.getAttrLength(key),
                    value.toString()
                )
            )
        // Each executor entry adds one action. Its element comes from the schema for that key, not
        // from executorElementId, and its value is stringified with toString.
        for (executorKey in executorMap.keys) {
            val thenValue = executorMap[executorKey]
            addBuilder.then(
                executorMac,
                MelsaRelSchemaModel.getElement(executorKey).toInt(),
                MelsaRelSchemaModel.getAttrType(executorKey),
                thenValue.toString(),
                MelsaRelSchemaModel.getAttrValueType(executorKey),
                MelsaRelSchemaModel.getAttrLength(executorKey)
            )
        }
        // The rid must be a decimal string. setDeviceRule keeps only its low byte.
        setDeviceRule(addBuilder.build(), rId.toInt(), isCreate, callback)
    }

    /**
     * 下发规则
     * @param rule SingleMeshRule 规则数据bean
     * @param rId Int 规则Rid
     * @param isCreate Boolean create/modify
     * @param callback MeshCallback<JSONObject>
     */
    private fun setDeviceRule(
        rule: SingleMeshRule,
        rId: Int,
        isCreate: Boolean,
        callback: MeshCallback<JSONObject>
    ) {
        val ruleValue = rule.toByteArray()
        // Header of 5 bytes: 2B 0F, operator, rid, rule count. For example, creating rid 7 gives
        // 2B0F010701, followed by the rule bytes.
        val byteValue = ByteArray(5)
        byteValue[0] = 0x2b
        byteValue[1] = 0x0f
        // isCreate picks operator 01; anything else sends 04, which modifies an existing rule.
        if (isCreate) byteValue[2] = 0x01
        else byteValue[2] = 0x04
        byteValue[3] = rId.toByte()
        byteValue[4] = 0x01 //rule length
        Log.d(TAG, "byteValue:${HexUtil.bytes2HexStr(byteValue)}")
        Log.d(TAG, "ruleValue:${HexUtil.bytes2HexStr(ruleValue)}")
        val resultValue = HexUtil.byteMergerAll(byteValue, ruleValue)
        Log.d(TAG, "addEventRuleWithDevice:${HexUtil.bytes2HexStr(resultValue)}")
        // The rule is sent to the executor device and element stored in the rule, not to the
        // trigger.
        nextLayer.sendTargetDeviceMessage(
            rule.executorMac,
            rule.executorElementId,
            "11", HexUtil.bytes2HexStr(resultValue), callback
        )
    }

    /**
     *IF 事件 THEN产品属性规则
     * @param rId String
     * @param executorMac String
     * @param executorElementId String
     * @param executorMap HashMap<String, Any>
     * @param triggerMac String
     * @param triggerElementId String
     * @param triggerEventId String 事件地址
     * @param triggerEventValue String 事件数据
     * @param callback MeshCallback<JSONObject>
     * @param isCreate Boolean Rule Operate 01-create 04-modify
     */
    fun modifyEventRuleWithDevice(
        rId: String,
        executorMac: String,
        executorElementId: String,
        executorMap: HashMap<String, Any>,
        triggerMac: String,
        triggerElementId: String,
        triggerEventId: String,
        triggerEventValue: String,
        callback: MeshCallback<JSONObject>,
        isCreate: Boolean
    ) {
        Log.d(
            TAG,
            "addEventRuleWithDevice:rId: $rId,executorMac: $executorMac,executorElementId: $executorElementId,executorRule: $executorMap,triggerMac: $triggerMac,triggerElementId: $triggerElementId,triggerEventId: $triggerEventId,triggerEventValue: $triggerEventValue"
        )
        // The trigger value is the event id as one byte, followed by triggerEventValue encoded
        // with length 1. The value type is looked up in the schema by triggerElementId, and a null
        // result becomes an empty array.
        val triggerValueBytes = ArrayUtils.add(
            HexUtil.hexStr2Bytes(
                HexUtil.getBytes(
                    triggerEventId,
                    1
                )
            ),
            ArrayTool.getValue(
                triggerEventValue,
                MelsaRelSchemaModel.getAttrValueType(triggerElementId),
                1
            )
        ) ?: ByteArray(0)
        val ruleBuilder = SingleMeshRule.Build()
            .setTriggerAddress(
                triggerMac,
                getElement(triggerElementId)
            )
            .setExecuteAddress(
                executorMac,
                getElement(executorElementId).toInt()
            )
            .ifWhen("130F", triggerValueBytes)
        for (key in executorMap.keys) {
            val setValue = executorMap[key]
            ruleBuilder.then(
                executorMac,
                MelsaRelSchemaModel.getElement(key).toInt(),
                MelsaRelSchemaModel.getAttrType(key),
                setValue.toString(),
                MelsaRelSchemaModel.getAttrValueType(key),
                MelsaRelSchemaModel.getAttrLength(key)
            ).build()
        }
        // The rule is built once, after all actions have been added, and sent with the same header
        // as property rules.
        val rule = ruleBuilder.build()
        setDeviceRule(rule, rId.toInt(), isCreate, callback)
    }

    /**
     * 停止配网
     */
    fun stopProvision() {
        // Passes straight to the lower layer. No callback or event is produced here.
        nextLayer.stopProvision()
    }

    /**
     * 重置mesh设备，当前未处于Connect状态时直接返回失败
     */
    fun resetMeshDevice(address: String, callback: GNCallback<Boolean>) {
        // Connection is checked with the default empty mac, not with address. When not connected,
        // the callback gets (false, false) and the lower layer is never called.
        if (!isConnected()) {
            Log.d(TAG, "resetMeshDevice:设备未连接")
            callback.callGNCallback(false, false)
            return
        }
        nextLayer.resetMeshDevice(address, callback)
    }

    /**
     * 设置属性 --- 单火开关
     * @param mac String
     * @param properties HashMap<String, Any>
     * @param callback MeshCallback<JSONObject>
     */
    fun setSingleFireSwitchDeviceProperties(
        mac: String,
        properties: HashMap<String, Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(
            TAG,
            "setSingleFireSwitchDeviceProperties:mac(" + mac + ") properties(" + properties + ") "
        )

        if (properties.isEmpty()) {
            Log.d("no Propertie")
            return callback.callFail("no Propertie", mac)
        }
        // The provisioner's own address is required because it is written into every property
        // entry. Without a mesh network, the call fails before any parsing.
        val address: Int = MeshHelper.getMeshNetwork()?.provisionerAddress ?: run {
            Log.d("no address")
            return callback.callFail("no address", mac)
        }
        val stringBuilder = StringBuffer()
        // One tid is generated per call, shared by every entry, and also passed to the send so
        // replies can be matched to it.
        val tid = nextLayer.generateTid()
        var groupAddress: Int = 0
        // Each entry appends its first part, the provisioner address as 2 bytes, its second part,
        // then the tid. The target is the element of the last entry in HashMap order.
        properties.forEach {
            val (s1, s2, elementID) = MeshProtocolParseHelper.parseProperty(it.key, it.value.toString())
            groupAddress = elementID
            stringBuilder
                .append(s1).append(HexUtil.bytes2HexStr(ArrayTool.toByteArray(address, 2)))
                .append(s2).append(tid)
        }
        // When no entry produced output, the call fails with code 100 and nothing is sent.
        if (stringBuilder.isEmpty()) {
            return callback.call(isSuccess = false, data = MeshBody<JSONObject>(data = JSONObject(), code = 100))
        }
        Log.d(TAG, "sendData Value $stringBuilder")
        // Sent with a fixed 5000 ms timeout and the shared tid, to the element taken from the last
        // parsed property.
        nextLayer.sendTargetDeviceMessage(mac, groupAddress, "11", stringBuilder.toString(), 5000L, callback, tid)
    }
}
