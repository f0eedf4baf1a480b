/*
 * Connects to BLE devices, either directly by MAC or by scanning for allowed product ids, then
 * exchanges command frames built by BleMessageFactory and decodes the replies against the schema
 * held by BleBTSchemaHelper. Outgoing property and service values are packed from JSON into bytes:
 * opcode, message id, a 2-byte attribute type, then the value. Incoming frames are unpacked back
 * into JSON keyed by schema identifiers. Every frame arrives through the data callback installed
 * by realConnect. There, the byte at index 1 picks a one-shot handler from ackMap, frames whose
 * byte 1 is 0x01 are decoded as events, and then every frame is offered to the registered
 * receivers.
 */
package com.dravavia.gatt.model

import cn.com.dravavia.ble.bean.Properties
import cn.com.dravavia.ble.listener.BtCallBack
import cn.com.dravavia.ble.model.BleBTSchemaHelper
import cn.com.dravavia.ble.ota.utils.VersionUtils
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.GNAffairsManager
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.callback.GattConnectCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.bluetooth.utils.TLVHelper
import com.dravavia.gatt.callFail
import com.dravavia.gatt.callSuccess
import com.dravavia.gatt.toGnBleResult
import com.dravavia.gatt.helper.GnGattEventHelper
import com.dravavia.gatt.listener.GnBleCallback
import com.dravavia.scan.bean.GNScanError
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class GnGattModel {
    /**
     * Shared GnBle instance. Every scan, connect, write and disconnect in this class goes through
     * it.
     */
    private val connectManager = GnBle

    /**
     * Used as the log tag and also as the owner key passed to startScan, delayStopScan, stopScan
     * and ConnectDevice.
     */
    private val TAG = "BltBtModelImpl"

    private val PROPERTIES = "Properties"
    private val SERVICES = "Services"
    private val scope = MainScope()
    /**
     * Keyed by the command byte's decimal text, so 0x21 is stored under "33" and 3 under "3". Only
     * one handler can wait per command: a later addAck for the same byte replaces the earlier one.
     * An entry is removed as soon as a frame with that byte arrives.
     */
    private val ackMap = mutableMapOf<String, AckCallBack>()

    /**
     * A copy-on-write set, so a receiver can be removed while the dispatch loop in realConnect is
     * iterating it.
     */
    private val receivers = CopyOnWriteArraySet<Receiver>()

    /**
     * An already connected MAC reports success at once with the derived device name and skips
     * reconnecting. Otherwise a non-provisioning connect is started.
     */
    fun connectDeviceWithMac(mac: String, pid: Int, callBack: GnBleCallback<String>) {
        if (connectManager.isConnected(mac)) {
            connectManager.getConnectDevice(mac)
            callBack.callSuccess(BleUtils.toDeviceName(mac), "connect", "")
            return
        }
        realConnect(mac, pid, false, callBack)
    }

    /**
     * Stops scanning with a delayed stop and cancels pending schema work before dropping the link.
     */
    fun disconnect(mac: String?) {
        connectManager.delayStopScan(TAG)
        BleBTSchemaHelper.cancel()
        connectManager.disconnected(mac)
    }

    /**
     * Sends command 13 with an empty payload. The reply is caught by a one-shot receiver matching
     * byte 1 == 15, and the outcome is reported through GNAffairsManager under callBackId: 200
     * with {"token": hex}, or 100 when the payload cannot be sliced.
     */
    fun getDeviceToken(mac: String, callBackId: String) {
        val data = BleMessageFactory().cmd(13.toByte()).payload(byteArrayOf()).build()
        connectManager.write(mac, data)

        addReceiver { mac, data ->
            if (data.size < 4 || data[1] != 15.toByte()) {
                return@addReceiver false
            }
            BleLog.log(TAG, "开始解析收到的数据")
            // Byte 3 holds the payload length, and the payload starts at index 4. For example,
            // data[3] = 6 selects indices 4 through 9.
            val tlvData = ArrayUtils.subArray(data, 4, data[3] + 4)
            if (tlvData == null) {
                GNAffairsManager.onComplete(callBackId, 100, "")
                return@addReceiver true
            }
            val dataValue = TLVHelper.getValueByType(tlvData, byteArrayOf())
            val result = JSONObject()
                .put("token", HexUtil.bytes2HexStr(dataValue))
            GNAffairsManager.onComplete(callBackId, 200, result.toString())
            // Returning true makes the dispatch loop remove this receiver, so only the first
            // matching reply is handled.
            return@addReceiver true
        }
    }


    /**
     * Only the first top-level key of param is read, so param needs at least one entry or next()
     * throws. Its value must be a JSON object. Under "Properties" each of its keys names a schema
     * property, and under "Services" each names a schema service. Each entry is sent as its own
     * frame. A non-object value reports 100. Any other top-level key sends nothing and never calls
     * back.
     */
    fun sendMessageWithMac(mac: String, opcode: String, param: HashMap<String, Any>, callBack: BtCallBack<String>) {
        val jsonData = JSONObject(param)
        val key = jsonData.keys().next()
        val data = jsonData.optJSONObject(key) ?: let {
            callBack.call(100, "")
            return
        }
        data.keys().forEach {
            // optString turns nested objects and arrays into JSON text, which sendServices parses
            // again with JSONArray.
            val value = data.optString(it)


            if (key == PROPERTIES) { //属性代表单个Properties
                // An unknown property reports 101 and returns, so the remaining entries are not
                // sent.
                val item = BleBTSchemaHelper.getProperties(it) ?: let {
                    callBack.call(101, "")
                    return
                }
                sendProperties(mac, opcode, item, value, callBack)
            } else if (key == SERVICES) {//模版代表Services

                sendServices(mac, opcode, it, value, callBack)
            }


        }
    }

    fun sendWifiWithMac(mac: String, ssid: String, pwd: String) {
    }

    /**
     * 发射属性信息
     */
    private fun sendProperties(mac: String, opcodeStr: String, param: Properties, value: String, callBack: BtCallBack<String>) {
        // The frame body is the 4 opcode bytes, then the message id, the 2-byte attribute type and
        // the encoded value. It is then wrapped as encrypted command 2.
        val opcode = formatOpCode(opcodeStr)

        val messageId = BleMessageFactory.getMessageId()
        val attrType = DigitalUtils.toByteArray(param.attrType.toInt(), 2)
        // Any opcodeStr not matched by a branch returns before anything is written, and no
        // callback fires.
        val attrValue = when (opcodeStr) {
            "" -> {
                ByteArray(0)
            }
            "" -> {
                ArrayTool.getValue(value, param.type, param.valueLength)
            }
            else -> {
                return
            }
        }
        val result = ArrayTool.add(ArrayTool.add(ArrayTool.add(opcode, messageId), attrType), attrValue)
        val data = BleMessageFactory().cmd(2.toByte()).encrypt().payload(result).build()
        val msgId = data[0]
        // Registered under command byte 3 before the write, so a fast reply is not missed. A newer
        // send replaces any handler still waiting.
        addAck(3) {
            if (msgId == it[0] && opcodeStr == "") {
                callBack.call(200, "")
                return@addAck
            }
            // All other replies are decoded by parseData, which calls callBack with the decoded
            // JSON.
            parseData(mac, opcodeStr, it, callBack)
        }

        GNSmartLog.d(TAG, "${HexUtil.bytes2HexStr(result)}")

        connectManager.write(mac, data)
    }

    /**
     * 发射服务信息
     */
    private fun sendServices(mac: String, opcodeStr: String, key: String, valueStr: String, callBack: BtCallBack<String>) {
        // Builds the same frame layout as sendProperties, but the value is encoded from the
        // service's schema content. An unknown service reports 102.
        GNSmartLog.d("开始发送服务消息 opcode:$opcodeStr key:${key} value:${valueStr}")
        val opcode = formatOpCode(opcodeStr)
        val messageId = BleMessageFactory.getMessageId()
        val param = BleBTSchemaHelper.getServices(key) ?: let {
            callBack.call(102, "")
            return
        }
        val attrType = DigitalUtils.toByteArray(param.attrType.toInt(), 2)
        GNSmartLog.d(TAG, "opcode$opcode${messageId.toInt()} services$param attrType${HexUtil.bytes2HexStr(attrType)}")
        val attrValue = when (opcodeStr) {
            "" -> {
                ByteArray(0)
            }
            "" -> {


                //如果content是数组，则需要遍历处理
                val content = param.content
                // The shape of the schema content decides the encoding. A JSON array encodes each
                // element against the first object of valueStr and concatenates the results. An
                // object encodes one element. Anything else encodes valueStr directly by type and
                // valueLength. Null content returns without sending.
                when {
                    content == null -> {
                        return
                    }
                    content.isJsonArray -> {
                        val contentArray = try {
                            // A parse failure is logged and treated as an empty array, so the
                            // value part comes out empty.
                            ObjectTool.gson.fromJson<JSONArray>(content, object : TypeToken<JSONArray>() {}.type)
                        } catch (e: JsonSyntaxException) {
                            GNSmartLog.e("gson error", e)
                            null
                        } ?: JSONArray()

                        // valueStr must be a JSON array whose first element is an object;
                        // otherwise org.json throws JSONException here.
                        val valueJsonArray = JSONArray(valueStr)
                        val valueJsonObject = valueJsonArray.getJSONObject(0)
                        var result = byteArrayOf()
                        val len = contentArray.length()
                        for (i in 0 until len) {
                            val item = contentArray.optJSONObject(i)

                            result = ArrayTool.add(result, parseServicesContent(item, valueJsonObject))
                        }
                        result
                    }
                    content.isJsonObject -> {
                        val contentObject = try {
                            ObjectTool.gson.fromJson<JSONObject>(content, object : TypeToken<JSONObject>() {}.type)
                        } catch (e: JsonSyntaxException) {
                            GNSmartLog.e("gson error", e)
                            null
                        } ?: JSONObject()
                        val valueJsonArray = JSONArray(valueStr)
                        val valueJsonObject = valueJsonArray.getJSONObject(0)

                        parseServicesContent(contentObject, valueJsonObject)
                    }
                    else -> {
                        ArrayTool.getValue(valueStr, param.type, param.valueLength.toInt())
                    }
                }

            }
            else -> {
                return
            }
        }

        val data = ArrayTool.add(ArrayTool.add(ArrayTool.add(opcode, messageId), attrType), attrValue)

        val realData = BleMessageFactory().cmd(2.toByte()).encrypt().payload(data).build()
        val msgId = realData[0]

        // Unlike sendProperties, every reply to command 3 is decoded through parseData.
        addAck(3) {
            parseData(mac, opcodeStr, it, callBack)
        }
        GNSmartLog.d(TAG, "--->发送服务消息:${HexUtil.bytes2HexStr(data)}")
        connectManager.write(mac, realData)
    }

    /**
     * Recursive encoder for one schema field. An "array" field recurses into its child fields
     * using the first object of value[identifier]. An "arrayBit" field packs its children into one
     * integer bitfield. Any other type is encoded as a scalar through ArrayTool.getValue.
     */
    private fun parseServicesContent(param: JSONObject, value: JSONObject): ByteArray {

        val identifier = param.optString("identifier")
        val valueLength = param.optInt("valueLength")
        val type = param.optString("type")

        GNSmartLog.d(TAG, "parseServicesContent:identifier:${identifier},valueLength${valueLength} type${type} value$value")
        return when (type) {
            "array" -> {
                var result = byteArrayOf()
                val temp = param.optJSONArray("content")
                    ?: return result
                val valueArray = value.optJSONArray(identifier)

                val valueObject = valueArray?.optJSONObject(0)

                if (valueObject == null)
                    return result


                val len = temp.length()

                for (i in 0 until len) {
                    val item = temp.optJSONObject(i)
                    result = ArrayTool.add(result, parseServicesContent(item, valueObject))
                }
                result
            }
            "arrayBit" -> {
                // The first child takes the lowest bits. For children a (1 bit) and b (3 bits)
                // with a = 1 and b = 5, the shifts give 1 and 10, summing to 11, which is then
                // written in the parent's valueLength bytes.
                var result = 0
                val temp = param.optJSONArray("content")
                    ?: return ByteArray(0)
                val valueObject = value.optJSONArray(identifier)?.optJSONObject(0)
                    ?: return ByteArray(0)


                val len = temp.length()
                var offset = 0
                for (i in 0 until len) {
                    val item = temp.optJSONObject(i)
                    val identifier = item.optString("identifier")
                    val valueLength = item.optInt("valueLength")
                    val type = item.optString("type")
                    // The value text must be an integer; toInt throws NumberFormatException
                    // otherwise.
                    val temp = valueObject.optString(identifier).toInt() shl offset
                    offset += valueLength
                    result += temp
                    GNSmartLog.d(TAG, "组装arrayBit:$temp")
                }
                GNSmartLog.d(TAG, "组装arrayBit:$result")
                // Uses the parent's valueLength; the loop's valueLength only shadows it inside the
                // loop.
                DigitalUtils.toByteArray(result, valueLength)
            }

            else -> {
                ArrayTool.getValue(value.optString(identifier), type, valueLength)
            }
        }

    }


    /**
     * Decodes a reply or event frame. Bytes 9–10 give the receive id, and the value starts at
     * index 11. The result is JSON keyed by the schema identifier. It goes to callBack when one is
     * given, and otherwise is published as a GATT event.
     */
    private fun parseData(mac: String, opcode: String, data: ByteArray, callBack: BtCallBack<String>?) {
        BleLog.log(TAG, "parseData $mac --> ${HexUtil.bytes2HexStr(data)}")
        // Frames under 9 bytes are dropped without any callback.
        if (data.size < 9) {
            return
        }
        val msgId = ArrayTool.subArray(data, 4, 8)
        val status = data[8]
        // A frame whose byte 3 equals 0x06 is reported as 200 with no decoding.
        if (data[3] == 0x06.toByte()) {
            callBack?.call(200, "")

            return
        }
        if (data.size < 11) {
            return
        }
        // Bytes 9–10 are looked up as a receive id in the schema. An unknown id ends decoding
        // silently.
        val pid = DigitalUtils.byteArrayToInt(ArrayTool.subArray(data, 9, 11))
        // The end index data[3] + 4 is clamped into 11..size. With data[3] = 10 the end is 14; a
        // length pointing past the frame is cut to the frame size.
        val tlvData = ArrayTool.subArray(data, 11, (data[3] + 4).coerceIn(11, data.size))
        val receive = BleBTSchemaHelper.getReceives(pid) ?: return

        val result = when (receive.type) {
            PROPERTIES -> {
                BleLog.log(TAG, "开始解析属性 $receive")
                val properties = BleBTSchemaHelper.getProperties(receive.identifier) ?: return
                // Property values are read from a fixed offset of 11 with the schema's
                // valueLength. A shorter frame ends decoding.
                if (11 + properties.valueLength > data.size) {
                    return
                }
                val dataValue =
                    ArrayTool.getValue(ArrayTool.subArray(data, 11, 11 + properties.valueLength), properties.type)
                val result = JSONObject()
                BleLog.log(TAG, "开始解析属性 ${receive.identifier} --> ${dataValue}")

                result.put(receive.identifier, dataValue)
                result
            }
            SERVICES -> {
                val services = BleBTSchemaHelper.getServices(receive.identifier) ?: return
                val mapData = JSONObject()
                val ServicesValueMap = JSONObject()
                mapData.put(receive.identifier, ServicesValueMap)

                val content = services.content ?: return

                // Object content decodes one field from tlvData, and array content decodes
                // consecutive fields. Either way the fields fill ServicesValueMap under their
                // identifiers.
                if (content.isJsonObject) {
                    val contentMap = try {
                        ObjectTool.gson.fromJson<JSONObject>(content, object : TypeToken<JSONObject>() {}.type)
                    } catch (e: JsonSyntaxException) {
                        GNSmartLog.e("gson error", e)
                        null
                    } ?: JSONObject()
                    byteToServices(ServicesValueMap, contentMap, tlvData)
                } else if (content.isJsonArray) {

                    val contentMap = try {
                        ObjectTool.gson.fromJson<JSONArray>(content, object : TypeToken<JSONArray>() {}.type)
                    } catch (e: JsonSyntaxException) {
                        GNSmartLog.e("gson error", e)
                        null
                    } ?: JSONArray()
                    byteToServices(ServicesValueMap, contentMap, tlvData)
                } else {
                    // A valueLength that is not a number defaults to 1 byte.
                    val end = 11 + (services.valueLength.toIntOrNull() ?: 1)
                    if (end > data.size) {
                        return
                    }
                    val dataValue = ArrayTool.getValue(
                        ArrayTool.subArray(data, 11, end) ?: return,
                        services.type
                    )
                    ServicesValueMap.put(receive.identifier, dataValue)
                }

                mapData
            }
            else -> return
        }

        // The event path from realConnect passes a null callBack, so those results are published
        // through GnGattEventHelper.
        if (callBack == null) {
            GnGattEventHelper.sendGattEvent(
                result.toGnBleResult(mac, "propertie"),
                "parseData"
            )
        } else {

            callBack.call(200, result.toString())
        }


    }

    /**
     * Walks the fields in order. Each field receives the bytes from the running offset to the end,
     * and the offset then advances by the field's declared valueLength. For lengths 2 and 1, the
     * second field starts at byte 2. The offset is clamped to the size, so fields past the end get
     * an empty slice.
     */
    private fun byteToServices(result: JSONObject, services: JSONArray, bytes: ByteArray) {

        var offset = 0
        for (i in 0 until services.length()) {
            val contentItem = services.getJSONObject(i)
            // valueLength must be present as integer text; otherwise getString or toInt throws.
            val valueLength = contentItem.getString("valueLength").toInt()
            byteToServices(result, contentItem, ArrayTool.subArray(bytes, offset.coerceAtMost(bytes.size), bytes.size) ?: byteArrayOf())
            offset += valueLength


        }
    }

    /**
     * Decodes one field from the start of bytes into result[identifier]. Any extra trailing bytes
     * are ignored.
     */
    private fun byteToServices(result: JSONObject, properties: JSONObject, bytes: ByteArray) {
        GNSmartLog.d(TAG, "byteToServices: result${result} properties${properties} bytes${HexUtil.bytes2HexStr(bytes)}")
        val identifier = properties.getString("identifier")
        val valueLength = properties.getString("valueLength").toInt()
        val type = properties.getString("type")
        // "array" skips the length check because its size is the sum of its children, which check
        // themselves.
        if (type != "array" && valueLength > bytes.size) {
            return
        }
        if (type == "arrayBit") {
            val valueMap = JSONObject()
            var offset = 0
            //低字节在前,先处理低字节
            val srcValue = DigitalUtils.byteArrayToInt(ArrayTool.subArray(bytes, 0, valueLength))
            val childArray = properties.optJSONArray("content") ?: JSONArray()
            for (i in 0 until childArray.length()) {
                val item = childArray.optJSONObject(i)
                val identifier = item.optString("identifier")
                val valueLength = item.optInt("valueLength")
                val type = item.optString("type")
                // The mask is 2^len − 1, so a 3-bit field gives 7. This reverses the arrayBit
                // encoding: with srcValue 11, a = 11 and 1 = 1, and b = (11 shr 1) and 7 = 5.
                val presuppose = 2.0.pow(valueLength.toDouble()).toInt() - 1
                valueMap.put(identifier, presuppose and (srcValue shr offset))
                offset += valueLength
            }
            result.put(identifier, valueMap)
        } else if (type == "array") {
            val valueMap = JSONObject()
            val content = properties.getJSONArray("content")
            byteToServices(valueMap, content, bytes)
            result.put(identifier, valueMap)
        } else {
            val value = ArrayTool.subArray(bytes, 0, valueLength).let {
                return@let ArrayTool.getValue(it, type)
            }
            result.put(identifier, value)
        }

    }

    /**
     * Builds the 4-byte opcode header: 'A', then opcode parsed as hex (for example "1A" gives
     * 0x1A), then the fixed bytes 0x12 and 0x07. Non-hex text throws NumberFormatException.
     */
    private fun formatOpCode(opcode: String): ByteArray {
        return byteArrayOf('A'.code.toByte(), opcode.toInt(16).toByte(), 0x12.toByte(), 0x07.toByte())
    }

    /**
     * 获取当前连接的设备固件版本
     */
    fun getDeviceFirmwareVersionWithMac(mac: String, callBack: BtCallBack<String>) {
        // The reply to command 0x20 arrives under 0x21. Byte 4 is the type, and bytes 5–8 hold the
        // integer version, which is converted to a version string. Frames shorter than 5 bytes, or
        // with no slice available, get no callback.
        addAck(0x21) {
            if (it.size < 5) return@addAck
            val type = it[4]
            val version = ArrayUtils.subArray(it, 5, 9) ?: return@addAck
            val intvValue = DigitalUtils.byteArrayToInt(version)
            val result = JSONObject()
            result.put("type", type)
            val array = JSONArray()
            array.put(VersionUtils.intVersionToStrVersion(intvValue))
            result.put("version", array)
            callBack.call(200, result.toString())
        }
        val data = BleMessageFactory().msgId(0).cmd(0x20.toByte()).payload(byteArrayOf()).build()
        connectManager.write(mac, data)
    }

    /**
     * 查询设备是否连接
     */
    fun isConnected(mac: String?): Boolean {
        // A null MAC counts as not connected.
        return connectManager.isConnected(mac ?: return false)
    }

    /**
     * 扫描设备，发现可添加的设备后连接
     */
    fun addBleDevice(userId: String, array: List<Any>, callBack: GnBleCallback<String>) {
        // Scans for devices whose pid is in the given list and whose result can be added. The
        // first match triggers a delayed scan stop and a provisioning connect. A scan error
        // reports connectFail.
        scope.launch(Dispatchers.Main) {
            val array = array.map {
                // Each entry is converted through its text form, so 12.0 gives 12 and non-numeric
                // text gives 0.
                it.toString().toIntValue()
            }.toSet()
            connectManager.startScan(TAG, object : GNBISScanCallback() {
                override fun onLeScan(result: GNBISScanResult) {
                    if (!array.contains(result.pid)) {
                        return
                    }
                    BleLog.log(TAG, "$result")
                    if (!result.canAddDevice) {
                        return
                    }
                    connectManager.delayStopScan(TAG)
                    realConnect(result.mac, result.pid, true, callBack)
                }

                override fun onError(errorCode: GNScanError) {
                    callBack.callFail("", "connect", "", "connectFail")
                }

                override fun onStop() {
                }
            })


        }
    }

    /**
     * 停止扫描
     */
    fun stopScan() {
        connectManager.stopScan(TAG)
    }

    /**
     * 根据pid 获取当前设备模板
     */
    fun setSchema(pid: Int, callBack: BtCallBack<Boolean>) {
        // Loads the schema for pid and forwards its boolean result with code 200.
        BleBTSchemaHelper.setSchema(pid) {
            callBack.call(200, it)
        }
    }

    /**
     * 发送配网结果
     */
    fun notifyAddBleDeviceResult(mac: String, state: Int, callBack: GnBleCallback<String>) {
        // Replies to command 0x14 under 0x15: byte 4 equal to 0x01 gives 200, anything else gives
        // 100.
        addAck(0x15) {
            callBack.call("".toGnBleResult(mac, "device_notify", if (it.size > 4 && it[4] == 0x01.toByte()) 200 else 100))
        }
        // The ack also reaches a device that connectDevice connected (no realConnect callback).
        connectManager.addCallback("$TAG.ack", mac, object : GattConnectCallback() {
            override fun onConnected(mac: String) {}
            override fun onDisconnect(mac: String) {}
            override fun onConnectError(mac: String, status: ConnectStatus) {}
            override fun onReceiverData(mac: String, uuid: UUID, data: ByteArray?) {
                // The ack is removed before it runs, so it fires at most once even when both
                // listeners see the frame.
                if (data != null && data.size > 1 && data[1] == 0x15.toByte()) ackMap.remove(data[1].toString())?.onReceiverData(data)
            }
        })

        // Only the low byte of state is sent, so 256 becomes 0.
        val data = byteArrayOf(state.toByte())
        connectManager.write(mac, BleMessageFactory.create().cmd(0x14.toByte()).payload(data).build())
    }


    /**
     * Overwrites any handler already waiting for the same command byte.
     */
    private fun addAck(cmd: Byte, call: AckCallBack) {
        ackMap[cmd.toString()] = call
    }

    /**
     * Connects and installs the data callback that routes every incoming frame. isProvisioning is
     * true only for devices found by addBleDevice.
     */
    private fun realConnect(mac: String, pid: Int, isProvisioning: Boolean, callBack: GnBleCallback<String>) {
        connectManager.connect(
            ConnectDevice(
                mac, TAG,
                pid,
                isProvisioning = isProvisioning
            ),
            object : ConnectCallback {
                override fun onConnected() {
                    callBack.callSuccess(
                        mac,
                        "connect",
                        JSONObject()
                            .put("mac", BleUtils.macToDn(mac))
                            .put("pid", pid)
                            .toString()
                    )
                }

                override fun onConnectError(status: ConnectStatus) {
                    // A connect error and a disconnect publish the same "disconnect" event.
                    GnGattEventHelper.sendGattEvent(
                        "".toGnBleResult(mac, "disconnect"),
                        "onConnectError"
                    )
                }

                override fun onDisconnect() {
                    GnGattEventHelper.sendGattEvent(
                        "".toGnBleResult(mac, "disconnect"),
                        "onConnectError"
                    )
                }

                override fun onReceiverData(uuid: UUID, data: ByteArray?) {
                    val res = data ?: return
                    if (res.size < 2) return
                    val opCode = res[1]
                    // Each ack is removed before it is invoked, so it handles only the first frame
                    // carrying its command byte.
                    ackMap.remove(opCode.toString())?.onReceiverData(res)
                    // Frames with command byte 0x01 are decoded as device events and published,
                    // since no callback is passed.
                    if (opCode == 0x01.toByte()) {
                        parseData(mac, "event", res, null)
                    }
                    receivers.forEach {
                        if (it.onReceiverData(mac, res)) {
                            // Removal during the loop works because the set iterates over a
                            // snapshot.
                            receivers -= it
                        }
                    }
                }
            }
        )
    }

    /**
     * Receivers are only called from realConnect's dispatch, so they never see frames from
     * connections made another way.
     */
    fun addReceiver(receiver: Receiver) {
        receivers += receiver
    }


    /**
     * Parses through Double so decimal text truncates toward zero; unparseable text gives 0.
     */
    fun String.toIntValue(): Int {
        return this.toDoubleOrNull()?.toInt() ?: 0
    }

    /**
     * Returning true unregisters the receiver after the current frame.
     */
    fun interface Receiver {
        fun onReceiverData(mac: String, data: ByteArray): Boolean
    }


    /**
     * Receives the whole frame exactly as dispatched, including the header bytes.
     */
    fun interface AckCallBack {
        fun onReceiverData(payload: ByteArray)
    }
}
