/*
 * Converts between JSON values and device byte frames, using a schema definition downloaded from a
 * backend and kept on disk. The companion's suspending `get` either returns the cached instance or
 * fetches metadata, reads or downloads the schema file and builds a new instance. `encode` turns a
 * one-entry map into a two-byte attribute type followed by value bytes. `parse` does the reverse:
 * it reads the attribute type from a frame and decodes the payload against the matching
 * Properties, Services or Event definition. The cache state `instance` and `loadingSchema` is
 * shared by every caller of `get`.
 */
package com.dravavia.protocol.schema.imp.gattproxy

import android.util.Log

import cn.com.dravavia.ble.http.BleHttpHelper
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.ble.ota.listener.NetCallBack
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ThreadHelper

import com.blankj.utilcode.util.FileIOUtils
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.protocol.schema.imp.GNBaseSchema

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one GNGattProxySchemaBean. Encoding looks definitions up by identifier, and parsing looks
 * them up by numeric attribute type.
 */
class GNGattProxySchema(val schemaBean: GNGattProxySchemaBean) : GNBaseSchema() {

    companion object {


        /**
         * Encodes one spec field. It reads identifier, valueLength and dataType.type (defaulting
         * to "uint8") from the spec, takes the matching entry from params as a string and converts
         * it with ArrayTool.getValue. A null or empty spec yields an empty array, so it adds
         * nothing to the output.
         */
        private fun encodeStruct(body: JSONObject?, params: JSONObject): ByteArray {
            if (body == null || body.length() == 0) return byteArrayOf()
            var value = byteArrayOf()
            val key = body.optString("identifier")
            val length = body.optInt("valueLength")
            val dataType = body.optJSONObject("dataType")
            val type = dataType?.optString("type") ?: "uint8"
            val obj = params.optString(key)
            value = ArrayTool.add(value, ArrayTool.getValue(obj, type, length))
            return value
        }

        /**
         * Walks params in declared order and gives each one the slice that starts where the
         * previous one ended. For example, lengths 1 and 2 over 5 bytes give the first bytes [0,1)
         * and the second bytes [1,3). The trailing 2 bytes are not read.
         */
        private fun decodeParams(params: List<GNGattProxySchemaBean.Param>, bytes: ByteArray): JSONObject {
            val result = JSONObject()
            var byteIndex = 0
            for (param in params) {
                val key = param.identifier
                val size = param.length
                // A zero-length param stops decoding, so it and every later param are absent from
                // the result.
                if (size == 0) break

                // A variable-size param takes everything from the current offset to the end of the
                // buffer.
                val valueBytes = if (with(GNGattProxySchemaBean) { size.isVariable() }) {
                    val start = byteIndex
                    byteIndex += Int.MAX_VALUE
                    ArrayTool.subArray(bytes, start, bytes.size)
                } else {
                    ArrayTool.subArray(bytes, byteIndex, byteIndex + size)
                }
                byteIndex += size
                // The decoded value depends on dataType.type: array and struct read nested specs,
                // text becomes a string, and anything else is a scalar read by ArrayTool.getValue.
                val value: Any? = when (param.dataType.type) {
                    "array" -> {
                        // For arrays the spec text parses to an object whose "item" describes each
                        // element, and elements repeat until valueBytes is used up.
                        val obj = param.dataType.getSpecs()?.nextValue() as JSONObject?
                        val item = obj?.optJSONObject("item")
                        val array = JSONArray()
                        if (item != null) {
                            val itemType = item.optString("type")
                            val specs = item.optJSONArray("specs")
                            if (specs != null) {
                                var index = 0
                                // The label lets a zero-length struct field leave the whole while
                                // loop, not just the field loop. Example: item fields of length 2
                                // and 1 over 6 bytes give two objects, read from [0,2),[2,3) and
                                // then [3,5),[5,6).
                                loop@ while (index < valueBytes.size) {
                                    if (itemType == "struct") {
                                        val obj = JSONObject()
                                        for (i in 0 until specs.length()) {
                                            val body = specs.optJSONObject(i)
                                            val itemKey = body.optString("identifier")
                                            val itemDataType = body.optJSONObject("dataType")
                                            val itemValueType = itemDataType?.optString("type") ?: "uint8"
                                            val length = body.optInt("valueLength")
                                            // a zero-length field ends decoding of the whole array
                                            if (length == 0) break@loop
                                            // This local offset is counted within valueBytes and
                                            // hides the outer byteIndex.
                                            val byteIndex = index + length
                                            val data = ArrayTool.subArray(valueBytes, index, byteIndex)
                                            BleLog.d(
                                                "GNGattProxySchema",
                                                "byteIndex($byteIndex);bytes(${valueBytes.size});index($i)"
                                            )
                                            obj.put(itemKey, ArrayTool.getValue(data, itemValueType))
                                            index = byteIndex
                                        }
                                        array.put(obj)
                                    } else {
                                        val dataType = item.optJSONObject("dataType")
                                        val itemValueType = dataType?.optString("type") ?: "uint8"
                                        val length = item.optInt("valueLength")
                                        // For scalar elements each element has the same length;
                                        // for instance, length 2 over 6 bytes yields three values.
                                        // A zero length ends the array.
                                        if (length == 0) break
                                        val byteIndex = index + length
                                        val data = ArrayTool.subArray(valueBytes, index, byteIndex)
                                        array.put(ArrayTool.getValue(data, itemValueType))
                                        index = byteIndex
                                    }
                                }
                            }
                        }
                        array
                    }
                    "struct" -> {
                        // For structs the spec text parses to an array of fields, which are
                        // decoded once, back to back from the start of valueBytes.
                        val specs = (param.dataType.getSpecs()?.nextValue() as JSONArray?)
                        val obj = JSONObject()
                        if (specs != null) {
                            var index = 0
                            for (i in 0 until specs.length()) {
                                val body = specs.optJSONObject(i)
                                val itemKey = body.optString("identifier")
                                val dataType = body.optJSONObject("dataType")
                                val valueType = dataType?.optString("type") ?: "uint8"
                                val length = body.optInt("valueLength")
                                if (length == 0) break
                                val byteIndex = index + length
                                val data = ArrayTool.subArray(valueBytes, index, byteIndex)
                                obj.put(itemKey, ArrayTool.getValue(data, valueType))
                                index = byteIndex
                            }
                        }
                        obj
                    }
                    "text" -> {
                        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                        String(valueBytes)
                    }
                    else -> {
                        ArrayTool.getValue(valueBytes, param.dataType.type)
                    }
                }
                result.put(key, value)
            }
            return result
        }

        /**
         * Resolves both paths canonically, so ".." and links are followed, and requires the file
         * to lie strictly below dir. Appending the separator stops a sibling such as "schema2"
         * from matching "schema".
         */
        private fun isInsideDir(dir: File, file: File): Boolean {
            val dirPath = dir.canonicalFile.path
            val filePath = file.canonicalFile.path
            return filePath.startsWith(dirPath + File.separator)
        }

        /**
         * Holds the last loaded schema, and loadingSchema holds the key of the most recent request
         * that missed the cache.
         */
        var instance: GNGattProxySchema? = null
        var loadingSchema: String = ""

        /**
         * Reuses the cached instance only when it exists, its bean reports isInit and the key
         * equals loadingSchema. Otherwise it clears the cache, requests metadata and resumes later
         * from the callback. It resumes with null on a request error, a path outside the schema
         * directory or any exception.
         */
        suspend operator fun get(schemaKey: String): GNGattProxySchema? = suspendCancellableCoroutine { cont ->
            BleLog.d("GNGattProxySchema", "开始设置schema-->loadingSchema:$schemaKey")
            if (instance == null || instance?.schemaBean?.isInit() == false || schemaKey != loadingSchema) {
                // The key is recorded before the request, so a newer call with a different key
                // takes over and an older response will not overwrite the cache.
                loadingSchema = schemaKey
                instance = null
                BleHttpHelper.getSchema(GNBaseSchema.schemaName(schemaKey), "", object : NetCallBack {
                    override fun result(message: String, error: String?) {
                        BleLog.d("GNGattProxySchema", "开始设置schema-->getNetFile:请求后端完成-->$message,$error")
                        if (error.isNullOrEmpty()) {
                            // Reading and downloading the file run on the IO dispatcher, not on
                            // the callback's thread.
                            ThreadHelper.launch(Dispatchers.IO) {
                                try {
                                val obj = JSONObject(message)
                                val url = obj.optString("fileurl")
                                // The md5 serves as the local file name and falls back to the
                                // schema name. A known md5 reuses the stored file without
                                // downloading, while a new md5 leads to a new file.
                                val key = obj.optString("md5", GNBaseSchema.schemaName(schemaKey))
                                val localPath = FileHelper.getConfigDir()
                                val schemaDir = File(localPath, "schema")
                                val file = File(schemaDir, key)
                                if (!isInsideDir(schemaDir, file)) {
                                    cont.resume(null)
                                } else {
                                    // An existing file is read directly; otherwise it is
                                    // downloaded to file.path and the returned file is read.
                                    var string: String? = if (file.exists()) {
                                        FileIOUtils.readFile2String(file)
                                    } else {
                                        FileIOUtils.readFile2String(DownloadManager.downloadSmallFile(url, file.path))
                                    }
                                    // A null read becomes an empty string, and any schema whose
                                    // bean is not initialised is returned as null.
                                    val gattSchema = GNGattProxySchemaBean.toSchema(string ?: "")
                                    val schema = GNGattProxySchema(gattSchema)
                                    val result = if (schema.schemaBean.isInit()) schema else null
                                    // The cache is only updated if no newer key was requested
                                    // meanwhile, but the caller still receives its own result.
                                    if (schemaKey == loadingSchema) instance = result
                                    cont.resume(result)
                                }
                                } catch (e: Exception) {
                                    cont.resume(null)
                                }
                            }
                        } else {
                            cont.resume(null)
                        }
                    }
                })
            } else {
                Log.d("GNGattProxySchema", "碰到缓存--> pass ")
                cont.resume(instance)
            }
        }
    }

