/*
 * Sends HTTP requests to one gateway host through a single OkHttp client and reports each outcome
 * to an ApiCallback. init sets the key, scheme and host that every later commonRequest reads.
 * commonRequest fills the path params and adds the key header. It then appends the query params,
 * picks a body through requestBody and enqueues the call. The reply is read in full and handed
 * back as an ApiResponse; a bad URL, a transport error or a body read error goes to onFailure
 * instead.
 */
package com.dravavia

import com.dravavia.cloudapi.constant.SdkConstant
import com.dravavia.cloudapi.enums.HttpMethod
import com.dravavia.cloudapi.enums.Scheme
import com.dravavia.cloudapi.model.ApiCallback
import com.dravavia.cloudapi.model.ApiRequest
import com.dravavia.cloudapi.model.ApiResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Sends the gateway requests that GNHttpWrapper builds and hands the replies back as ApiResponse.
 * A path param "id" fills "[id]" in the path; X-Ca-Key carries the app key.
 */
class CloudRequest private constructor() {
    private val client = OkHttpClient()
    private var appKey = ""
    private var appSecret = ""
    private var scheme = Scheme.HTTPS
    private var host = ""

    fun init(appKey: String, appSecret: String, scheme: Scheme, host: String) {
        this.appKey = appKey
        this.appSecret = appSecret
        this.scheme = scheme
        this.host = host
    }

    fun commonRequest(
        path: String,
        method: HttpMethod,
        pathParams: Map<String, String>?,
        headers: Map<String, String>?,
        bodyParams: Map<String, String>?,
        queryParams: Map<String, String>?,
        body: ByteArray?,
        cb: ApiCallback,
    ) {
        var realPath = path
        // Each name replaces every "[name]" in the path, e.g. "/dev/[id]" with id "7" becomes
        // "/dev/7"; a param with no placeholder changes nothing.
        pathParams?.forEach { (name, value) -> realPath = realPath.replace("[$name]", value) }
        // The caller's headers are copied, so adding X-Ca-Key never changes their map; a caller's
        // own X-Ca-Key is overwritten with appKey.
        val allHeaders = LinkedHashMap(headers ?: emptyMap()).apply { put("X-Ca-Key", appKey) }
        // Built before the try so a malformed URL can still report a request to onFailure; its url
        // then has no query string.
        var apiRequest = ApiRequest(method, scheme.value + host + realPath, realPath, allHeaders)
        val request = try {
            val url = (scheme.value + host + realPath).toHttpUrl().newBuilder()
                .apply { queryParams?.forEach { (name, value) -> addQueryParameter(name, value) } }
                .build()
            // From here on url is the final address, query included, as OkHttp encoded it.
            apiRequest = apiRequest.copy(url = url.toString())
            Request.Builder().url(url).headers(allHeaders.toHeaders())
                .method(method.value, requestBody(method, bodyParams, body))
                .build()
        } catch (e: IllegalArgumentException) {
            // toHttpUrl and the Request.Builder checks throw IllegalArgumentException; the
            // callback hears of it and nothing is sent.
            cb.onFailure(apiRequest, e)
            return
        }
        // enqueue runs the call asynchronously, so both callbacks below arrive on OkHttp's
        // threads, not the caller's.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cb.onFailure(apiRequest, e)
            }

            override fun onResponse(call: Call, response: Response) {
                val apiResponse = try {
                    // use closes the response even when reading the body throws; a missing body
                    // becomes an empty array.
                    response.use {
                        ApiResponse(it.code, it.message, it.headers.toMultimap(), it.body?.bytes() ?: ByteArray(0))
                    }
                } catch (e: IOException) {
                    // A body that fails to read is reported as a failure even though a status line
                    // arrived.
                    cb.onFailure(apiRequest, e)
                    return
                }
                cb.onResponse(apiRequest, apiResponse)
            }
        })
    }

    /**
     * POST_FORM sends the body params form-encoded; the other methods send the body bytes as
     * JSON. GET has no body, and POST/PUT send an empty one when there is nothing to send.
     */
    private fun requestBody(method: HttpMethod, bodyParams: Map<String, String>?, body: ByteArray?): RequestBody? {
        // GET never carries a body.
        if (method == HttpMethod.GET) return null
        // The || makes form encoding win for POST_FORM, or for any method given params but no
        // bytes, e.g. PUT_BODY_JSON with params only goes out form-encoded; POST_FORM with null
        // params sends an empty form.
        if (method == HttpMethod.POST_FORM || body == null && bodyParams != null) {
            return FormBody.Builder(SdkConstant.CLOUDAPI_ENCODING)
                .apply { bodyParams?.forEach { (name, value) -> add(name, value) } }
                .build()
        }
        // DELETE with neither bytes nor params sends no body; POST and PUT fall through and send
        // an empty JSON body.
        if (body == null && method == HttpMethod.DELETE) return null
        return (body ?: ByteArray(0)).toRequestBody(JSON)
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * One shared instance, created on first use under a lock.
         */
        val instance: CloudRequest by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CloudRequest()
        }
    }
}
