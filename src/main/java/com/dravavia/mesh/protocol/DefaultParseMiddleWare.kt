/*
 * Decodes a byte stream of back-to-back records into one JSON object, and exposes the name
 * default. parseReceiver walks the buffer, reads a command from the head of each record, builds a
 * rule key from it and the element index, and fetches the rule from MelsaRelSchemaModel. The
 * rule's type picks a branch. Services hand their tail to getServicesData, which walks outputData
 * through parseOutputData, byte2Struct and byte2Array, each returning a value plus the number of
 * bytes it used. Events and properties write their keys directly. Every branch writes into the
 * same receiver object, so a later record with the same key overwrites an earlier one.
 */
package com.dravavia.mesh.protocol

import android.util.Log
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil
import com.dravavia.mesh.sdk.MelsaRelSchemaModel
import com.dravavia.mesh.utils.MeshUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * 解析收到的不定长数据，按照解析规则判断数据的类型，从而封装数据
 * 每条数据以2个字节的指令开头，根据指令找到对应的解析规则，再跳过对应长度解析下一条数据。
 *
 * 当遇到Services类型时-则结果为services规则中outputData解析出的值
 *
 */
class DefaultParseMiddleWare : MiddleWare {

    private val TAG = "DefaultParseMiddleWare"

    /**
     * Always returns a non-null result, so in a middleware chain this parser never declines data.
     */
    override fun parse(data: ByteArray, elementIndex: String): ParseResult? {
        return parseReceiver(data, elementIndex)
    }

    private fun parseReceiver(data: ByteArray, elementIndex: String): ParseResult {
        Log.d(TAG, "parseReceiver:" + HexUtil.bytes2HexStr(data))
        val receiver = JSONObject()
        // lastIndex is the offset in data where the current record starts.
        var lastIndex = 0
        while (lastIndex < data.size) {
            // tmpData runs from the current record to the end, so the offsets below are relative
            // to the record: 0..1 hold the command and the payload starts at 2.
            val tmpData = ArrayTool.subArray(data, lastIndex, data.size)
            val cmd: Int = MeshUtils.parseCmd(tmpData)

            // 跳过2个字节的指令
            lastIndex += 2
            // 寻找解析规则

            val ruleAttrIndex = if (cmd == 0xf13) "$cmd-0" else "$cmd-$elementIndex"
            // The key is the decimal command value plus the element index. For example, a command
            // value of 0x0102 (258) with elementIndex "1" looks up "258-1", while command 0xf13
            // always uses element 0. With no rule, parsing stops and the result claims all of
            // data, so this record and everything after it are dropped, while fields already
            // decoded are kept.
            val tmpJson = MelsaRelSchemaModel.getReceiver(ruleAttrIndex) ?: return ParseResult(
                data.size,
                receiver
            )
            val receiverType = tmpJson.optString("type")
            val identifier = tmpJson.optJSONObject("identifier")

            // 传入的数据中可能会有很长一串数据，因此这里使用了while的方式，不断的遍历每个单元的属性指令
            // 每次根据type判断：Services-服务、event-事件、其余按属性解析
            var parseIndex = 2
            when {
                // A services record takes every byte after its command, and setting parseIndex to
                // data.size pushes lastIndex past the end, so it is always the last record parsed.
                receiverType == "Services" -> {
                    parseIndex = data.size
                    val ruleData = ArrayTool.subArray(tmpData, 2, data.size)
                    val key = identifier.keys().next()
                    getServicesData(key, receiver, ruleData)
                }
                // An event payload is fixed at 2 bytes because parseIndex stays 2. If only the
                // command is present, nothing is written but the loop still moves on.
                receiverType == "event" -> {
                    val ruleData = ArrayTool.subArray(tmpData, 2, 4)
                    if (ruleData.isNotEmpty()) getEventData(identifier, receiver, ruleData)
                }
                else -> {
                    // A property record is 2 + valueLength bytes long; for example, valueLength 4
                    // gives a 6-byte record. A rule without valueLength yields 0, so only the
                    // command is skipped.
                    parseIndex = tmpJson.optInt("valueLength")
                    val ruleData = ArrayTool.subArray(tmpData, 2, tmpJson.optInt("valueLength") + 2)
                    if (ruleData.isNotEmpty()) getPropertyData(tmpJson, receiver, ruleData)
                }
            }

            lastIndex += parseIndex // 获取到当前解析的指令/属性的长度，找到下一条数据
        }

        Log.d(TAG, "整理完数据" + receiver)
        // The length in the result is how far lastIndex advanced through data.
        return ParseResult(lastIndex, receiver)
    }