    /**
     * Only the first key of the map is encoded, and any further entries are ignored. The output is
     * the two bytes DigitalUtils.toByteArray makes from attrType, followed by the encoded value.
     */
    override fun encode(param: Map<*, *>): ByteArray {
        val params = JSONObject(param)
        val key = params.keys().next() ?: return byteArrayOf()
        val obj = params.optString(key) ?: return byteArrayOf()
        return when (val schema = schemaBean.getSchema(key)) {
            is GNGattProxySchemaBean.Properties -> {
                val transcoding = schema.transcoding
                BleLog.d(
                    "GNGattProxySchema",
                    "parseProperties: transcoding :${transcoding} value :${obj} "
                )
                // A property without transcoding encodes to an empty array, with no type prefix.
                transcoding ?: return byteArrayOf()
                val type = DigitalUtils.toByteArray(transcoding.attrType, 2)
                val value = ArrayTool.getValue(obj, transcoding.valueType, transcoding.valueLength)
                type + value
            }
            is GNGattProxySchemaBean.Services -> {
                val transcoding = schema.transcoding ?: return byteArrayOf()
                val type = DigitalUtils.toByteArray(transcoding.attrType, 2)
                var value = byteArrayOf()
                // A service's value is itself JSON text holding the inputs by identifier, and each
                // inputData entry is appended in declared order.
                val params = JSONObject(obj)
                for (param in schema.inputData) {
                    var bytes = byteArrayOf()
                    val length = param.length
                    when (param.type) {
                        "struct" -> {
                            // Each field in the struct's spec array is encoded from the same body
                            // object, one after another.
                            val body: JSONObject = params.optJSONObject(param.identifier)
                            val specs = param.dataType.getSpecs()?.nextValue()
                            if (specs is JSONArray) {
                                for (i in 0 until specs.length()) {
                                    val struct = specs.optJSONObject(i)
                                    bytes = ArrayTool.add(bytes, encodeStruct(struct,body))
                                }
                            }
                        }
                        "text" -> {
                            // Kotlin's toByteArray uses UTF-8 here, and no length prefix is
                            // written.
                            bytes = params.optString(param.identifier).toByteArray()
                        }
                        "array" -> {
                            val body: JSONArray = params.optJSONArray(param.identifier)
                            val specs = param.dataType.getSpecs()
                            // read the spec, then step the tokener back by one character
                            val specsArray = specs?.nextValue()
                            specs?.back()
                            if (specsArray is JSONObject) {
                                val item = specsArray.optJSONObject("item") ?: JSONObject()
                                // For struct items the output is element by element: 2 elements
                                // with 2 fields each give four encodeStruct results in the order
                                // e0f0, e0f1, e1f0, e1f1.
                                bytes = if (item.optString("type") == "struct") {
                                    val specs = item.optJSONArray("specs")
                                    if (specs != null && specs.length() != 0) {
                                        for (i in 0 until body.length()) {
                                            val data = body.optJSONObject(i)
                                            for (j in 0 until specs.length()) {
                                                val body = specs.optJSONObject(j)
                                                bytes = ArrayTool.add(bytes, encodeStruct(body, data))
                                            }
                                        }
                                        bytes
                                    } else {
                                        byteArrayOf()
                                    }
                                } else {
                                    // For scalar items "specs" is read as a single field object,
                                    // which is encoded once per element.
                                    val specs = item.optJSONObject("specs")
                                    if (specs != null && specs.length() != 0) {
                                        for (i in 0 until body.length()) {

                                            bytes = ArrayTool.add(bytes, encodeStruct(specs, body.optJSONObject(i)))
                                        }
                                        bytes
                                    } else {
                                        byteArrayOf()
                                    }
                                }
                            } else if (specsArray is JSONArray) {

                            }
                            bytes = ArrayTool.add(byteArrayOf(), bytes)
                        }
                        else -> {
                            // Scalars are converted from their string form using param.type and
                            // the declared length.
                            val string = params.optString(param.identifier)
                            bytes = ArrayTool.getValue(string, param.type, length)
                        }
                    }
                    value = ArrayTool.add(value, bytes)
                }
                type + value
            }
            else -> {
                byteArrayOf()
            }
        }

    }

