/*
 * Asks the app config endpoint for a schema file's descriptor, sending the file and folder names
 * with a JSON content-type header. The reply is reduced to its "result" object for the callback.
 * Success gives that object's JSON text and a null message. A missing or unparsable "result" gives
 * null data and an error message. A transport failure gives an empty data string and the failure
 * message.
 */
package cn.com.dravavia.ble.http

import cn.com.dravavia.ble.ota.listener.NetCallBack
import cn.com.dravavia.gnblelib.basic.LanSDKConstant
import cn.com.dravavia.gnblelib.http.HttpProxy
import cn.com.dravavia.gnblelib.http.ICallBack
import com.alibaba.fastjson.JSONObject
import org.json.JSONException

object BleHttpHelper {

    fun getSchema(fileName: String, folder: String, callback: NetCallBack) {
        // The fastjson JSONObject serves as a mutable map of query parameters.
        val map: MutableMap<String, Any> = JSONObject()
        map.put("filename", fileName)
        map.put("foldername", folder)
        HttpProxy.getInstance().get(LanSDKConstant.BASE_URL + LanSDKConstant.APP_CONFIG_URL, map, getHead(),
            object : ICallBack {
                override fun onSuccess(response: String) {
                    try {
                        // The whole reply must be a JSON object; only its "result" object is
                        // passed on.
                        val result = org.json.JSONObject(response).optJSONObject("result")
                        if (result == null) {
                            callback.result(null, "返回数据不对")
                            return
                        }
                        callback.result(result.toString(), null)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        callback.result(null, "返回数据不对")
                    }
                }

                override fun onFailure(msg: String) {
                    callback.result("", msg)
                }
            })
    }

    private fun getHead(): HashMap<String, Any> {
        val headMap: HashMap<String, Any> = HashMap()
        headMap["Content-Type"] = "application/json"
        return headMap
    }
}
