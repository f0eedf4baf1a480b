/*
 * Exposes Bluetooth LE device operations (scan, connect, provision Wi‑Fi, read token and firmware
 * version, send schema-driven property and service messages) on top of the shared connection
 * manager, reporting results through BtCallBack, GNAffairsManager and GnBus. Outgoing frames are
 * built with BleMessageFactory and written by MAC. Replies come back through the ConnectCallback
 * created in realConnect. That callback feeds them in turn to the one-shot ackMap handler keyed by
 * the reply's command byte, to parseData for unsolicited events, and to each registered Receiver.
 * Schema lookups go through BleBTSchemaHelper, so realConnect sets the schema for the product id
 * before connecting and the send and parse paths depend on it.
 */
package cn.com.dravavia.ble.model

import android.bluetooth.BluetoothAdapter
import cn.com.dravavia.ble.PromiseMessage
import cn.com.dravavia.ble.bean.Properties
import cn.com.dravavia.ble.bean.ScanBean
import cn.com.dravavia.ble.listener.BtCallBack
import cn.com.dravavia.ble.ota.utils.VersionUtils
import cn.com.dravavia.utils.ArrayTool.add
import cn.com.dravavia.utils.ArrayTool.getValue
import cn.com.dravavia.utils.ArrayTool.subArray
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.DigitalUtils.byteArrayToInt
import cn.com.dravavia.utils.GNAffairsManager
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.JsonConvert
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.eventbus.GnBus
import cn.com.dravavia.utils.eventbus.GnEventBus
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.ArrayUtils
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.bluetooth.scan.ScanManager
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.bluetooth.utils.TLVHelper
import com.dravavia.protocol.GNProtocolManager
import com.dravavia.protocol.ProtocolType
import com.dravavia.protocol.bleconfig.BleSmartConfigParamBean
import com.dravavia.protocol.bleconfig.GNBleConfigCallback
import com.dravavia.protocol.bleconfig.GNBleConfigProtocol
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

object BleBtModelImpl : IBleBtModel {

    /**
     * Coroutine scope bound to the main dispatcher; addBleDevice launches its scan setup here.
     */
    private val scope = MainScope()

    /**
     * Runs once when the object is first touched. When the adapter reports STATE_OFF, it posts a
     * "disconnect" message on GnBus for every device the manager still lists as connected, because
     * no per-device disconnect callback is relied on for that case.
     */
    init {
        GnEventBus.observeForever<Int>("BLUETOOTH_ACTION_STATE_CHANGED") {
            if (BluetoothAdapter.STATE_OFF == it) {

                GNSmartLog.d(TAG,"蓝牙关闭;通知断开连接(通知所有的已连接设备)")

                for (mac in connectManager.getAllConnectDevice()) {
                    GnBus.post("BleBtModel", PromiseMessage.create(100, "", mac)
                            .type("disconnect")
                            .message("disconnected")
                            .toReact())
                }

            }
        }

    }

    internal const val TAG = "BltBtModelImpl"
    private const val PROPERTIES = "Properties"
    private const val SERVICES = "Services"


    /**
     * Shared connection manager used for scan, connect, write and disconnect; every public
     * operation here goes through it.
     */
    internal val connectManager = GnBle

    /**
     * One-shot reply handlers keyed by the decimal string of a command byte, e.g. 0x21 is stored
     * as "33". A second addAck for the same command replaces the first. onReceiverData removes the
     * handler when the first matching reply arrives.
     */
    internal val ackMap: MutableMap<String, AckCallBack> = mutableMapOf()

    /**
     * Long-lived listeners that see every reply; a receiver stays registered until it returns
     * true. The copy-on-write set lets the dispatch loop remove entries while iterating without
     * ConcurrentModificationException.
     */
    internal val receivers = CopyOnWriteArraySet<Receiver>()


    /**
     * Schedules the scan stop, cancels any pending schema work, then drops the connection; a null
     * MAC is passed through unchanged.
     */
    override fun disconnect(mac: String?) {
        connectManager.delayStopScan(TAG)
        BleBTSchemaHelper.cancel()
        connectManager.disconnected(mac)
    }

