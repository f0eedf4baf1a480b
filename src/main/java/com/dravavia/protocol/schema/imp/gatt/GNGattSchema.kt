/*
 * Converts between JSON attribute maps and the GATT byte format described by a GNGattSchemaBean:
 * encode turns named Properties or Services values into concatenated byte records, and parse turns
 * one received frame back into a JSONObject keyed by identifier. Nested service layouts are walked
 * recursively, with buildServiceBytes on the way out and parseBytesToService and
 * parseBytesToServices on the way in; "array" and "arrayBit" definitions drive the recursion and
 * the bit packing. The companion's loadSchema fetches and caches a single schema instance
 * process-wide, and encode and parse then rely on that instance's bean lookups.
 */
package com.dravavia.protocol.schema.imp.gatt

import android.util.Log

import cn.com.dravavia.ble.http.BleHttpHelper
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.ble.ota.listener.NetCallBack
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.FileIOUtils
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.protocol.schema.imp.GNBaseSchema
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.io.File

import kotlin.coroutines.resume
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one parsed schema bean; every identifier lookup in encode and parse goes through it.
 */
class GNGattSchema(val bean :GNGattSchemaBean):GNBaseSchema() {

    /**
     * Each entry of the inner object produces one record, and the records are concatenated in key
     * order. Identifiers the bean does not know add no bytes.
     */
    override fun encode(param: Map<*, *>): ByteArray {
        val jsonObject = JSONObject(param)
        // Only the first top-level key is used, and it selects the branch. An empty map has no
        // first key, so next() throws here.
        val propsObj = jsonObject.keys().next()
        val content = jsonObject.optJSONObject(propsObj) ?: return ByteArray(0)

        var result = ByteArray(0)
        for (key in content.keys()) {
            val attrValue = content.optString(key)
            // A property record is a 2-byte attrType followed by the value encoded with the
            // property's type and valueLength. For example, attrType 0x0102 with a 1-byte value 5
            // gives 01 02 05, assuming DigitalUtils writes high byte first.
            val data = if (propsObj == "Properties") {
                val properties = bean.getProperties(key)
                if (properties == null) {
                    Log.d("GNGattSchema", "property($key) is null")
                    ByteArray(0)
                } else {
                    val uuidBytes = DigitalUtils.toByteArray(properties.attrType.toInt(), 2)
                    val valueBytes = ArrayTool.getValue(attrValue, properties.type, properties.valueLength)
                    uuidBytes + valueBytes
                }
            }else if (propsObj == "Services") {
                val service = bean.getServices(key)
                if (service == null) {
                    Log.d("GNGattSchema", "services($key) is null")
                    ByteArray(0)
                } else {
                    val serviceUUID = DigitalUtils.toByteArray(service.attrType.toInt(), 2)
                    val contentElement = service.content
                    // A content array means the service is a sequence of sub-definitions. Each one
                    // is encoded against the same value object and appended in definition order.
                    val contentBytes = if(contentElement != null && contentElement.isJsonArray){
                        val jsonArray = try {
                            ObjectTool.getGson().fromJson<JSONArray>(contentElement, object : TypeToken<JSONArray>(){}.type)
                        }catch (e:JsonSyntaxException){
                            GNSmartLog.e("gson error",e)
                            null}?:
                            JSONArray()
                        // The value string must be JSON array text, and only its first object is
                        // used. Text that is not an array makes JSONArray throw out of encode.
                        val temp = JSONArray(attrValue).getJSONObject(0)
                        val servicesBytes = jsonArray.let {
                            var arrayBytes = ByteArray(0)
                            val length = jsonArray.length()
                            for (i in 0 until length) {
                                val serviceDef = jsonArray.optJSONObject(i)
                                arrayBytes = ArrayTool.add(arrayBytes, buildServiceBytes(serviceDef, temp))
                            }
                            arrayBytes
                        }
                        servicesBytes
                    }else if (contentElement != null && contentElement.isJsonObject) {
                        val jsonObject = try {
                            ObjectTool.getGson().fromJson<JSONObject>(contentElement, object : TypeToken<JSONObject>(){}.type)
                        }catch (e:JsonSyntaxException){
                            GNSmartLog.e("gson error",e)
                            null}
                        // A single-object content is treated as one definition and encoded against
                        // the first object of the value array.
                        val jsonObject1 = JSONArray(attrValue).getJSONObject(0)
                        val json = jsonObject ?: JSONObject()
                        buildServiceBytes(json,jsonObject1)
                    }else{
                        // With no content layout, the service value is encoded directly, the same
                        // way a plain property value is.
                        ArrayTool.getValue(attrValue, service.type, service.valueLength.toInt())
                    }

                    ArrayTool.add(serviceUUID, contentBytes)
                }
            }else{
                ByteArray(0)
            }

            // An empty record, from an unknown identifier or an unknown kind, leaves the result
            // unchanged.
            result = ArrayTool.add(result, data)
        }

        return result
    }

