/*
 * Translates between schema-described device attributes and binary BLE frames, and routes replies
 * back to callers. Outgoing values arrive as a map whose first entry is used, are looked up in
 * BleProxySchemaHelper, encoded into a TLV payload under tag 0x08 with a two-byte attribute type,
 * wrapped into an encrypted command 0x0d frame and written through GnBle. Before each write an
 * AckCallBack is stored in ackMap, and onReceiverData completes it when the matching 0x0e reply
 * comes in. Event frames with command 0x01 or 0x0c are decoded back into JSON and posted on the
 * BleBtModel LiveEventBus channel. Turning Bluetooth off also posts a disconnect message there for
 * each connected device.
 */
package cn.com.dravavia.ble.model

import android.bluetooth.BluetoothAdapter
import cn.com.dravavia.ble.PromiseMessage
import cn.com.dravavia.ble.bean.BleProxySchema
import cn.com.dravavia.ble.listener.BtCallBack
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.TLVHelper
import cn.com.dravavia.utils.eventbus.GnEventBus
import com.facebook.react.bridge.WritableMap
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object BleModel : BleBtModelImpl.Receiver {
    private const val TAG = "BleModel-->"


    /**
     * Shared connection manager that supplies the connected-device list, the connection check and
     * the frame writes.
     */
    private val connectManager: GnBle = GnBle

    private const val PROPERTIES = "Properties"
    private const val SERVICES = "Services"

    /**
     * Pending acknowledgement callbacks, at most one per key. Storing a second callback under the
     * same key replaces the first, and a callback is removed as soon as a matching frame arrives,
     * so each one fires at most once.
     */
    private val ackMap = mutableMapOf<String, AckCallBack>()
    /**
     * Keys combine the command byte in signed decimal with only the low four bits of the ack byte,
     * so ack bytes that differ only in the high nibble share a key. Example: cmd 0x0e with ack
     * byte 0x23 gives "14-3".
     */
    private fun getKey(cmd: Byte, ack: Byte): String {
        return "$cmd-${(ack.toInt() and 15).toByte()}"
    }

    private fun addAck(cmd: Byte, ack: Byte, call: AckCallBack) {
        ackMap[getKey(cmd, ack)] = call
    }

    /**
     * Runs once, when the object is first used. For every state change reporting
     * STATE_TURNING_OFF, each device that GnBle still lists as connected gets a disconnect message
     * with code 100 on the BleBtModel channel.
     */
    init {
        GnEventBus.observeForever<Int>("BLUETOOTH_ACTION_STATE_CHANGED") { state ->
            if (BluetoothAdapter.STATE_TURNING_OFF == state) {
                BleLog.d(TAG, "蓝牙关闭;通知断开连接(通知所有的已连接设备)")
                connectManager.getAllConnectDevice().forEach { deviceMac ->
                    LiveEventBus.get("BleBtModel", WritableMap::class.java).post(
                        PromiseMessage.create(100, "", deviceMac).type("disconnect").message("disconnected").toReact()
                    )
                }
            }
        }
    }

    /**
     * Entry point for writes. Only the first key of param is read, and it names the schema; its
     * value, as a string, is the data to encode. With several entries, the key chosen depends on
     * the map's iteration order. Properties and Services schemas are sent, and any other lookup
     * result reports code 100. The receiver is registered here, before any frame goes out, so the
     * reply can reach onReceiverData.
     */
    fun sendBubblingMessageWith(mac: String, param: HashMap<String, Any>, callBack: BtCallBack<String>) {
        BleBtModelImpl.addReceiver(this)
        val parms = JSONObject(param)
        val key = parms.keys().takeIf { it.hasNext() }?.next()
        if (key == null) {
            callParamError(callBack)
            return
        }
        val value = parms.optString(key)
        if (value == null) {
            callParamError(callBack)
            return
        }

        when (val model = BleProxySchemaHelper.getSchema(key)) {
            is BleProxySchema.Properties -> {
                val transcoding = model.transcoding
                // A Properties schema without transcoding cannot be encoded, so the call fails
                // with a parameter error instead of sending.
                if (transcoding == null) {
                    callParamError(callBack)
                    return
                }
                sendBubblingProperties(mac, transcoding, value, callBack)
            }
            is BleProxySchema.Services -> {
                sendServices(mac, model, value, callBack)
            }
            else -> {
                callBack.call(100, "未找到schema模型")
            }
        }
    }

    /**
     * Encodes a single scalar value as two bytes of attrType followed by the bytes that
     * ArrayTool.getValue produces for the schema's valueType and valueLength, all wrapped in TLV
     * tag 0x08. callBack gets 200 only once a 0x0e reply arrives with the same low nibble as the
     * frame's first byte; if none arrives, it is never called.
     */
    private fun sendBubblingProperties(mac: String, transcoding: BleProxySchema.Transcoding, value: String, callBack: BtCallBack<String>) {
        BleLog.d(TAG, "sendBubblingProperties:mac:$mac transcoding :$transcoding value :$value ")
        val attr = transcoding.attrType
        val attrByte = DigitalUtils.toByteArray(attr, 2)
        val valueBytes = ArrayTool.getValue(value, transcoding.valueType, transcoding.valueLength)
        val payload = TLVHelper.get(0x08.toByte(), ArrayTool.add(attrByte, valueBytes))
        val frame: ByteArray =
            BleMessageFactory().cmd(0x0d.toByte()).encrypt().payload(payload).build()
        // The callback is stored before the write, so a reply that arrives immediately still finds
        // it.
        addAck(0x0e, (frame[0].toInt() and 15).toByte(), AckCallBack {
            callBack.call(200, "")
        })
        BleLog.d(TAG, "--->发送物属性:${HexUtil.bytes2HexStr(payload)}")
        connectManager.write(mac, frame)
    }

    /**
     * Uses the same frame layout as sendBubblingProperties, but the value bytes come from
     * parseInputData, which reads valueStr as a JSON object. Malformed JSON throws JSONException
     * out of this method, and a schema without transcoding gives a parameter error.
     */
    private fun sendServices(mac: String, schema: BleProxySchema.Services, valueStr: String, callBack: BtCallBack<String>) {
        BleLog.d("开始发送服务消息 schema:$schema value:$valueStr")
        schema.transcoding?.run {
            val attrByte = DigitalUtils.toByteArray(attrType, 2)
            val inputData = parseInputData(schema, valueStr)
            val payload = TLVHelper.get(0x08.toByte(), ArrayTool.add(attrByte, inputData))
            val frame: ByteArray =
                BleMessageFactory().cmd(0x0d.toByte()).encrypt().payload(payload).build()
            // frame[0] is passed unmasked, but getKey keeps only its low four bits, so this key
            // matches the one removed in the not-connected branch.
            addAck(0x0e, frame[0], AckCallBack {
                callBack.call(200, "")
            })
            BleLog.d(TAG, "--->发送服务消息:${HexUtil.bytes2HexStr(payload)}")
            // The frame is written only when mac is connected. Otherwise the acknowledgement
            // callback above is dropped and callBack gets an error.
            if (connectManager.isConnected(mac)) {
                connectManager.write(mac, frame)
            } else {
                ackMap.remove(getKey(0x0e, frame[0]))
                callBack.call(100, "设备未连接")
            }
        } ?: callParamError(callBack)
    }

    /**
     * Walks schema.inputData in order and appends each parameter's bytes with no separators or
     * length prefixes, so field boundaries come only from the schema. text values are written as
     * the string's UTF-8 bytes. Other scalar types go through ArrayTool.getValue with the declared
     * type and length, and a missing identifier reads as an empty string.
     */
    private fun parseInputData(schema: BleProxySchema.Services, valueStr: String): ByteArray {
        var temp = ByteArray(0)
        val JSONParms = JSONObject(valueStr)
        for (data in schema.inputData) {
            val type = data.type
            val valueLength = data.length;
            temp = when (type) {
                "array" -> {
                    val jsonArray = JSONParms.optJSONArray(data.identifier)
                    val specs = data.dataType.getSpecs()
                    ArrayTool.add(temp, parseSpecsArray(specs, jsonArray))
                }
                "struct" -> {
                    val jsonObject = JSONParms.optJSONObject(data.identifier)
                    val specs = data.dataType.getSpecs()
                    ArrayTool.add(temp, parseSpecsStruct(specs, jsonObject))
                }
                "text" -> {
                    ArrayTool.add(temp, JSONParms.optString(data.identifier).toByteArray())
                }
                else -> {
                    ArrayTool.add(temp, ArrayTool.getValue(JSONParms.optString(data.identifier), type, valueLength))
                }
            }
        }
        return temp
    }

    /**
     * Encodes an array whose elements are structs: for each element object, every field in specs
     * is encoded in spec order. Example: two elements and fields a and b give a0 b0 a1 b1. A null
     * or empty specs yields no bytes at all.
     */
    private fun parseSpecsArray(specs: JSONArray?, value: JSONArray): ByteArray {
        if (specs == null || specs.length() == 0) {
            return ByteArray(0)
        }
        var temp = ByteArray(0)
        for (i in 0 until value.length()) {
            val jsonObject = value.optJSONObject(i)
            for (specsIndex in 0 until specs.length()) {
                var specsItem = specs.optJSONObject(specsIndex)
                temp = ArrayTool.add(temp, parseSpecs(specsItem, jsonObject))
            }
        }
        return temp
    }

    /**
     * Encodes an array of scalars against one field spec. Elements that are not JSON objects are
     * wrapped under the spec's identifier so the single-object overload can read them; for
     * identifier "v" and value [3,4], it encodes {"v":3} and then {"v":4}.
     */
    private fun parseSpecs(specs: JSONObject?, value: JSONArray): ByteArray {
        if (specs == null || specs.length() == 0) {
            return ByteArray(0)
        }
        var temp = ByteArray(0)
        for (i in 0 until value.length()) {
            var jsonObject = value.optJSONObject(i) ?: JSONObject().put(specs.optString("identifier"), value.opt(i))
            temp = ArrayTool.add(temp, parseSpecs(specs, jsonObject))
        }
        return temp
    }

    /**
     * Encodes one field by reading value[identifier] as a string and converting it with
     * ArrayTool.getValue, using valueLength and the dataType type. uint8 applies only when the
     * dataType object is missing; a dataType without a type yields an empty type string, and a
     * missing valueLength reads as 0.
     */
    private fun parseSpecs(specs: JSONObject?, value: JSONObject): ByteArray {
        if (specs == null || specs.length() == 0) {
            return ByteArray(0)
        }
        val temp = ByteArray(0)
        val identifier = specs.optString("identifier")
        val valueLength = specs.optInt("valueLength")
        val type = specs.optJSONObject("dataType")?.optString("type") ?: "uint8"
        return ArrayTool.add(temp, ArrayTool.getValue(value.optString(identifier), type, valueLength))
    }

    /**
     * Reads the array description from the tokener, and its item object decides the element
     * layout. A struct item uses its specs array of fields, and any other item uses a single specs
     * object. If the next value is not an object, no bytes are produced.
     */
    private fun parseSpecsArray(specs: JSONTokener?, value: JSONArray): ByteArray {
        var temp = ByteArray(0)
        if (specs == null) {
            return temp
        }
        val item = specs.nextValue()
        specs.back()
        var tempBytes = ByteArray(0)
        if (item is JSONObject) {
            val schemaItem = item.optJSONObject("item") ?: JSONObject()
            if (schemaItem.optString("type") == "struct") {
                val specsArray = schemaItem.optJSONArray("specs");
                tempBytes = parseSpecsArray(specsArray, value)
            } else {
                val objSpecs: JSONObject? = schemaItem.optJSONObject("specs")
                tempBytes = parseSpecs(objSpecs, value)
            }
        }
        temp = ArrayTool.add(temp, tempBytes)
        return temp
    }

    /**
     * Expects the tokener's next value to be the array of field specs, and encodes each field from
     * the same value object in spec order. A null tokener or any other value gives an empty
     * result.
     */
    private fun parseSpecsStruct(specs: JSONTokener?, value: JSONObject): ByteArray {
        val item = specs?.nextValue()
        if (item !is JSONArray) {
            return ByteArray(0)
        }
        var temp = ByteArray(0)
        for (i in 0 until item.length()) {
            val jsonObject = item.optJSONObject(i)
            temp = ArrayTool.add(temp, parseSpecs(jsonObject, value))
        }
        return temp
    }


    /**
     * Byte 5 holds a length counted from offset 6, and bytes 6 and 7 hold the proxy id used to
     * find the schema. The content runs from offset 8 to offset 6 plus that length; for example,
     * data[5] = 0x05 gives a contentEnd of 11. Frames shorter than 8 bytes, or whose length byte
     * points past the end, are dropped without any delivery.
     */
    private fun parseData(mac: String, data: ByteArray, callBack: BtCallBack<String>?) {
        BleLog.log(TAG, "parseData $mac --> ${HexUtil.bytes2HexStr(data)}")
        if (data.size < 8) {
            BleLog.d(TAG, "parseData: frame too short (${data.size})")
            return
        }
        // Masking with 0xFF reads the length as unsigned, so bytes of 0x80 and above do not turn
        // negative.
        val contentEnd = (data[5].toInt() and 0xFF) + 6
        // A contentEnd below 8 means the length byte cannot even cover the two-byte proxy id.
        if (contentEnd < 8 || contentEnd > data.size) {
            BleLog.d(TAG, "parseData: frame length $contentEnd does not match size ${data.size}")
            return
        }
        val proxyId = DigitalUtils.byteArrayToInt(ArrayTool.subArray(data, 6, 8))
        val content: ByteArray = ArrayTool.subArray(
            data, 8, contentEnd
        )
        val schema = BleProxySchemaHelper.getSchema(proxyId)
        val json = when (schema) {
            is BleProxySchema.Properties -> {
                byteToProperties(schema, content)
            }
            is BleProxySchema.Services -> {
                byteToServices(schema, content)
            }
            is BleProxySchema.Event -> {
                byteToEvent(schema, content)
            }
            else -> {
                // An unknown proxy id yields an empty JSON object, which is still delivered.
                JSONObject()
            }
        }
        // With no callBack, the result is posted on the BleBtModel channel as type propertie, with
        // code 200 and the device mac. Both callers in this object pass null.
        if (callBack != null) {
            callBack.call(200, json.toString())
        } else {
            LiveEventBus.get("BleBtModel", WritableMap::class.java).post(
                PromiseMessage.create(200, json.toString(), mac).type("propertie").build().toReact()
            )
        }
    }

    /**
     * Decodes the content through parseOutPut and nests the result under the schema identifier. A
     * missing transcoding returns an empty object, even though transcoding is not otherwise read
     * here.
     */
    private fun byteToEvent(schema: BleProxySchema.Event, bytes: ByteArray): JSONObject {
        BleLog.d(TAG, "byteToEvent:$schema")
        val temp = JSONObject()
        schema.transcoding ?: return temp

        temp.put(schema.identifier, parseOutPut(schema.outputData, bytes))
        return temp
    }

    /**
     * A property holds one value: the whole content is decoded with the transcoding's valueType
     * and stored under the schema identifier.
     */
    private fun byteToProperties(schema: BleProxySchema.Properties, bytes: ByteArray): JSONObject {
        BleLog.d(TAG, "byteToProperties:$schema")
        val temp = JSONObject()
        schema.transcoding ?: return temp
        temp.put(schema.identifier, ArrayTool.getValue(bytes, schema.transcoding.valueType))
        return temp
    }

    /**
     * Decodes the same way as byteToEvent: output parameters are nested under the schema
     * identifier, and a missing transcoding gives an empty object.
     */
    private fun byteToServices(schema: BleProxySchema.Services, bytes: ByteArray): JSONObject {
        BleLog.d(TAG, "byteToServices:$schema")
        val temp = JSONObject()
        schema.transcoding ?: return temp
        temp.put(schema.identifier, parseOutPut(schema.outputData, bytes))
        return temp;
    }

    /**
     * Decodes outputData in order from a running offset, lengthIndex, with each parameter taking
     * its declared length. A zero length stops decoding and returns the fields read so far. A
     * length that BleProxySchemaHelper marks as variable takes the entire byte array rather than
     * the remaining bytes.
     */
    private fun parseOutPut(outputData: List<BleProxySchema.Param>, bytes: ByteArray): JSONObject {
        val temp = JSONObject()
        var lengthIndex = 0
        for (param in outputData) {
            val identifier = param.identifier
            val valueLength = param.length

            if (valueLength == 0) {
                return temp
            }
            val realBytes: ByteArray
            if (with(BleProxySchemaHelper) { valueLength.isVariable() }) {
                realBytes = bytes
                lengthIndex += bytes.size
            } else {
                realBytes = ArrayTool.subArray(bytes, lengthIndex, lengthIndex + valueLength)
            }
            lengthIndex += valueLength
            val type = param.dataType.type
            // array and struct take their layout from the dataType specs, text is decoded with the
            // platform default charset, and other types go to ArrayTool.getValue.
            val value = when (type) {
                "array" -> {
                    val specs = param.dataType.getSpecs()
                    // For arrays, only the item object of the specs description is used, and it is
                    // handed to parseBitToArray.
                    val jsonObject = specs?.nextValue() as JSONObject?
                    val parseBitToArray = parseBitToArray(jsonObject?.optJSONObject("item"), realBytes)
                    parseBitToArray;
                }
                "struct" -> {
                    val specs: JSONTokener? = param.dataType.getSpecs()
                    val parseBitToStruct = parseBitToStruct(specs?.nextValue() as JSONArray?, realBytes)
                    parseBitToStruct
                }
                "text" -> {
                    val parseBitToString = String(realBytes)
                    parseBitToString
                }
                else -> {
                    ArrayTool.getValue(realBytes, param.dataType.type)
                }
            }
            temp.put(identifier, value)
        }
        return temp
    }

    /**
     * Decodes struct fields back to back, each taking valueLength bytes, and dataType falls back
     * to uint8 only when absent. A field with zero length ends decoding, and the fields before it
     * are returned.
     */
    private fun parseBitToStruct(schema: JSONArray?, bytes: ByteArray): JSONObject {
        val temp = JSONObject()
        schema ?: return temp
        var index = 0
        for (i in 0 until schema.length()) {
            val jsonObject = schema.optJSONObject(i)
            val identifier = jsonObject.optString("identifier")
            val type = jsonObject.optJSONObject("dataType")?.optString("type") ?: "uint8"
            val valueLength = jsonObject.optInt("valueLength")

            if (valueLength == 0) {
                return temp
            }
            val realBytes = ArrayTool.subArray(bytes, index, valueLength + index)
            temp.put(identifier, ArrayTool.getValue(realBytes, type))
            index += valueLength
        }
        return temp
    }

    /**
     * Repeats the element layout until index reaches the end of bytes. For a struct item, each
     * pass decodes all fields into one object; otherwise each pass decodes one value of the item's
     * valueLength. Example: a valueLength of 2 over 6 bytes gives three values. A zero length
     * returns at once, since index would otherwise never advance, and in the struct case the
     * partially built element is dropped.
     */
    private fun parseBitToArray(schema: JSONObject?, bytes: ByteArray): JSONArray {
        val temp = JSONArray()
        schema ?: return temp
        val type = schema.optString("type")
        val specs = schema.optJSONArray("specs")
        var index = 0
        while (index < bytes.size) {
            if (type == "struct") {
                specs ?: return temp
                val jsonObject = JSONObject()
                for (i in 0 until specs.length()) {
                    val jsonInner = specs.optJSONObject(i)
                    val identifier = jsonInner.optString("identifier")
                    val type = jsonInner.optJSONObject("dataType")?.optString("type") ?: "uint8"
                    val valueLength = jsonInner.optInt("valueLength")

                    if (valueLength == 0) {
                        return temp
                    }
                    val realBytes = ArrayTool.subArray(bytes, index, valueLength + index)
                    jsonObject.put(identifier, ArrayTool.getValue(realBytes, type))
                    index += valueLength
                }
                temp.put(jsonObject)
            } else {
                val jsonObject = schema.optJSONObject("dataType")
                val type = jsonObject?.optString("type") ?: "uint8"
                val valueLength = schema.optInt("valueLength")

                if (valueLength == 0) {
                    return temp
                }
                val realBytes = ArrayTool.subArray(bytes, index, valueLength + index)
                val values = ArrayTool.getValue(realBytes, type)
                temp.put(values)
                index += valueLength
            }
        }
        return temp
    }

    /**
     * Runs for every incoming frame: byte 1 is the command, and byte 0 carries the ack sequence.
     * Any waiting AckCallBack for that pair is removed and called with the whole frame before
     * event parsing, and then commands 0x01 and 0x0c are decoded and posted. Frames under two
     * bytes are ignored, and the method returns false in every case.
     */
    override fun onReceiverData(mac: String, data: ByteArray): Boolean {
        if (data.size < 2) {
            return false
        }
        val cmd: Byte = data[1]
        val ack = data[0]
        ackMap.remove(getKey(cmd, ack))?.onReceiverData(data)
        when (cmd.toInt()) {
            0x01, 0x0c -> {
                BleLog.log(TAG, "解析事件")
                parseData(mac, data, null)
            }
        }
        return false
    }

    /**
     * Codes follow the convention used throughout this object: 200 for success and 100 for
     * failure.
     */
    private fun callParamError(callBack: BtCallBack<String>) {
        callBack.call(100, "参数错误")
    }

    /**
     * Called when the acknowledgement frame for a sent message arrives.
     */
    fun interface AckCallBack {
        /**
         * payload is the full received frame, header bytes included, exactly as onReceiverData
         * passes it.
         */
        fun onReceiverData(payload: ByteArray)
    }

    /**
     * Decodes a raw frame through the same path as incoming events and posts the result on the
     * BleBtModel channel, tagged with the fixed mac string given here.
     */
    fun parseEvent(hexStr2Bytes: ByteArray) {
        parseData("jicjaoi", hexStr2Bytes, null)
    }

}