    override fun isConnected(mac: String?): Boolean {
        return mac?.let { connectManager.isConnected(it) } ?: false
    }


    /**
     * 根据蓝牙MAC号连接设备
     */
    override fun connectDeviceWithMac(mac: String, callBack: BtCallBack<String>) {
        // If the device is already connected, it answers 200 at once with the device name derived
        // from the MAC and the stored pid (null when no device record exists).
        if (connectManager.isConnected(mac)) {
            val device = connectManager.getConnectDevice(mac)
            val obj = JSONObject()
            obj.put("mac", BleUtils.macToDn(mac));
            obj.put("pid", if (device != null) device.pid else null);
            callBack.call(200, obj.toString())
        } else {
            val dn = BleUtils.macToDn(mac)
            // Otherwise it scans for an advertisement whose device name equals the MAC-derived
            // name, ignoring case, then stops this scan on the first match.
            connectManager.startScan(TAG, object : GNBISScanCallback() {
                override fun onLeScan(bean: GNBISScanResult) {
                    val deviceName: String? = bean.deviceName

                    if (dn.equals(deviceName, ignoreCase = true)) {

                        ScanManager.removeScan(TAG)
                        // A match that reports canAddDevice is not connected here and yields code
                        // 100; only the other matches go on to realConnect, with provisioning off.
                        if (bean.canAddDevice) {
                            BleLog.log(TAG, "$bean")
                            callBack.call(100, "")
                            return
                        }

                        realConnect(mac, bean.pid, false, callBack)
                    }
                }

                override fun onError(error: GNScanError) {
                    // Scan errors are shifted into the 200 range, e.g. error code 3 is reported as
                    // 203.
                    callBack.call(error.code + 200, "")
                }

                override fun onStop() {}
            })
        }
    }

    /**
     * 获取设备Token
     */
    override fun getDeviceToken(mac: String, callBackId: String) {
        // Sends command 0x0d with an empty payload; the reply is handled by a Receiver rather than
        // ackMap.
        val frame = BleMessageFactory().cmd(0x0d.toByte())
            .payload(byteArrayOf()).build()

        connectManager.write(mac, frame)

        // Ignores every reply whose command byte is not 0x0f by returning false, so the receiver
        // stays registered. Once it handles a 0x0f reply it returns true and is removed.
        addReceiver { ble, value ->
            val cmd = value[1].toInt()
            if (cmd != 0x0f) {
                return@addReceiver false
            }
            // Byte 3 is the payload length and the payload starts at byte 4. A reply shorter than
            // 4 bytes completes the affair with 100.
            if (value.size < 4) {
                GNAffairsManager.onComplete(callBackId, 100, "")
                return@addReceiver true
            }

            BleLog.log(
                TAG,
                "开始解析收到的数据"
            )

            // Takes value[3] bytes after the header, e.g. value[3] = 6 gives bytes 4..9. A null
            // sub-array completes with 100.
            val tokenArray = ArrayUtils.subArray(value, 4, 4 + value[3])
            if (tokenArray == null) {
                GNAffairsManager.onComplete(callBackId, 100, "")
                return@addReceiver true
            }

            // Extracts the TLV value from the payload and returns it hex-encoded under "token"
            // with code 200.
            val tlvHelper = TLVHelper.getValueByType(tokenArray, byteArrayOf())

            val json = JSONObject()
            json.put("token", HexUtil.bytes2HexStr(tlvHelper))
            GNAffairsManager.onComplete(callBackId, 200, json.toString())

            true

        }
    }

