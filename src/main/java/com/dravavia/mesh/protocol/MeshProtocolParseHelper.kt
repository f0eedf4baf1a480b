/*
 * Turns raw mesh payloads into JSON, and property key/value pairs into hex for sending. For each
 * record, parseReceiver first offers the remaining bytes to every registered MiddleWare. If none
 * accepts, it falls back to rule-based decoding with the same record layout and helpers as
 * DefaultParseMiddleWare. Middleware live in a shared ConcurrentHashMap keyed by name, seeded by
 * resetMiddleWare when the object initialises. Callers can add or remove entries at runtime, and
 * resetMiddleWare drops any they added. The parseProperty pair works the other way, using
 * MelsaRelSchemaModel to find each key's attribute type, element and value encoding.
 */
package com.dravavia.mesh.protocol

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil
import com.dravavia.mesh.Log
import com.dravavia.mesh.sdk.MelsaRelSchemaModel
import com.dravavia.mesh.utils.MeshUtils
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object MeshProtocolParseHelper {
    private const val TAG = "MeshProtocolParseHelper"
    /**
     * ConcurrentHashMap iterates in hash order, not insertion order, so the add order does not
     * decide which middleware sees data first.
     */
    private val middleWares = ConcurrentHashMap<String, MiddleWare>()

    /**
     * Runs on first access to the object, so the built-in middleware are present before any parse.
     */
    init {
        resetMiddleWare()
    }

    fun addMiddleWare(element: MiddleWare) {
        if (hasMiddleWare(element)) return
        // Another instance with a name already present replaces the old entry.
        middleWares[element.name] = element
    }

    fun removeMiddleWare(element: MiddleWare) {
        removeMiddleWare(element.name)
    }

    fun removeMiddleWare(element: String) {
        middleWares.remove(element)
    }

    /**
     * ConcurrentHashMap.contains checks stored values, not names, so it is true only when this
     * instance, or an equal one, is registered.
     */
    fun hasMiddleWare(element: MiddleWare) = middleWares.contains(element)

    fun resetMiddleWare() {
        Log.d(TAG, "resetMiddleWare:clear middleware and add ErrorMiddleware")
        // Clearing first means middleware added by callers are removed, leaving only the four
        // built-ins.
        middleWares.clear()
        addMiddleWare(ErrorMiddleWare())
        addMiddleWare(ParseRuleMiddleWare())
        addMiddleWare(ParseNetStatusMiddleWare())
        addMiddleWare(ParseVersionMiddleWare())
    }

    /**
     * 解析收到的不定长数据，按照解析规则判断数据的类型，从而封装数据
     * 先交由中间件处理，没有中间件处理时，每条数据以2个字节的指令开头，
     * 根据指令找到对应的解析规则，再跳过对应长度解析下一条数据。
     *
     * 当遇到Services类型时-则结果为services规则中outputData解析出的值
     *
     */
    fun parseReceiver(data: ByteArray, elementIndex: String): JSONObject {
        Log.d(TAG, "parseReceiver:" + HexUtil.bytes2HexStr(data))
        val receiver = JSONObject()
        var lastIndex = 0
        while (lastIndex < data.size) {
            val tmpData = ArrayTool.subArray(data, lastIndex, data.size)
            var consumed = false
            // The first middleware to return non-null wins. Its JSON is merged into receiver,
            // lastIndex moves by its length and the next record starts. A middleware must report a
            // positive length, or the same bytes are offered again forever.
            for (element in middleWares) {
                val result = element.value.parse(tmpData, elementIndex) ?: continue
                jsonMerge(receiver, result.result)
                lastIndex += result.length
                Log.d(TAG, "parseReceiver:${element.key} consume this data")
                consumed = true
                break
            }
            if (consumed) {
                Log.d(TAG, "parseReceiver:continue next loop with index $lastIndex")
                //数据被中间件消耗使用
                continue
            }
            // No middleware accepted, so the bytes are decoded as command plus payload, as in
            // DefaultParseMiddleWare.
            val cmd: Int = MeshUtils.parseCmd(tmpData)

            // 跳过2个字节的指令
            lastIndex += 2
            // 寻找解析规则

            val ruleAttrIndex = if (cmd == 0xf13) "$cmd-0" else "$cmd-$elementIndex"
            // Without a rule, the fields collected so far are returned and the remaining bytes are
            // ignored.
            val tmpJson = MelsaRelSchemaModel.getReceiver(ruleAttrIndex) ?: return receiver
            val receiverType = tmpJson.optString("type")
            val identifier = tmpJson.optJSONObject("identifier")

            // 传入的数据中可能会有很长一串数据，因此这里使用了while的方式，不断的遍历每个单元的属性指令
            // 每次根据type判断：Services-服务、event-事件、其余按属性解析
            var parseIndex = 2
            when {
                // The services payload runs to the end of the buffer, so this ends the loop.
                receiverType == "Services" -> {
                    parseIndex = data.size
                    val ruleData = ArrayTool.subArray(tmpData, 2, data.size)
                    val key = identifier.keys().next()
                    getServicesData(key, receiver, ruleData)
                }
                receiverType == "event" -> {
                    val ruleData = ArrayTool.subArray(tmpData, 2, 4)
                    if (ruleData.isNotEmpty()) getEventData(identifier, receiver, ruleData)
                }
                else -> {
                    // The property length comes from the rule, and a missing valueLength advances
                    // past the command only.
                    parseIndex = tmpJson.optInt("valueLength")
                    val ruleData =
                        ArrayTool.subArray(tmpData, 2, tmpJson.optInt("valueLength") + 2)
                    if (ruleData.isNotEmpty()) getPropertyData(tmpJson, receiver, ruleData)
                }
            }

            lastIndex += parseIndex // 获取到当前解析的指令/属性的长度，找到下一条数据
        }

        Log.d(TAG, "整理完数据" + receiver)

        return receiver
    }

    /**
     * Event ID byte selects the name in identifier.event; the parameter byte is stored signed.
     */
    private fun getEventData(
        identifierJson: JSONObject,
        dataJson: JSONObject,
        ruleData: ByteArray
    ) {
        // 事件数据为2个字节：事件ID + 参数
        if (ruleData.size < 2) return
        val idType = identifierJson.optJSONObject("event")

        dataJson.put(
            idType.optString(Integer.toString(ruleData[0].toInt().and(0xff))),
            ruleData[1].toInt()
        )
    }

    /**
     * The same converted value is written under every identifier key.
     */
    private fun getPropertyData(
        receiveJson: JSONObject,
        dataJson: JSONObject,
        ruleData: ByteArray
    ) {
        val byteType = receiveJson.optString("type")
        val byteValueType = receiveJson.optString("valueType")
        val byte2Value = MeshUtils.byteToValue(ruleData, byteType, byteValueType)


        val identifierJson = receiveJson.optJSONObject("identifier")
        val keys = identifierJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            Log.d(TAG, "Parse Value:$byte2Value | Key$key")
            dataJson.put(key, byte2Value)
        }
    }

    /**
     * Outputs are decoded in order, each starting where the previous one stopped.
     */
    private fun getServicesData(key: String, dataJson: JSONObject, ruleData: ByteArray) {
        val parseServices = MelsaRelSchemaModel.getServices(key) ?: return
        // 当前key值对应的servicesData
        val tmpJSONObject = JSONObject()
        var outputData = parseServices.optJSONArray("outputData")
        if (outputData == null) {
            outputData = JSONArray()
        }
        var parseIndex = 0
        for (i in 0 until outputData.length()) {
            val output = outputData.optJSONObject(i)

            val identifier = output.optString("identifier")
            // 当json中没有长度信息时，使用剩余长度数据
            val valueLength = output.optInt("valueLength", ruleData.size)
            val tmpRuleData = ArrayTool.subArray(ruleData, parseIndex, parseIndex + valueLength)
            val pair = parseOutputData(output, tmpRuleData)
            val value = pair.first
            val parseCount = pair.second
            tmpJSONObject.put(identifier, value)
            parseIndex += parseCount
        }
        dataJson.put(key, tmpJSONObject)

    }

    private fun parseOutputData(output: JSONObject, ruleData: ByteArray): Pair<Any?, Int> {
        var dataType = output.optJSONObject("dataType")
        if (dataType == null) {
            dataType = JSONObject()
        }
        val type = dataType.optString("type")
        var specs = dataType.optJSONObject("specs")
        if (specs == null) {
            specs = JSONObject()
        }
        return when (type) {
            "array" -> {
                val item = specs.optJSONObject("item")
                byte2Array(item, ruleData)
            }
            "struct" -> {
                val structSpecs = specs.optJSONArray("specs")
                byte2Struct(structSpecs, ruleData)
            }
            else -> Pair(MeshUtils.byteToValue(ruleData, type, type), ruleData.size)
        }

    }

    /**
     * Returns the struct and the bytes it consumed; with null specs it claims every byte.
     */
    private fun byte2Struct(structSpecs: JSONArray?, ruleData: ByteArray): Pair<JSONObject, Int> {// 无数据暂时给他一个默认值
        val result = JSONObject()
        if (structSpecs == null) {
            return Pair(result, ruleData.size)
        }

        var lastParseIndex = 0
        for (i in 0 until structSpecs.length()) {
            val spec = structSpecs.optJSONObject(i)
            val dataType = spec.optJSONObject("dataType")
            val valueType = dataType.optString("valueType")
            var specs = dataType.optJSONObject("specs")
            if (specs == null) {
                specs = JSONObject()
            }

            val identifier = spec.optString("identifier")
            val valueLength = spec.optInt("valueLength")
            val endIndex = lastParseIndex + valueLength
            when (valueType) {
                "array" -> {
                    val tmpRuleData = ArrayTool.subArray(ruleData, lastParseIndex, endIndex)
                    val item = specs.optJSONObject("item")
                    result.put(identifier, byte2Array(item, tmpRuleData).first)
                    lastParseIndex = endIndex
                }
                "struct" -> {
                    val structSpecs = specs.optJSONArray("specs")
                    val nested = byte2Struct(
                        structSpecs,
                        ArrayTool.subArray(ruleData, lastParseIndex, ruleData.size)
                    )
                    result.put(identifier, nested.first)
                    lastParseIndex += nested.second
                }
                else -> {
                    val tmpRuleData = ArrayTool.subArray(ruleData, lastParseIndex, endIndex)
                    result.put(identifier, MeshUtils.byteToValue(tmpRuleData, valueType))
                    lastParseIndex = endIndex
                }
            }
        }
        return Pair(result, lastParseIndex)
    }

    /**
     * Only struct items produce elements; the zero-length check below prevents an endless loop.
     */
    private fun byte2Array(specs: JSONObject?, ruleData: ByteArray): Pair<JSONArray, Int> {
        val tmpJSONArray = JSONArray()
        if (specs == null) {
            return Pair(tmpJSONArray, ruleData.size)
        }
        val type = specs.optString("type")
        val specs1 = specs.optJSONArray("specs")

        var index = 0
        while (index < ruleData.size) {
            val parseLength = if (type == "struct") {
                val result = byte2Struct(specs1, ArrayTool.subArray(ruleData, index, ruleData.size))
                tmpJSONArray.put(result.first)
                result.second
            } else {
                ruleData.size
            }
            if (parseLength <= 0) break
            index += parseLength
        }
        return Pair(tmpJSONArray, index)
    }

    /**
     * Copies each top-level key of target into src. Nested objects are replaced, not merged. For
     * example, src {"a":1} with target {"a":2,"b":3} becomes {"a":2,"b":3}.
     */
    fun jsonMerge(src: JSONObject, target: JSONObject) {
        val keys = target.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            src.put(key, target.opt(key))
        }
    }

    /**
     * 将属性key和属性值转换为协议中的十六进制属性id与属性值。
     * @param key 需要解析的属性key
     * @param value 需要解析的属性值
     * @return Triple(属性id，属性值，元素索引)，找不到属性时为("", "", -1)
     */
    fun parseProperty(key: String, value: String): Triple<String, String, Int> {
        // 根据属性key获取属性类型，然后转换为十进制整数
        val attrType = MelsaRelSchemaModel.getAttrType(key).toIntOrNull() ?: run {
            Log.d(TAG, "parseProperty fail:{$key:$value} with no property")
            return Triple("", "", -1)
        }
        // The element index comes from the schema for this key and is returned as the third value.
        val parseInt = MelsaRelSchemaModel.getElement(key).toInt()
        // The attribute type is encoded as two bytes, then as hex.
        val propertyKey = HexUtil.bytes2HexStr(DigitalUtils.toByteArray(attrType, 2))
        // 将属性值转换为字节数组，然后转换为十六进制字符串
        val propertyValue =
            HexUtil.bytes2HexStr(
                MeshUtils.valueToByte(
                    MelsaRelSchemaModel.getAttrValueType(key),
                    MelsaRelSchemaModel.getAttrLength(key), value
                )
            ) ?: ""
        Log.d(TAG, "parseProperty:{$key:$value} to {$propertyKey:$propertyValue}")
        // The key hex and value hex are returned separately; callers concatenate them.
        return Triple(propertyKey, propertyValue, parseInt)
    }

    /**
     * Concatenates key hex then value hex for each entry, in HashMap iteration order. An unknown
     * key adds nothing. When containsValue is false, an empty string is converted in place of each
     * value.
     */
    fun parseProperty(
        properties: HashMap<String, Any>,
        containsValue: Boolean
    ): Pair<String, Int> {
        var result = ""
        var elementIndex = 0
        properties.forEach { (key, value) ->
            val keyValue = parseProperty(key, if (containsValue) value.toString() else "")
            // Overwritten on each entry, so the returned index is from the last entry visited, and
            // is -1 if that key was unknown.
            elementIndex = keyValue.third
            result += keyValue.first + keyValue.second
        }
        return Pair(result, elementIndex)
    }

}
