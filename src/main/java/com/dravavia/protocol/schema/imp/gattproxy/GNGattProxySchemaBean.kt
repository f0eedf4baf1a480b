/*
 * Holds a device schema parsed from JSON by Gson, made of properties, services and events that may
 * each carry transcoding data. isInit fills two lookup maps on its first successful call: one
 * keyed by attribute type, or by event ID for events, and one keyed by identifier. Both getSchema
 * overloads read those maps, and within this class the maps are filled only by isInit, so it must
 * run before lookups. A custom Gson instance builds Param objects by hand and reads Int fields
 * from strings, with "variable" becoming -1.
 */
package com.dravavia.protocol.schema.imp.gattproxy

import cn.com.dravavia.utils.log.GNSmartLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import org.json.JSONObject
import org.json.JSONTokener

data class GNGattProxySchemaBean(
    val schema: String = "",
    val profile: JSONObject = JSONObject(),
    val properties:List<Properties> = ArrayList(),
    val services:List<Services> = ArrayList(),
    val events:List<Event> = ArrayList(),
    private val identifierMap:MutableMap<String,Any> = LinkedHashMap(),
    private val attrTypeMap:MutableMap<Int,Any> = LinkedHashMap(),
) {
    /**
     *服务|模型
     */
    data class Transcoding(
        val elementId:Int,//服务ID
        val attrType:Int,//属性ID
        val valueLength:Int = 0,//可变长度为-1
        val valueType:String = "uint8",//数据类型
        val eventId:Int = 0, //事件ID
    )

    data class DataType(
        val type:String,
        private val specs:String?
    ){
        /**
         * Makes a new tokenizer on each call, so every caller reads specs from its start; null
         * specs gives null.
         */
        fun getSpecs():JSONTokener?{
            return  specs?.let { JSONTokener(it) }
        }
    }

    data class Param(
        val identifier:String,
        val name:String,
        private val valueLength:String?,
        val dataType:DataType,
    ){
        val type = dataType.type
        /**
         * "variable" gives -1, a numeric string gives its value, and null or non-numeric text
         * gives 0, e.g. "4" gives 4 and "abc" gives 0.
         */
        val length:Int = if (valueLength == "variable") -1 else valueLength?.toIntOrNull() ?:0
    }

    data class Properties(
        val identifier:String,//服务/模型标识符
        val name:String,//服务/模型名字
        val accessMode:String,//属性方法
        val required:Boolean,//是否为必选项
        val transcoding: Transcoding?,//转码
    )

    data class Services(
        val identifier:String,//服务/模型标识符
        val name:String,//服务/模型名字
        val required:Boolean,//是否为必选项
        val transcoding: Transcoding?,//转码
        val  inputData:List<Param>,
        val outputData:List<Param>//模型属性
    )

    data class Event(
        val identifier:String,//服务/模型标识符
        val name:String,//服务/模型名字
        val accessMode:String,//属性方法
        val required:Boolean,//是否为必选项
        val transcoding: Transcoding?,//转码
        val outputData:List<Param>
    )

    fun getSchema(identifier: String):Any?{
        return identifierMap[identifier]
    }

    fun getSchema(attrType:Int):Any?{
        return attrTypeMap[attrType]
    }

    fun isInit():Boolean{
        // Builds only while attrTypeMap is empty; if no entry has transcoding, the maps stay
        // empty, every call rebuilds them, and the result is false.
        if (attrTypeMap.isEmpty()) {
            GNSmartLog.d("GNGattProxySchemaBean", "开始初始化" + properties.size)
            properties.forEach {
                it.transcoding?.let { transcoding ->
                    attrTypeMap[transcoding.attrType] = it
                    identifierMap[it.identifier] = it
                }
            }
            // Services share attrTypeMap and identifierMap with properties, so a service with the
            // same attrType or identifier replaces the property entry.
            services.forEach {
                it.transcoding?.let { transcoding ->
                    attrTypeMap[transcoding.attrType] = it
                    identifierMap[it.identifier] = it
                }
            }
            // Events are keyed by eventId in the same map as attribute types and are not added to
            // identifierMap, so an eventId equal to an attrType overwrites that entry.
            events.forEach {
                it.transcoding?.let { transcoding ->
                    attrTypeMap[transcoding.eventId] = it
                }
            }
        }
        GNSmartLog.d("GNGattProxySchemaBean","初始化完成"+attrTypeMap.size)
        return attrTypeMap.isNotEmpty()
    }

    companion object {
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Param::class.java, object : JsonDeserializer<Param> {
                override fun deserialize(
                    json: JsonElement?,
                    typeOfT: Type?,
                    context: JsonDeserializationContext?
                ): Param? {
                    if (json == null) {
                        return null
                    }
                    if (!json.isJsonObject) {
                        return null
                    }
                    return try {
                        val jo = json.asJsonObject
                        val dataType = jo["dataType"].let {
                            val dataTypeName = it.asJsonObject["type"].asString
                            val specs = it.asJsonObject["specs"].toString()
                            DataType(dataTypeName, specs)
                        }
                        val identifier = jo["identifier"].asString
                        val name = jo["name"].asString
                        // A missing valueLength falls back to "0", giving Param.length 0.
                        val valueLength = jo["valueLength"]?.asString ?: "0"
                        Param(identifier, name, valueLength, dataType)
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        null
                    }
                }
            })
            .registerTypeAdapter(Int::class.java, object : JsonDeserializer<Int> {
                override fun deserialize(
                    json: JsonElement?,
                    typeOfT: Type?,
                    context: JsonDeserializationContext?
                ): Int {
                    if (json == null) return 0
                    // Applies to Int fields such as Transcoding.valueLength: "variable" gives -1
                    // and non-numeric text gives 0.
                    return if (json.asString == "variable") -1 else (json.asString).toIntOrNull() ?: 0
                }
            })
            .create()

        fun toSchema(str:String):GNGattProxySchemaBean{
            return gson.fromJson(str, GNGattProxySchemaBean::class.java)

        }

        /**
         * 可变长度
         */
        fun Int.isVariable():Boolean{
            // -1 is the variable-length marker produced by Param.length and by the Int adapter.
            return this == -1
        }
    }
}