    override fun getDeviceFirmwareVersionWithMac(mac: String, callBack: BtCallBack<String>) {
        // The handler is registered before the write so that a fast reply on command 0x21 finds
        // it. Replies shorter than 9 bytes are dropped and the callback is never called.
        addAck(0x21.toByte()) {
            val type = it.getOrNull(4) ?: return@addAck
            // Byte 4 is reported as "type". Bytes 5..8 form the integer version, converted to a
            // string and wrapped in a one-element "version" array.
            if (it.size < 9) return@addAck
            val versionByte = ArrayUtils.subArray(it, 5, 9) ?: return@addAck
            val int = DigitalUtils.byteArrayToInt(versionByte)
            val json = JSONObject()
            json.put("type", type)
            val jsonArray = JSONArray()
            jsonArray.put(VersionUtils.intVersionToStrVersion(int))
            json.put("version", jsonArray)
            callBack.call(200, json.toString())
        }

        // Version request: command 0x20, message id 0, empty payload.
        val write = BleMessageFactory().msgId(0).cmd(0x20.toByte())
            .payload(byteArrayOf())
            .build()

        connectManager.write(mac, write)

    }


    override fun addBleDevice(
        userId: String,
        array: ReadableArray,
        callBack: BtCallBack<String>
    ) {
        // Runs on the main dispatcher; the scan callback below is registered from there.
        scope.launch(Dispatchers.Main) {

            val map = HashMap<Int, ReadableMap>()
            // Builds a map from globalProductId to its entry. Reading stops at the first null
            // entry, and a duplicate product id keeps the later entry.
            for (index in 0 until array.size()) {
                val readableMap = array.getMap(index)
                if (readableMap == null) {
                    break
                }
                map[readableMap.getInt("globalProductId")] = readableMap
            }

            val pIds = map.keys

            connectManager.startScan(TAG, object : GNBISScanCallback() {
                override fun onLeScan(bean: GNBISScanResult) {
                    // Skips advertisements whose pid is not among the requested products and those
                    // whose canAddDevice is false.
                    if (!pIds.contains(bean.pid)) {

                        return
                    }
                    BleLog.log(TAG, "$bean")
                    if (!bean.canAddDevice) {
                        return
                    }
                    // Schedules the scan stop before connecting with provisioning enabled. The
                    // callback is handed to realConnect, which reports 200 or 100.
                    connectManager.delayStopScan(TAG)
                    realConnect(bean.mac, bean.pid, true, callBack)
                }

                override fun onError(error: GNScanError) {
                    callBack.call(100, "开始连接失败")
                }

                override fun onStop() {}
            })
        }
    }

    /**
     * Wi‑Fi credentials are sent only after the GATT config protocol reports onConnected for this
     * MAC; the pid comes from the stored connect record and may be null.
     */
    override fun sendWifiWithMac(mac: String, ssid: String, pwd: String, callBack: BtCallBack<String>) {
        val protocol = GNProtocolManager.getProtocol(ProtocolType.GATT_CONFIG) as GNBleConfigProtocol
        val bean = BleSmartConfigParamBean(mac, ssid, pwd, BleSmartConfigParamBean.Type.TOKEN)
        protocol.start(mac, connectManager.getConnectDevice(mac)?.pid, object : GNBleConfigCallback {
            override fun onConnected() {
                protocol.sendWifiParam(bean)
            }

            override fun onSetWifSuccess() {}

            override fun onError(error: Int) {
                callBack.call(100, JSONObject().put("error", error).toString())
            }

            // Success returns the token held by the parameter bean. Errors return 100 with the
            // numeric error under "error"; onSetWifSuccess reports nothing.
            override fun setNetSuccess() {
                callBack.call(200, JSONObject().put("token", bean.getToken()).toString())
            }
        })
    }

    /**
     * 配网状态
     */
    override fun notifyAddBleDeviceResult(mac: String, state: Int, callBack: BtCallBack<String>) {
        // Reply on command 0x15: byte 4 equal to 1 means 200, any other value or a missing byte
        // means 100.
        addAck(0x15.toByte()) {
            callBack.call(if (it.getOrNull(4) == 1.toByte()) 200 else 100, "")
        }

        // The state is sent as a single byte, so only its low 8 bits reach the device, e.g. 257 is
        // sent as 1.
        val bytes = byteArrayOf(state.toByte())
        val frame = BleMessageFactory.create()
            .cmd(0x14.toByte())
            .payload(bytes)
            .build()

        connectManager.write(mac, frame)
    }

