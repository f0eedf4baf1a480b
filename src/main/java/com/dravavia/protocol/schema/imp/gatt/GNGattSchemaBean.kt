/*
 * Holds a GATT schema as a JSON object and turns its sections into typed beans on request. Each
 * getter looks up a key in the "Properties", "Receives" or "Services" section, reads that entry as
 * text and parses it with Gson. It returns null when the section or entry is absent or blank, or
 * when the text fails to parse.
 */
package com.dravavia.protocol.schema.imp.gatt

import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.log.GNSmartLog
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class GNGattSchemaBean {

    private val mSchema: JSONObject

    /**
     * The org.json constructor throws JSONException when the text is not a JSON object.
     */
    constructor(schema: String) {
        mSchema = JSONObject(schema)
    }

    constructor(schema: JSONObject) {
        // 深拷贝
        mSchema = JSONObject(ObjectTool.stringify(schema))
    }

    fun getProperties(identifier: String): Properties? {
        return mSchema.optJSONObject("Properties")?.optString(identifier)?.let {
            if (it.isNotEmpty()) {
                try {
                    ObjectTool.gson.fromJson<Properties>(it, object : TypeToken<Properties>() {}.type)
                } catch (e: JsonSyntaxException) {
                    GNSmartLog.e("gson error", e)
                    null
                }
            } else {
                null
            }
        }
    }

    fun getReceives(attr: Int, element: Int = 0): Receives? {
        // Keys join the attribute and element with a hyphen, so getReceives(3) reads the entry
        // "3-0".
        return mSchema.optJSONObject("Receives")?.optString("${attr}-${element}")?.let {
            if (it.isNotEmpty()) {
                try {
                    ObjectTool.gson.fromJson<Receives>(it, object : TypeToken<Receives>() {}.type)
                } catch (e: JsonSyntaxException) {
                    GNSmartLog.e("gson error", e)
                    null
                }
            } else {
                null
            }
        }
    }

    fun getServices(identifier: String) : Services? {
        return mSchema.optJSONObject("Services")?.optString(identifier)?.let {
            if (it.isNotEmpty()) {
                try {
                    ObjectTool.gson.fromJson<Services>(it, object : TypeToken<Services>() {}.type)
                } catch (e: JsonSyntaxException) {
                    GNSmartLog.e("gson error", e)
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * True once the schema has at least one top-level key, whichever section that key is.
     */
    fun isInit() : Boolean = mSchema.length() > 0

    data class Properties (val attrType: String, val valueLength: Int, val type: String){
        /**
         * Declared in the body, so it is left out of equals, hashCode, copy and toString.
         */
        var identifier: String = ""
    }

    data class Receives (
        val valueLength: Int,
        val type: String,
        val elementId: String,
        val identifier: String,
        val content: JsonElement?
    )

    data class Services (
        val attrType: String,
        val valueLength: String,
        val type: String,
        val content: JsonElement?
    ) {
        /**
         * Gives valueLength as a number, with 0 when the text is not an integer: "12" gives 12 and
         * "abc" gives 0.
         */
        val valueLength_2 : Int
            get() = valueLength.toIntOrNull() ?: 0
    }

    companion object {
        private const val TAG = "GNGattSchemaBean"

        // 最大间隔 10分钟
        private const val MAX_INTERVAL = 10 * 60 * 1000
    }

}