    /**
     * Looks up the event name in identifier.event, keyed by the event ID as an unsigned decimal
     * string. The parameter is stored as a signed int; for example, bytes 0x0A 0x80 look up "10"
     * and store -128.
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
     * Converts the payload once using the rule's type and valueType, then writes that same value
     * under every key of identifier. The values held under those keys are never read.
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
     * key is the first key of the rule's identifier. An unknown service writes nothing. Decoded
     * outputs are nested under key, and parseIndex is an offset into ruleData.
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
            // Advances by what the parser reports, and a scalar counts its whole slice. For
            // example, outputs with lengths 2 and 1 over bytes [a b c] get [a b], then parseIndex
            // becomes 2 and the next output gets [c].
            parseIndex += parseCount
        }
        dataJson.put(key, tmpJSONObject)

    }

    /**
     * Returns the decoded value and the number of bytes consumed. A missing dataType or specs
     * becomes an empty object, so type is "" and the scalar branch handles it, passing type as
     * both type arguments.
     */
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
     * Without specs it returns an empty object but claims the whole input, so the caller skips
     * those bytes. Fields are read in spec order, and each field's kind comes from
     * dataType.valueType.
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
            // Array and scalar fields take exactly valueLength bytes. A nested struct receives all
            // remaining bytes and advances by what it reports. For example, scalar fields of
            // lengths 1 and 2 over 5 bytes consume 3, and that 3 goes back to the caller.
            when (valueType) {
                "array" -> {
                    val tmpRuleData = ArrayTool.subArray(ruleData, lastParseIndex, endIndex)
                    val item = specs.optJSONObject("item")
                    result.put(identifier, byte2Array(item, tmpRuleData).first)
                    lastParseIndex = endIndex
                }
                "struct" -> {
                    val structSpecs = specs.optJSONArray("specs")
                    val nested = byte2Struct(structSpecs, ArrayTool.subArray(ruleData, lastParseIndex, ruleData.size))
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
     * Only struct items are decoded, parsed one after another from index and appended. For any
     * other item type the loop runs once, counts the whole slice and leaves the array empty. With
     * no specs, the result is an empty array that claims every byte.
     */
    private fun byte2Array(specs: JSONObject?, ruleData: ByteArray): Pair<JSONArray, Int> {
        val tmpJSONArray = JSONArray()
        if (specs == null) {
            return Pair(tmpJSONArray, ruleData.size)
        }
        val type = specs.optString("type")
        val itemSpecs = specs.optJSONArray("specs")

        var index = 0
        while (index < ruleData.size) {
            val parseLength = if (type == "struct") {
                val result = byte2Struct(itemSpecs, ArrayTool.subArray(ruleData, index, ruleData.size))
                tmpJSONArray.put(result.first)
                result.second
            } else {
                ruleData.size
            }
            // Stops the loop when a struct reports zero bytes, for example when its specs array is
            // empty; otherwise index would never move. With 3-byte struct items over 6 bytes, two
            // objects are added and 6 is returned.
            if (parseLength <= 0) break
            index += parseLength
        }
        return Pair(tmpJSONArray, index)
    }

    override val name: String = "default"
}