    /**
     * Reads a single frame. Byte 3 is the length field, the attribute id selects a receive
     * definition, and the payload after byte 11 is decoded according to that definition's type.
     */
    override fun parse(data: ByteArray): JSONObject {
        BleLog.log("GNGattSchema","parseData ${NumberHelper.toHexString(data)}")

        val result = JSONObject()
        // A length byte of exactly 6 returns an empty object without reading the attribute id.
        if(data[3] == 6.toByte()) return result

        // attribute id sits at bytes 9..10, the payload starts at byte 11
        val attributeId = DigitalUtils.byteArrayToInt(ArrayTool.subArray(data, 9,11))
        // a length byte of 0xFF means the payload runs to the end of the data
        val dataLength = if(data[3] == (-1).toByte()) data.size else (data[3].toInt() and 0xFF) + 4
        // The end index is exclusive. For example, data[3] = 0x0A gives dataLength 14, so the
        // payload is bytes 11 to 13.
        val realCommand = ArrayTool.subArray(data, 11, dataLength)
        // An attribute id with no receive definition yields an empty object.
        val receives = bean.getReceives(attributeId)
        if(receives == null){
            BleLog.e("GNGattSchema","receives($attributeId) is null")
            return result
        }

        var cursor = 0
        // The Properties branch advances by valueLength on each pass, so it decodes successive
        // same-sized slices under one identifier and keeps only the last value. The other branches
        // add data.size, which always exceeds the payload length, so they run exactly once.
        while (cursor < realCommand.size){
            if(receives.type == "Properties"){
                BleLog.log("GNGattSchema","开始解析属性 $receives")
                val properties = bean.getProperties(receives.identifier)
                properties?.let {
                    val subBytes = ArrayTool.subArray(realCommand, cursor, cursor+properties.valueLength)
                    val attrValueRes = ArrayTool.getValue(subBytes,properties.type)
                    cursor += properties.valueLength
                    BleLog.log("GNGattSchema","开始解析属性 ${receives.identifier} --> bytes(${NumberHelper.toHexString(subBytes)}) attrValueRes($attrValueRes)")
                    result.put(receives.identifier,attrValueRes)
                }?: kotlin.run {
                    BleLog.d("GNGattSchema","properties(${receives.identifier}) is null")
                    // Adding data.size ends the loop when the property definition is missing.
                    cursor += data.size
                }
            }else if(receives.type == "Services"){
                val serviceObject = JSONObject()
                val services = bean.getServices(receives.identifier)
                services?.let {
                    // The service object is put into the result before it is filled. JSONObject
                    // keeps the reference, so the entries added below still appear in the result.
                    result.put(receives.identifier,serviceObject)
                    val contentElement = services.content
                    if(contentElement != null && contentElement.isJsonObject){
                        val jsonObject = try {
                            ObjectTool.getGson().fromJson<JSONObject>(contentElement, object : TypeToken<JSONObject>(){}.type)
                        }catch (e:JsonSyntaxException){
                            GNSmartLog.e("gson error",e)
                            null}?:
                            JSONObject()
                        // Both layout cases decode from the start of the payload, not from cursor.
                        // This is consistent with the loop running only once for services.
                        parseBytesToService(serviceObject,jsonObject,realCommand)
                    }else if(contentElement != null && contentElement.isJsonArray){
                        val jsonArray = try {
                            ObjectTool.getGson().fromJson<JSONArray>(contentElement, object : TypeToken<JSONArray>(){}.type)
                        }catch (e:JsonSyntaxException){
                            GNSmartLog.e("gson error",e)
                            null}?:
                            JSONArray()
                        parseBytesToServices(serviceObject,jsonArray,realCommand)
                    }else{
                        // A valueLength that is not numeric falls back to reading one byte.
                        serviceObject.put(receives.identifier,ArrayTool.getValue(ArrayTool.subArray(realCommand, cursor, (services.valueLength.toIntOrNull() ?: 1)+cursor),services.type))
                    }
                }?: kotlin.run {
                    BleLog.d("GNGattSchema","service(${receives.identifier}) is null")
                }
                // Services are decoded in a single pass; this step forces the loop to exit.
                cursor += data.size
            }else{
                cursor += data.size
            }
        }

        return result
    }

