/*
 * Builds status replies for React Native, each with a code, message, type and a result that holds
 * JSON data and a device address. Callers get a Build from create, chain its setters, then either
 * resolve a Promise or send a named bridge event. Both paths call build() and then toReact().
 * toReact serializes the message to JSON, puts the original data object into the result field,
 * converts the tree to a WritableMap and logs it.
 */
package cn.com.dravavia.ble

import cn.com.dravavia.utils.BridgerHelper
import cn.com.dravavia.utils.JsonConvert
import cn.com.dravavia.utils.toJson
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.GsonUtils
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject

data class PromiseMessage(
    var code: Int,
    val message: String,
    val type: String,
    val result: Result) {

    data class Result(val data: JSONObject, val mac: String)

    /**
     * This changes the stored code: 0 becomes 200 and stays 200 on later calls, while any other
     * code passes through unchanged.
     */
    fun toReact(): WritableMap {
        if (code == 0) {
            code = 200
        }
        val json = this.toJson()
        /**
         * If the serialized form has no result object, this step does nothing.
         */
        json.optJSONObject("result")?.put("data", result.data)
        val map = JsonConvert.jsonToReact(json)
        GNSmartLog.d("回调RN:$map")
        return map
    }

    fun toReact(promise: Promise) {
        promise.resolve(toReact())
    }


    companion object {
        @JvmStatic
        fun create(): Build = Build()

        @JvmStatic
        fun create(code: Int, data: Any, mac: String?): Build = Build().create(code, data, mac ?: "")
    }

    class Build {
        /**
         * With no setters called, a builder yields code 200, empty strings and an empty
         * JSONObject.
         */
        var code: Int = 200
        var message = ""
        var type: String = ""
        var data: JSONObject = JSONObject()
        var mac: String = ""

        fun code(code: Int): Build {
            this.code = code
            return this
        }

        fun message(message: String): Build {
            this.message = message
            return this
        }

        fun type(type: String): Build {
            this.type = type
            return this
        }

        fun mac(mac: String): Build {
            this.mac = mac
            return this
        }

        // 可以传一下几种类型
        // 1. json: {"a":"b","c":["d"]}
        // 2. entity: 会转成json数据
        // 3. null
        fun data(data: Any?): Build {
            // Null keeps the current data. An empty string gives an empty object, and any other
            // string is parsed as JSON. Other values go through Gson. Any parse failure, such as a
            // JSON array string like "[1]", also leaves an empty object.
            if (data == null) {
                return this
            }

            val json = try {
                if (data is String) {
                    if (data.isEmpty()) JSONObject() else JSONObject(data)
                } else {
                    JSONObject(GsonUtils.toJson(data))
                }
            } catch (e: Exception) {
                JSONObject()
            }


            this.data = json
            return this
        }

        fun build(): PromiseMessage = PromiseMessage(code, message, type, Result(data, mac))

        /**
         * Emits the built map as a bridge event named eventName instead of resolving a promise.
         */
        fun sendEvent(eventName: String) {
            BridgerHelper.sendEvent(eventName, this.toReact())
        }

        /**
         * Replaces any code and data set earlier, but keeps message, type and mac.
         */
        fun build(code: Int, data: Any?): PromiseMessage = code(code).data(data).build()

        fun create(code: Int, data: Any?, mac: String) = code(code).data(data).mac(mac)

        fun toReact(): WritableMap = build().toReact()
        fun toReact(promise: Promise) {
            build().toReact(promise)
        }

        fun toReact(code: Int, data: Any?, promise: Promise) {
            build(code, data).toReact(promise)
        }


    }
}
