/*
 * Traces IoT API traffic to the app log: as the client's Tracker it writes a multi-line dump of
 * each request when it is sent, fails or is answered, and as a token-invalid listener it logs that
 * event. Overloaded private log helpers turn a request, a wrapped request, a response or a gateway
 * response into text, and each returns an empty string for null. The host in each printed URL
 * falls back to the client's default host when the request has none.
 */
package com.dravavia.telnotra.sdk

import android.text.TextUtils
import com.alibaba.cloudapi.sdk.model.ApiResponse
import com.alibaba.fastjson.JSON
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponseImpl
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker
import com.aliyun.iot.aep.sdk.credential.listener.IoTTokenInvalidListener
import com.aliyun.iot.aep.sdk.framework.config.GlobalConfig
import com.dravavia.telnotra.Log
import java.util.concurrent.atomic.AtomicBoolean

class BullIoTRequestListener : Tracker, IoTTokenInvalidListener {
    private val canRefresh = AtomicBoolean(true)

    override fun onSend(request: IoTRequest?) {
        // trimIndent strips the shared leading spaces, so the dump starts at the left margin under
        // the onRealSend heading.
        Log.d("======> onSend", """
                onRealSend:
                ${log(request)}
                """.trimIndent())
    }

    /**
     * Only the request is printed; the exception is not included.
     */
    override fun onFailure(request: IoTRequest?, exception: Exception?) {
        Log.d("<======= onFailure", log(request))
    }

    override fun onResponse(request: IoTRequest?, response: IoTResponse?) {
        // The response argument is not passed to a formatter, so only the request appears here.
        Log.d("<======= onResponse", log(request))
    }

    override fun onIoTTokenInvalid() {
        Log.d("onIoTTokenInvalid", "")
    }

    /**
     * The id comes from the wrapper's payload and the URL parts from its inner request, while
     * params and the payload are serialized to JSON with fastjson.
     */
    private fun log(wrapper: IoTRequestWrapper?): String {
        if (wrapper == null) {
            return ""
        }
        val ioTRequest = wrapper.request
        val apiEnv = GlobalConfig.getInstance().apiEnv
        val defaultHost = IoTAPIClientImpl.getInstance().defaultHost

        return """
            Request:
            id:${wrapper.payload.id}
            apiEnv:$apiEnv
            url:${ioTRequest.scheme}://${if (TextUtils.isEmpty(wrapper.request.host)) defaultHost else wrapper.request.host}${ioTRequest.path}
            apiVersion:${ioTRequest.apiVersion}
            params:${if (ioTRequest.params != null) JSON.toJSONString(ioTRequest.params) else ""}
            payload:${JSON.toJSONString(wrapper.payload)}
            """.trimIndent()
    }


    private fun log(request: IoTRequest?): String {
        if (request == null) {
            return ""
        }
        val apiEnv = GlobalConfig.getInstance().apiEnv
        val defaultHost = IoTAPIClientImpl.getInstance().defaultHost

        // Here the whole request object is serialized as the payload line.
        return """
            Request:
            id:${request.id}
            apiEnv:$apiEnv
            url:${request.scheme}://${if (TextUtils.isEmpty(request.host)) defaultHost else request.host}${request.path}
            apiVersion:${request.apiVersion}
            params:${if (request.params != null) JSON.toJSONString(request.params) else ""}
            payload:${JSON.toJSONString(request)}
            """.trimIndent()
    }

    private fun log(response: IoTResponse?): String {
        if (response == null) {
            return ""
        }
        // Lines end in \r\n, and a null data field prints as empty instead of the text null.
        val message = StringBuilder("Response:").append("\r\n")
            .append("id:").append(response.id).append("\r\n")
            .append("code:").append(response.code).append("\r\n")
            .append("message:").append(response.message).append("\r\n")
            .append("localizedMsg:").append(response.localizedMsg).append("\r\n")
            .append("data:").append(if (response.data != null) {
                response.data.toString()
            } else {
                ""
            }).append("\r\n")

        // Gateway details are appended only when the response is an IoTResponseImpl whose extra
        // data is an ApiResponse; otherwise the text ends after the data line.
        if (response is IoTResponseImpl) {
            val extraResponseData = (response as IoTResponseImpl).extraResponseData
            if (extraResponseData is ApiResponse) {
                message.append(log(extraResponseData as ApiResponse?))
            }
        }

        return message.toString()
    }

    private fun log(response: ApiResponse?): String {
        if (response == null) {
            return ""
        }

        // trimIndent removes only the first and last blank lines, so the empty line in the
        // template leaves this block ending in a newline.
        return """
            GatewayResponse:
            ex:${response.headers}
            headers:${response.code}

            """.trimIndent()
    }

    override fun onRawFailure(ioTRequest: IoTRequestWrapper, e: Exception) {

    }

    override fun onRawResponse(request: IoTRequestWrapper, response: IoTResponse) {

    }

    override fun onRealSend(ioTRequest: IoTRequestWrapper) {

    }
}
