/*
 * Turns a raw mesh callback map into a MeshResult by decoding the leading payload bytes into a
 * status code, message and small result JSON. Callers then check isSuccess or convert it with
 * getMeshBody.
 */
package com.dravavia.mesh.listener

import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil

import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.mesh.Log
import com.dravavia.mesh.bean.MeshBody
import com.dravavia.mesh.bean.MeshError

import org.json.JSONObject

import qk.sdk.mesh.meshsdk.bean.CallbackMsg

/**
 * equals and hashCode compare data by content, and both leave result out.
 */
data class MeshResult(
    val code: Int,
    val data: ByteArray,
    val message: String,
    val element: Int?,
    val mac: String?,
    val result: JSONObject
) {
    init {
        Log.d("收到回调消息", toString())
    }

    companion object {

        /**
         * The returned code and message come from the decoded payload, not the map's code or
         * message entries; the code cast throws if that entry is absent or not an Int.
         */
        fun parse(result: Map<String, Any?>): MeshResult {
            val data = result["data"] as ByteArray?
            Log.d("收到回调消息", HexUtil.bytes2HexStr(data))
            val code = result["code"] as Int
            val elementIndex = result["element_index"] as Int?
            val elementNumbers = result["element_number"] as Int?
            val mac = result["mac"] as String?
            val message = result["message"] as String?
            val data_message = parseMeshData(data)
            val code_message = data_message.optInt("code")
            // A missing payload is stored as an empty array so data stays non-null.
            val data_ = data ?: byteArrayOf()
            val msg_message = data_message.optString("message")
            // A non-zero two-byte prefix produces no result object and an empty message, so an
            // empty JSON is used.
            val result_msg = data_message.optJSONObject("result") ?: JSONObject()
            return MeshResult(code_message, data_, msg_message, elementIndex, mac, result_msg)

        }

        /**
         * Code starts at 200 and changes only for a missing payload or a zero prefix.
         */
        private fun parseMeshData(data: ByteArray?): JSONObject {
            val vendorLogoIndex: ByteArray? = ArrayUtils.subArray(data, 0, 2)
            val resultJson = JSONObject()
            resultJson.put("code", 200)
            val resultJson_2 = JSONObject()
            if (data == null || vendorLogoIndex == null) {
                resultJson.put("message", MeshError.DEFAULT.message)
                resultJson.put("code", 100)
                resultJson_2.put("code", 100)
                resultJson.put("result", resultJson_2)
                return resultJson
            }
            val vendorLogo = DigitalUtils.byteArrayToInt(vendorLogoIndex)
            // A zero prefix marks an error, and byte 4 selects the MeshError, so the payload needs
            // at least five bytes.
            if (vendorLogo == 0) {
                val error = MeshError.getMeshErrorMsg(data[4])
                resultJson.put("message", error.msg)
                resultJson.put("code", error.code)
                // Stored unsigned, so the byte 0xFF becomes 255 rather than -1.
                resultJson_2.put("code", data[4].toInt() and 255)
                resultJson.put("result", resultJson_2)
            }
            return resultJson
        }

        /**
         * Always a failure with code 100, empty data and no element or mac.
         */
        fun parse(callbackMsg: CallbackMsg): MeshResult {
            return MeshResult(100, byteArrayOf(), message = callbackMsg.msg, element = null, mac = null, result = JSONObject())
        }

    }

    val isSuccess: Boolean
        get() = code == 200


    val isFail: Boolean
        get() = !isSuccess

    fun getMeshBody(result: JSONObject? = null): MeshBody<JSONObject> {
        // A null or empty argument falls back to this result's own JSON.
        val datas = if (result == null || result.length() == 0) this.result else result
        return MeshBody(datas, code, message = message, mac = this.mac ?: "")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MeshResult

        if (code != other.code) return false
        if (!data.contentEquals(other.data)) return false
        if (message != other.message) return false
        if (element != other.element) return false
        return mac == other.mac
    }

    override fun hashCode(): Int {
        var result = code
        result = 31 * result + data.contentHashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + (element ?: 0)
        result = 31 * result + (mac?.hashCode() ?: 0)
        return result
    }
}