    companion object{
        /**
         * Schema name whose load produced the cached instance. It is cleared before each fetch, so
         * a failed load never matches the cache check.
         */
        private var loadedSchemaKey: String = ""
        /**
         * The only cached schema. Loading a different name replaces it, or sets it to null if that
         * load fails.
         */
        private var instance: GNGattSchema? = null

        /**
         * Compares canonical paths, so a name containing ".." or a symlink that resolves outside
         * base returns false. The appended separator keeps a sibling such as "schema2" from
         * matching "schema".
         */
        private fun isInsideDir(base: File, file: File): Boolean {
            val basePath = base.canonicalFile.path + File.separator
            return file.canonicalFile.path.startsWith(basePath)
        }

        /**
         * Encodes one definition `it` against the value object `value`. "array" recurses into the
         * child definitions, "arrayBit" packs child fields into one integer, and any other type
         * encodes value[identifier] directly.
         */
        private fun buildServiceBytes(it: JSONObject, value: JSONObject): ByteArray {
            var resultBytes = ByteArray(0)
            val identifier = it.optString("identifier")
            val valueLength = it.optInt("valueLength")
            val type = it.optString("type")
            BleLog.d("GNGattSchema","parseServicesContent:identifier:${identifier},valueLength${valueLength} type${type} value${value}" )
            // The nested value is the first object of value[identifier]. Missing content or a
            // missing value array returns empty bytes instead of failing.
            if ("array" == type) {
                val content = it.optJSONArray("content") ?: return resultBytes
                val optJSONArray = value.optJSONArray(identifier)
                val optJSONObject = optJSONArray?.optJSONObject(0) ?: return resultBytes
                for (i in 0 until content.length()) {
                    val obj = content.optJSONObject(i)
                    resultBytes = ArrayTool.add(resultBytes, buildServiceBytes(obj,optJSONObject))
                }
            } else if ("arrayBit" == type) {
                val content = it.optJSONArray("content") ?: return resultBytes
                val optJSONArray = value.optJSONArray(identifier)
                val optJSONObject = optJSONArray?.optJSONObject(0) ?: return resultBytes
                var result = 0
                var currentOffset = 0
                for (i in 0 until content.length()) {
                    val obj = content.optJSONObject(i)
                    val innerIdentifier = obj.optString("identifier")
                    val innerLength = obj.optInt("valueLength")
                    val innerType = obj.optString("type")
                    val valueStr: String = optJSONObject.optString(innerIdentifier)
                    val innerValue = valueStr.toInt()
                    // For example, children a (3 bits, value 5) and b (5 bits, value 2) give 5 shl
                    // 0 = 5, then 2 shl 3 = 16, for a total of 21. A value string that is not
                    // numeric makes toInt throw.
                    val xxx = innerValue shl currentOffset
                    currentOffset += innerLength
                    result += xxx
                    BleLog.d("GNGattSchema", "组装arrayBit:$xxx")
                }
                BleLog.d("GNGattSchema", "组装arrayBit:$result")
                // The packed integer is written in valueLength bytes; parseBytesToService reads it
                // back with the matching masks.
                resultBytes = DigitalUtils.toByteArray(result, valueLength)
            } else {
                val optString = value.optString(identifier)
                resultBytes = ArrayTool.getValue(optString, type, valueLength)
            }
            return resultBytes
        }

        /**
         * Decodes one definition from the start of bytes into result[identifier]. Callers pass a
         * slice that already begins at this field. getString and toInt throw if identifier,
         * valueLength or type is missing or not numeric.
         */
        private fun parseBytesToService(result: JSONObject, properties: JSONObject, bytes: ByteArray) {
            GNSmartLog.d("GNGattSchema", "byteToServices: result${result} properties${properties} bytes${HexUtil.bytes2HexStr(bytes)}" )
            val identifier = properties.getString("identifier")
            val valueLength = properties.getString("valueLength").toInt()
            val type = properties.getString("type")
            if ("arrayBit" == type) {
                val resultObj = JSONObject()
                // The first valueLength bytes form one integer. Each child then takes innerLength
                // bits, starting at bit 0.
                val mTemp = DigitalUtils.byteArrayToInt(ArrayTool.subArray(bytes, 0,valueLength))
                val content = properties.optJSONArray("content") ?: JSONArray()

                var offSet = 0
                for (i in 0 until content.length()) {
                    val obj = content.optJSONObject(i)
                    val innerIdentifier = obj.optString("identifier")
                    val innerLength = obj.optInt("valueLength")
                    val innerType = obj.optString("type")
                    // The mask is 2^innerLength − 1. Decoding 21 from the example above gives a =
                    // 7 and 21 = 5, then b = 31 and (21 shr 3) = 2, which restores the encoded
                    // values.
                    resultObj.put(innerIdentifier, ((2.0.pow(innerLength.toDouble()).toInt()-1) and (mTemp shr offSet)))
                    offSet += innerLength
                }
                result.put(identifier,resultObj)
            } else if ("array" == type) {
                val arrayContentObj = JSONObject()
                val content = properties.getJSONArray("content")
                // Nested arrays decode into a fresh object, so child identifiers cannot collide
                // with the parent's keys.
                parseBytesToServices(arrayContentObj,content,bytes)
                result.put(identifier,arrayContentObj)
            } else {
                val bs = ArrayTool.subArray(bytes, 0,valueLength)
                result.put(identifier,ArrayTool.getValue(bs,type))
            }
        }

        /**
         * Lays the definitions end to end. Each definition starts where the previous one's
         * valueLength ended, and all of them write into the same result object.
         */
        private fun parseBytesToServices(result: JSONObject, content: JSONArray, bytes: ByteArray) {
            var cursor = 0
            for (i in 0 until content.length()) {
                val obj = content.getJSONObject(i)
                val valueLength = obj.getString("valueLength").toInt()
                // The slice runs from cursor to the end of bytes. Each child reads only its own
                // valueLength from the front of that slice.
                parseBytesToService(result,obj,ArrayTool.subArray(bytes, cursor,bytes.size))
                cursor += valueLength
            }
        }

        /**
         * Suspends until the schema is resolved. It resumes with the cached instance when the same
         * name was last loaded successfully; otherwise it fetches metadata, reads or downloads the
         * schema file, and resumes with the new instance or null.
         */
        suspend fun loadSchema(schemaName:String): GNGattSchema? {
            return suspendCancellableCoroutine { cont ->

                BleLog.d("GNGattSchema","开始设置schema-->loadingSchema:${schemaName}")
                // The cache is used only when both the name matches and the bean reports it is
                // initialised.
                if(instance?.bean?.isInit() == true && loadedSchemaKey == schemaName){
                    Log.d("GNGattSchema","碰到缓存--> pass ")
                    cont.resume(instance)
                    return@suspendCancellableCoroutine
                }

                loadedSchemaKey = ""

                // The callback runs later. Its file work is moved to the IO dispatcher because it
                // may read from disk or download.
                BleHttpHelper.getSchema(GNBaseSchema.schemaName(schemaName),"",object :NetCallBack{
                    override fun result(t: String?, error: String?) {
                        BleLog.d("GNGattSchema","开始设置schema-->getNetFile:请求后端完成-->$t,${error}")
                        if(error.isNullOrEmpty()){

                            ThreadHelper.launch(Dispatchers.IO){
                                try {
                                val jsonObject = JSONObject(t!!)

                                val network = jsonObject.optString("fileurl")
                                // The md5 field becomes the local file name. When md5 is absent,
                                // the derived schema name is used instead, so a file already on
                                // disk is reused rather than downloaded again.
                                val name = jsonObject.optString("md5", GNBaseSchema.schemaName(schemaName))

                                val fileName = "schema/" + name

                                val schemaDir = File(FileHelper.getConfigDir(), "schema")
                                val schemaFile = File(FileHelper.getConfigDir(), fileName)
                                // A name that resolves outside the schema directory is refused,
                                // and the caller receives null.
                                if(!isInsideDir(schemaDir, schemaFile)){
                                    BleLog.e("GNGattSchema","schema file name($name) is invalid")
                                    cont.resume(null)
                                }else{
                                    val testBeanJson = schemaFile.let {file ->
                                        if(file.exists()) FileIOUtils.readFile2String(file) else FileIOUtils.readFile2String(DownloadManager.downloadSmallFile(network,file.path))
                                    }?:""


                                    // An empty string is passed to the bean when neither reading
                                    // nor downloading returned content; the isInit check below
                                    // then decides whether the result is kept.
                                    instance = GNGattSchema(GNGattSchemaBean(testBeanJson))

                                    // An uninitialised bean is discarded, and the cache key is set
                                    // only after a usable instance exists, so the next call's
                                    // cache check cannot match a failed load.
                                    if(instance?.bean?.isInit() != true) instance = null
                                    if(instance != null) loadedSchemaKey = schemaName

                                    cont.resume(instance)
                                }
                                } catch (e: Exception) {
                                    // Errors anywhere in the load, including invalid JSON or a
                                    // null response body, resume with null instead of leaving the
                                    // caller suspended.
                                    GNSmartLog.e("schema load error", e)
                                    cont.resume(null)
                                }
                            }
                        }else{
                            cont.resume(null)
                        }
                    }
                })
            }
        }
    }
}
