/*
 * Base class for protocol objects. Each subclass supplies its ProtocolType. resetSchema must run
 * before use: it loads the schema for that type into mSchema. The sendEvent overloads post JSON on
 * a LiveEventBus channel named after the type.
 */
package com.dravavia.protocol

import cn.com.dravavia.utils.ObjectTool
import com.dravavia.protocol.schema.GNSchemaHelper
import com.dravavia.protocol.schema.imp.gatt.GNGattSchema
import com.dravavia.protocol.schema.imp.gattproxy.GNGattProxySchema
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject

/**
 * 封装各种协议 如 gatt mesh 以及后续会出的新协议、
 * 协议使用之前必须获取协议 并配置schema
 * [resetSchema]
 */
abstract class GNProtocol {
    abstract val type: ProtocolType
    val TAG = javaClass.simpleName

    var mSchema: GNSchemaHelper.GNSchema? = null

    /**
     * 协议初始化，获取协议schema
     * @param subType 依赖前一层协议
     */
    suspend fun resetSchema(subType: String?): Boolean {
        // Types marked NONE (GATT_CONFIG and GATT_FILE) succeed at once and leave mSchema
        // untouched.
        if (type.schemaType == GNSchemaHelper.Type.NONE) {
            return true
        }
        val schema: GNSchemaHelper.GNSchema? = when (type.schemaType) {
            GNSchemaHelper.Type.GATT -> {
                // A null subType becomes an empty string for both loaders.
                GNGattSchema.loadSchema(subType.orEmpty())
            }
            GNSchemaHelper.Type.MESH -> {

                // MESH has no loader, so resetSchema returns false for it.
                null
            }
            GNSchemaHelper.Type.GATT_PROXY -> {
                GNGattProxySchema[subType.orEmpty()]
            }
            else -> {
                null
            }
        }

        // On failure mSchema keeps whatever schema it held before.
        if (schema == null) {
            Log.d(TAG, "resetSchema false")
            return false
        }
        mSchema = schema
        return true
    }

    fun sendEvent(data: JSONObject) {
        LiveEventBus.get(type.name, JSONObject::class.java).post(data)
    }

    fun sendEvent(data: ProtocolBean) {
        val key = type.name
        // The bean is stringified and parsed again, so listeners receive a JSONObject from both
        // overloads.
        val json = JSONObject(ObjectTool.stringify(data))
        LiveEventBus.get(key, JSONObject::class.java).post(json)
    }

    /**
     * This type parameter shadows the property and fills the bean's type field. The channel is
     * still this protocol's type.name.
     */
    fun sendEvent(
        type: String,
        mac: String,
        result: JSONObject = JSONObject(),
        message: String = "",
        code: Int = 200
    ) {
        sendEvent(ProtocolBean(type, mac, result, message, code))
    }
}