    /**
     * Byte.toString gives the same decimal text as value[1].toInt().toString() in onReceiverData,
     * negative bytes included, so stored and looked-up keys match.
     */
    private fun addAck(cmd: Byte, call: AckCallBack) {
        ackMap[cmd.toString()] = call
    }

    /**
     * Loads the schema for pid first. A false result reports 100 and no connection is attempted;
     * otherwise it connects with a new ConnectDevice tagged with TAG.
     */
    internal fun realConnect(
        mac: String,
        pid: Int,
        isProvisioning: Boolean,
        callBack: BtCallBack<String>
    ) {
        setSchema(pid) { _, b ->
            GNSmartLog.d(TAG, "${b}")
            if (!b) {
                callBack.call(100, "")
               return@setSchema

            }

            val device = ConnectDevice(mac, TAG, pid, isProvisioning)

            // onConnected answers the caller with 200, the MAC-derived name and pid. Connect
            // errors and later disconnects do not call the callback; they post a "disconnect"
            // message for this MAC on GnBus.
            val connectCallback = object : ConnectCallback {

                override fun onConnected() {

                    val json = JSONObject()
                    json.put("mac", BleUtils.macToDn(mac))
                    json.put("pid", pid)
                    callBack.call(200, json.toString())
                }

                override fun onConnectError(status: ConnectStatus) {
                    GnBus.post(
                            "BleBtModel", PromiseMessage.create(100, "", mac)
                                    .type("disconnect")
                                    .message("disconnected")
                                    .toReact()
                    )
                }

                override fun onDisconnect() {
                    GnBus.post(
                        "BleBtModel", PromiseMessage.create(100, "", mac)
                            .type("disconnect")
                            .message("disconnected")
                            .toReact()
                    )
                }

                // Frames shorter than 2 bytes are dropped because byte 1 is the command used for
                // routing.
                override fun onReceiverData(uuid: UUID, value: ByteArray?) {
                    if (value == null || value.size < 2) {
                        return
                    }
                    val cmd = value[1].toInt()
                    // Dispatches the one-shot ack for this command first, then treats command 1 as
                    // an unsolicited event routed to GnBus via parseData with no callback.
                    ackMap.remove(cmd.toString())?.onReceiverData(value)

                    if (cmd == 1) {
                        parseData(mac, "event", value, null)
                    }

                    // Every remaining receiver sees the same frame; those returning true are
                    // removed during iteration.
                    for (item in receivers) {
                        if (item.onReceiverData(mac, value)) {
                            receivers.remove(item)
                        }
                    }
                }
            }
            connectManager.connect(device, connectCallback)
        }
    }

    /**
     * 扫描
     */
    override fun startScan(callBack: BtCallBack<ScanBean>) {
        // Forwards every advertisement as a ScanBean with code 200; a scan error is reported as
        // 100 with a null bean.
        connectManager.startScan(TAG, object : GNBISScanCallback() {
            override fun onLeScan(result: GNBISScanResult) {
                callBack.call(200, with(ScanBean) { result.toScanBean() })
            }

            override fun onError(error: GNScanError) {
                callBack.call(100, null)
            }

            override fun onStop() {

            }
        })
    }

    /**
     * 停止扫描
     */
    override fun stopScan() {
        connectManager.stopScan(TAG)
    }


    /**
     * Always reports 200; the boolean from the schema helper carries success or failure.
     */
    override fun setSchema(pid: Int, callBack: BtCallBack<Boolean>) {
        BleBTSchemaHelper.setSchema(pid) {
            callBack.call(200, it)
        }
    }