    /**
     * Reads a frame whose attribute type sits at bytes 6 and 7 and whose payload starts at byte 8.
     * The result holds at most one key, the matched definition's identifier.
     */
    override fun parse(data: ByteArray): JSONObject {
        BleLog.log("GNGattProxySchema", "parseData ${NumberHelper.toHexString(data)}")
        // bytes 6..7 hold the attribute type; byte 5 is the length counted from byte 6, 0xff means up to the end
        val type = DigitalUtils.byteArrayToInt(ArrayTool.subArray(data, 6, 8))
        // Example: data[5] = 0x05 gives payloadIndex 11, so the value is bytes 8 to 10, which is 3
        // bytes. With 0xff the value runs from byte 8 to the end.
        val payloadIndex = if (data[5] == 0xff.toByte()) {
            data.size
        } else {
            // The mask reads the length byte as unsigned, so 0x80 counts as 128 and not as -128.
            6 + (data[5].toInt() and 0xff)
        }
        val value = ArrayTool.subArray(data, 8, payloadIndex)
        // An attribute type that matches no Properties, Services or Event definition yields an
        // empty object.
        return when (val schema = schemaBean.getSchema(type)) {
            is GNGattProxySchemaBean.Properties -> {
                BleLog.d("GNGattProxySchema", "byteToProperties:$schema")
                val json = JSONObject()
                // A property without transcoding produces an empty object.
                schema.transcoding?.let {
                    json.put(schema.identifier, ArrayTool.getValue(value, it.valueType))
                }
                json
            }
            is GNGattProxySchemaBean.Services -> {
                BleLog.d("GNGattProxySchema", "byteToServices:$schema")
                val json = JSONObject()
                schema.transcoding?.let {
                    // Service outputs are decoded by decodeParams and nested as an object under
                    // the service identifier.
                    json.put(schema.identifier, decodeParams(schema.outputData, value))
                }
                json
            }
            is GNGattProxySchemaBean.Event -> {
                BleLog.d("GNGattProxySchema", "byteToEvent:$schema")
                val json = JSONObject()
                schema.transcoding?.let {
                    // Events decode their outputData just as services do, and they also return an
                    // empty object when transcoding is absent.
                    json.put(schema.identifier, decodeParams(schema.outputData, value))
                }
                json
            }
            else -> JSONObject()
        }

    }

}