    /**
     * The param map is expected to hold one group key, "Properties" or "Services". Only the first
     * top-level key is read, and any group name besides these two sends nothing and never calls
     * back.
     */
    override fun sendMessageWithMac(
        mac: String,
        opcode: String,
        param: ReadableMap,
        callBack: BtCallBack<String>
    ) {
        val msgJson = JsonConvert.reactToJSON(param)
        // Each id inside the group is sent as its own frame. A property id missing from the schema
        // reports 101 and stops the loop, but ids already sent stay sent.
        val key = msgJson.keys().next()
        val json = msgJson.optJSONObject(key)
        if (json == null) {
            callBack.call(100, "")
            return
        }
        val keys = json.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            val value = json.optString(id)

            if (key == PROPERTIES) {
                val properties = BleBTSchemaHelper.getProperties(id)
                if (properties == null) {
                    callBack.call(101, "")
                    return
                }
                sendProperties(mac, opcode, properties, value, callBack)

            } else if (key == SERVICES) {
                sendServices(mac, opcode, id, value, callBack)

            }

        }
    }

    /**
     * 发送属性消息
     */
    private fun sendProperties(mac: String,opcode: String,param: Properties, value: String,callBack: BtCallBack<String>) {

        // Payload layout: 4 opcode bytes, message id, 2-byte attribute type, then the encoded
        // value.
        val opCode: ByteArray = formatOpCode(opcode)
        val mid = BleMessageFactory.getMessageId()

        val attrType = DigitalUtils.toByteArray(Integer.parseInt(param.attrType), 2)
        val valueArray = when (opcode) {
            "" -> {
                byteArrayOf();
            }

            "" -> {
                getValue(value, param.type, param.valueLength)
            }
            else -> {
                return
            }
        }

        // The message goes out as command 0x02, encrypted; replies arrive on command 0x03.
        val allArray = add(add(add(opCode, mid), attrType), valueArray)

        val frame = BleMessageFactory().cmd(0x02.toByte())
            .encrypt()
            .payload(allArray).build()

        val opcodeByte = frame[0]

        // Registering here replaces any earlier 0x03 handler, so with several ids in one call only
        // the last registered handler receives the next 0x03 reply.
        addAck(0x03) {
            val childOpcode = it[0]
            if (opcodeByte != childOpcode || opcode != "") {
                parseData(mac, opcode, it, callBack)
            } else {
                callBack.call(200, "")
            }
        }

        GNSmartLog.d(TAG, "" + HexUtil.bytes2HexStr(allArray))

        connectManager.write(mac, frame)


    }

    /**
     * 发送内容消息
     */
    private fun sendServices(
        mac: String,
        opcode: String,
        key: String,
        valueJson: String,
        callBack: BtCallBack<String>
    ) {
        GNSmartLog.d(
            "$TAG",
            "开始发送服务消息 opcode:${opcode} key:${key} value:$valueJson"
        )
        val opCode: ByteArray = formatOpCode(opcode)
        val mid = BleMessageFactory.getMessageId()

        // A service id missing from the schema reports 102 and nothing is sent.
        val services = BleBTSchemaHelper.getServices(key)

        if (services == null) {
            callBack.call(102, "")
            return
        }

        val attrType =
            DigitalUtils.toByteArray(Integer.parseInt(services.attrType), 2)

        GNSmartLog.d(
            TAG, "opcode" + opCode + "" + mid + " services" + services + " attrType" + HexUtil.bytes2HexStr(attrType)
        )

        val valueArray = when (opcode) {
            "" -> {
                byteArrayOf();
            }
            "" -> {
                val content = services.content ?: return
                // The encoding follows the schema content: a JSON array is encoded field by field
                // and the pieces are joined in schema order; an object is encoded as one field; a
                // plain content value is encoded by type and valueLength.
                when {
                    content.isJsonArray -> {
                        var jsonArray: JSONArray? = try {
                            ObjectTool.getGson().fromJson(content, object : TypeToken<JSONArray>(){}.type)
                        } catch (e: JsonSyntaxException) {
                            GNSmartLog.e("gson error", e)
                            null
                        }
                        if (jsonArray == null) {
                            jsonArray = JSONArray()
                        }
                        // Values are read from the first object of the valueJson array; each
                        // schema field looks up its identifier there.
                        val valueJsonObj = JSONArray(valueJson).getJSONObject(0)
                        var byteArray = byteArrayOf()
                        for (index in 0 until jsonArray.length()) {
                            byteArray = add(byteArray, parseServicesContent(jsonArray.optJSONObject(index), valueJsonObj))
                        }
                        byteArray
                    }
                    content.isJsonObject -> {
                        val jsonObject: JSONObject = try {
                            ObjectTool.getGson().fromJson<JSONObject>(content, object : TypeToken<JSONObject>(){}.type)
                        } catch (e: JsonSyntaxException) {
                            GNSmartLog.e("gson error", e)
                            null
                        } ?: JSONObject()
                        val valueJsonObj = JSONArray(valueJson).getJSONObject(0)
                        parseServicesContent(jsonObject, valueJsonObj)
                    }
                    else -> {
                        getValue(valueJson, services.type, Integer.parseInt(services.valueLength))
                    }
                }
            }
            else -> {
                return
            }
        }

        // Same layout as sendProperties: opcode bytes, message id, 2-byte attribute type, encoded
        // value.
        val allArray = add(add(add(opCode, mid), attrType), valueArray)

        val frame = BleMessageFactory().cmd(0x02.toByte())
            .encrypt()
            .payload(allArray)
            .build()

        val opcodeByte = frame[0]

        // The 0x03 reply is always decoded by parseData and handed to the caller's callback.
        addAck(0x03) {
            parseData(mac, opcode, it, callBack)
        }

        GNSmartLog.d("$TAG", "--->发送服务消息:${HexUtil.bytes2HexStr(allArray)}")

        connectManager.write(mac, frame)
    }

    /**
     * Encodes one schema field from valueJson. Nested arrays recurse into the first object under
     * the field's identifier; the other types go to getValue with the field's valueLength.
     */
    private fun parseServicesContent(contentJson: JSONObject, valueJson: JSONObject): ByteArray {
        val identifier = contentJson.optString("identifier")
        val valueLength = contentJson.optInt("valueLength")
        val content = contentJson.optString("type")

        GNSmartLog.d(
            TAG,
            "parseServicesContent:identifier:${identifier},valueLength${valueLength} type${content} value$valueJson"
        )
        return when {
            //数组
            content == "array" -> {
                var byteArray = byteArrayOf()
                val double = contentJson.optJSONArray("content") ?: return byteArray

                val valueJsonObject = valueJson.optJSONArray(identifier)?.optJSONObject(0) ?: return byteArray

                for (i in 0 until double.length()) {
                    byteArray = add(byteArray, parseServicesContent(double.optJSONObject(i), valueJsonObject))
                }

                byteArray
            }
            // Packs sub-fields into one integer from the low bit up, each shifted by the total
            // width of the fields before it. Example: widths 1 and 3 with values 1 and 5 give 1 +
            // (5 shl 1) = 11.
            content == "arrayBit" -> {
                var bit = 0
                var byteArray = byteArrayOf()

                val double = contentJson.optJSONArray("content") ?: return byteArray

                val valueJsonObject = valueJson.optJSONArray(identifier)?.optJSONObject(0) ?: return byteArray

                var index = 0
                for (i in 0 until double.length()) {
                    val item = double.optJSONObject(i)
                    val itemIdentifier = item.optString("identifier")
                    val itemValueLength = item.optInt("valueLength")
                    val itemContent = item.optString("type")

                    val itemValue = valueJsonObject.optString(itemIdentifier).toInt()

                    // A sub-value that is missing or not numeric makes toInt throw
                    // NumberFormatException.
                    val temp = itemValue shl index
                    index += itemValueLength
                    bit += temp
                    GNSmartLog.d(TAG,"组装arrayBit:$temp")
                }

                GNSmartLog.d(TAG,"组装arrayBit:$bit")

                // The packed integer is written in valueLength bytes by DigitalUtils.toByteArray.
                DigitalUtils.toByteArray(bit, valueLength)
            }
            else -> {
                getValue(valueJson.optString(identifier), content, valueLength)
            }
        }
    }


    /**
     *   内部处理
     */
    internal fun parseData(mac: String, opcode: String, it: ByteArray, callBack: BtCallBack<String>?) {
        // Decodes a reply or event frame into JSON. With a callback it answers 200; without one it
        // posts a "propertie" message for the MAC on GnBus.
        BleLog.log(TAG, "parseData $mac --> ${HexUtil.bytes2HexStr(it)}")
        // Frames under 9 bytes are ignored. When byte 3 equals 0x06 the frame is taken as a bare
        // acknowledgement and answered with 200 and an empty body.
        if (it.size < 9) {
            return
        }
        val end = subArray(it, 4, 8)
        val dataByte8 = it[8]
        if (it[3].toInt() == 0x06) {
            callBack?.call(200, "")
            return
        }

        // Byte 3 gives the payload length, counted from byte 4. Example: byte 3 = 10 gives
        // payloadEnd 14, so the value spans bytes 11..13. A negative length byte makes payloadEnd
        // fall below 11, and the frame is dropped.
        val payloadEnd = 4 + it[3]
        if (it.size < 11 || payloadEnd < 11 || payloadEnd > it.size) {
            return
        }

        // Bytes 9..10 hold the property id, which selects the schema entry; an unknown id ends
        // parsing silently.
        val propertyId = byteArrayToInt(subArray(it, 9, 11))

        val value = subArray(it, 11, payloadEnd)

        var json: JSONObject? = null
        //属性
        val receives = BleBTSchemaHelper.getReceives(propertyId) ?: return
        if (receives.type == PROPERTIES) {

            BleLog.log(TAG, "开始解析属性 $receives")

            val properties = BleBTSchemaHelper.getProperties(receives.identifier) ?: return

            // A property value is read from byte 11 for its schema valueLength, e.g. length 2
            // reads bytes 11 and 12, and must fit inside the frame.
            if (properties.valueLength < 0 || 11 + properties.valueLength > it.size) {
                return
            }

            val result = getValue(subArray(it, 11, 11 + properties.valueLength), properties.type)

            json = JSONObject()
            BleLog.log(TAG, "开始解析属性 ${receives.identifier} --> $result")
            json.put(receives.identifier, result)
        } else if (receives.type == SERVICES) {

            val services = BleBTSchemaHelper.getServices(receives.identifier) ?: return

            // Service fields are gathered into tempJson, nested under the service identifier in
            // the result.
            val tempJson = JSONObject()
            if (json == null) {
                json = JSONObject()
                json.put(receives.identifier, tempJson)
            }


            val content = services.content ?: return
            when {
                content.isJsonObject -> {
                    val result: JSONObject = try {
                        ObjectTool.getGson().fromJson<JSONObject>(content, object : TypeToken<JSONObject>(){}.type)
                    } catch (e: JsonSyntaxException) {
                        GNSmartLog.e("gson error", e)
                        null
                    } ?: JSONObject()
                    byteToServices(tempJson, result , value)
                }
                content.isJsonArray -> {
                    val result: JSONArray = try {
                        ObjectTool.getGson().fromJson<JSONArray>(content, object : TypeToken<JSONArray>(){}.type)
                    } catch (e: JsonSyntaxException) {
                        GNSmartLog.e("gson error", e)
                        null
                    } ?: JSONArray()
                    byteToServices(tempJson, result, value)
                }
                else -> {
                    // A plain service value uses the schema valueLength, or 1 when that is not a
                    // number, read from byte 11.
                    val serviceEnd = (services.valueLength.toIntOrNull() ?: 1) + 11
                    if (serviceEnd < 11 || serviceEnd > it.size) {
                        return
                    }
                    val byteValue = subArray(it, 11, serviceEnd) ?: return
                    val any = getValue(byteValue, services.type)
                    tempJson.put(receives.identifier, any)
                }
            }


        } else {
            return
        }

        // Only the properties and services branches reach here, and both set json first.
        if (callBack != null) {
            callBack.call(200, json.toString())
        } else {

            GnBus.post(
                    "BleBtModel", PromiseMessage.create(200, json.toString(), mac)
                    .type("propertie")
                    .build()
                    .toReact()
            )
        }
    }

    /**
     * Decodes fields one after another. Each field gets the bytes from offset m to the end and
     * reads its own valueLength from the front, after which m advances. Example: lengths 1 and 2
     * on 3 bytes read byte 0, then bytes 1..2.
     */
    private fun byteToServices(result: JSONObject, services: JSONArray, array: ByteArray) {
        var m = 0
        for (index in 0 until services.length()) {
            val contentJson = services.getJSONObject(index)
            val length = Integer.parseInt(contentJson.getString("valueLength"))
            // Stops once the offset passes the end of the data, so trailing schema fields with no
            // bytes are left out of the result.
            if (m < 0 || m > array.size) {
                break
            }
            val value = subArray(array, m, array.size)
            byteToServices(result, contentJson, value)
            m += length
        }
    }

    /**
     * Decodes one schema field from the front of array into result under its identifier.
     */
    private fun byteToServices(result: JSONObject, contentJson: JSONObject, array: ByteArray) {

        GNSmartLog.d(TAG, "byteToServices: result${result} properties${contentJson} bytes${HexUtil.bytes2HexStr(array)}")
        val identifier = contentJson.getString("identifier")

        val valueLength = contentJson.getString("valueLength")
        val length = Integer.parseInt(valueLength)
        val content = contentJson.getString("type")

        // Only an "array" field may declare a length larger than the bytes left, since it is
        // decoded through its own sub-fields.
        if (content != "array" && (length < 0 || length > array.size)) {
            return
        }

        when {
            content == "arrayBit" -> {
                val json = JSONObject()

                val byteArrayToInt = byteArrayToInt(subArray(array, 0, length))

                val c = contentJson.optJSONArray("content") ?: JSONArray()
                var index = 0
                for (i in 0 until c.length()) {
                    val item = c.optJSONObject(i)
                    val itemIdentifier = item.optString("identifier")
                    val itemValueLength = item.optInt("valueLength")
                    val itemContent = item.optString("type")

                    // Mask of itemValueLength low bits. It extracts each sub-field from the packed
                    // integer, reversing the packing in parseServicesContent. Example: 11 with
                    // widths 1 and 3 gives 1 and (11 shr 1) and 7 = 5.
                    val tag = 2.0.pow(itemValueLength.toDouble()).toInt() - 1
                    json.put(itemIdentifier, tag and (byteArrayToInt shr index))
                    index += itemValueLength

                }
                result.put(identifier, json)
            }
            // A nested array decodes its sub-fields from the same bytes into a child object.
            content == "array" -> {
                val json = JSONObject()
                val jsonArray = contentJson.getJSONArray("content")
                byteToServices(json, jsonArray, array)
                result.put(identifier, json)
            }

            else -> {
                val bytes = subArray(array, 0, length)
                val value = getValue(bytes, content)
                result.put(identifier, value)
            }
        }
    }

    /**
     * Four opcode bytes; the second is the caller's opcode parsed as hexadecimal, e.g. "1f"
     * becomes 0x1f. Text that is not hex makes Integer.parseInt throw NumberFormatException.
     */
    private fun formatOpCode(opcode: String): ByteArray {
        return byteArrayOf(
            0x41,
            Integer.parseInt(opcode, 16).toByte(),
            0x12,
            0x07
        )
    }


    /**
     * One-shot handler stored in ackMap and given the whole reply frame.
     */
    fun interface AckCallBack {
        fun onReceiverData(payload: ByteArray)
    }

    /**
     * Returns true once the frame has been handled, and is then removed from receivers.
     */
    fun interface Receiver {
        fun onReceiverData(mac: String, value: ByteArray): Boolean
    }

    /**
     * Registration only; the receiver starts seeing frames from the next onReceiverData call of
     * any connection made by realConnect.
     */
    fun addReceiver(receiver: Receiver) {
        receivers.add(receiver)
    }
}
