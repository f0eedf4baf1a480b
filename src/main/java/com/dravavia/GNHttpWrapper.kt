/*
 * Wraps a cloud API client in one app-wide HTTP entry point that adds standard headers, turns maps
 * or JSON text into request parts, and reports results through an HttpEventListener. init must run
 * first: it fills the shared IxmeNixUtils settings that genHeader reads for every request and sets
 * up CloudRequest. The verb methods and commonRequest overloads build headers, body and query,
 * then pass them to CloudRequest.instance.commonRequest. Each callback goes to onResponse or
 * onFailed. On a valid response, dealWithToken stores or clears tokens in IxmeNixUtils for the
 * login, password and logout paths and posts a GnBus event.
 */
package com.dravavia

import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.eventbus.GnBus

import com.alibaba.fastjson.JSONObject
import com.blankj.utilcode.util.AppUtils
import com.dravavia.bean.BaseResponse
import com.dravavia.bean.CallbackHandle
import com.dravavia.bean.LoginBean
import com.dravavia.cloudapi.constant.SdkConstant
import com.dravavia.cloudapi.enums.HttpMethod
import com.dravavia.cloudapi.enums.Scheme
import com.dravavia.cloudapi.model.ApiCallback
import com.dravavia.cloudapi.model.ApiRequest
import com.dravavia.cloudapi.model.ApiResponse
import com.dravavia.cloudapi.model.HttpClientBuilderParams
import com.dravavia.listener.HttpEventListener
import com.dravavia.utils.GNLog
import com.dravavia.utils.IxmeNixUtils
import com.google.gson.reflect.TypeToken

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * 公共的HttpUtil
 *
 */

class GNHttpWrapper private constructor() {

    /**
     * Call this before any request, because genHeader reads the IxmeNixUtils fields set here
     * (debug/pre stage, app source) and CloudRequest needs its keys and host. Both isDebug and
     * isPre can be true; genHeader then sends the PRE stage.
     */
    fun init(
        appKey: String,
        appSecret: String,
        scheme: Scheme,
        host: String,
        isDebug: Boolean = true,
        isPre: Boolean = false,
        appSource: String?,
        enableLog: Boolean = true
    ) {
        IxmeNixUtils.isDebugEnv = isDebug
        IxmeNixUtils.isPreEnv = isPre
        IxmeNixUtils.hasInitialized = true
        IxmeNixUtils.appSource = appSource
        IxmeNixUtils.enableLog = enableLog
        // Posting anything on the "gn_utils_clear_cache" bus key makes the stored token be
        // cleared; the observer is not tied to a lifecycle.
        GnBus.with<String>("gn_utils_clear_cache")
            .observeForever { IxmeNixUtils.clearToken() }
        CloudRequest.instance.init(appKey, appSecret, scheme, host)
    }

    /**
     * These values go only into the forgetPassword form body, as clientId and clientSecret.
     */
    fun setClientIDAndSecret(clientId: String, secret: String) {
        IxmeNixUtils.clientSecret = secret
        IxmeNixUtils.clientID = clientId
    }

    fun GET(
        path: String,
        headers: MutableMap<String, String>?,
        params: MutableMap<String, String>?,
        listener: HttpEventListener?,
    ) {
        // genHeader supplies the default headers, and caller headers are added on top, so a caller
        // key such as "authorization" replaces the default. The map overload of commonRequest
        // builds the defaults again and lays this map over them, so caller values still win.
        val reqHeaders = genHeader().apply { headers?.let { if (it.isNotEmpty()) putAll(it) } }
        commonRequest(path, HttpMethod.GET, reqHeaders, null, params, null, listener)
    }

    fun POST_FORM(
        path: String,
        headers: MutableMap<String, String>?,
        bodyParams: MutableMap<String, String>?,
        listener: HttpEventListener?,
    ) {
        val reqHeaders = genHeader().apply { headers?.let { if (it.isNotEmpty()) putAll(it) } }
        // Form body: commonRequest passes the map as form fields because the method is not a JSON
        // method.
        commonRequest(path, HttpMethod.POST_FORM, reqHeaders, bodyParams, null, null, listener)
    }

    fun POST(
        path: String,
        headers: MutableMap<String, String>?,
        bodyParams: MutableMap<String, String>?,
        listener: HttpEventListener?,
    ) {
        val reqHeaders = genHeader().apply { headers?.let { if (it.isNotEmpty()) putAll(it) } }
        // For POST_BODY_JSON, the map overload turns a non-empty bodyParams into a JSON text body
        // and sends no form fields.
        commonRequest(path, HttpMethod.POST_BODY_JSON, reqHeaders, bodyParams, null, null, listener)
    }

    fun POST(
        path: String,
        headers: MutableMap<String, String>?,
        body: String?,
        listener: HttpEventListener?,
    ) {
        val reqHeaders = genHeader().apply { headers?.let { if (it.isNotEmpty()) putAll(it) } }
        // Raw JSON text body. With no bodyParams the body bytes come only from this string, and an
        // empty string is sent as no body.
        commonRequest(path, HttpMethod.POST_BODY_JSON, reqHeaders, null, null, body, listener)
    }

    fun PUT(
        path: String,
        headers: MutableMap<String, String>?,
        bodyParams: MutableMap<String, String>?,
        listener: HttpEventListener?,
    ) {
        val reqHeaders = genHeader().apply { headers?.let { if (it.isNotEmpty()) putAll(it) } }
        // Same as the JSON POST, but with PUT_BODY_JSON; a null or empty map gives a request with
        // no body.
        commonRequest(path, HttpMethod.PUT_BODY_JSON, reqHeaders, bodyParams, null, null, listener)
    }

    fun DELETE(
        path: String,
        headers: MutableMap<String, String>?,
        params: MutableMap<String, String>?,
        listener: HttpEventListener?,
    ) {
        val reqHeaders = genHeader().apply { headers?.let { if (it.isNotEmpty()) putAll(it) } }
        commonRequest(path, HttpMethod.DELETE, reqHeaders, null, params, null, listener)
    }

    /**
     * The JSON-text overload: every map argument arrives as a JSON object string. The lock makes
     * concurrent callers build and hand off requests one at a time. Any parse error is reported as
     * code 100 with the path, and no request is sent.
     */
    @Synchronized
    fun commonRequest(
        path: String,
        method: HttpMethod,
        pathParams: String?,
        headers: String?,
        bodyParams: String?,
        queryParams: String?,
        body: String?,
        listener: HttpEventListener?,
    ) {
        var bodyBytes: ByteArray? = null
        var pathParamsMap: MutableMap<String, String>? = null
        var headersMap: MutableMap<String, String> = genHeader()
        var bodyParamsMap: MutableMap<String, String>? = null
        var queryParamsMap: MutableMap<String, String>? = null
        try {
            // A JSON object is turned into a String-to-String map by calling toString on each
            // value, so {"id":5} becomes id -> "5". An object with no keys gives null, so no empty
            // map is passed on.
            pathParamsMap = if (!pathParams.isNullOrEmpty()) {
                JSONObject.parseObject(pathParams)?.let { jsonObject ->
                    val pathParamsMapTemp = JSONObject.toJavaObject(jsonObject, MutableMap::class.java)
                    (pathParamsMapTemp.mapValues {
                        it.value.toString()
                    } as MutableMap<String, String>).ifEmpty {
                        null
                    }
                }
            } else null

            // Unlike the other arguments, an empty string is not skipped here, so its parse result
            // goes straight to toJavaObject.
            headers?.let {
                val newMap = JSONObject.toJavaObject(JSONObject.parseObject(it), MutableMap::class.java)
                headersMap.putAll(newMap.mapValues { e -> e.value.toString() } as MutableMap<String, String>)
            }

            // Form fields are only built for non-JSON methods; for JSON methods bodyParams becomes
            // the body below.
            if (bodyParams?.isNotEmpty() == true
                && method != HttpMethod.POST_BODY_JSON
                && method != HttpMethod.PUT_BODY_JSON
            ) {

                bodyParamsMap = JSONObject.parseObject(bodyParams)?.let {
                    JSONObject.toJavaObject(it, MutableMap::class.java)
                        .mapValues { e -> e.value.toString() } as MutableMap<String, String>
                }?.ifEmpty {
                    null
                }
            }

            queryParamsMap = if (!queryParams.isNullOrEmpty()) {
                JSONObject.parseObject(queryParams)?.let { jsonObject ->
                    val queryMapTemp = JSONObject.toJavaObject(jsonObject, MutableMap::class.java)
                    (queryMapTemp.mapValues {
                        it.value.toString()
                    } as MutableMap<String, String>).ifEmpty {
                        null
                    }
                }
            } else null

            bodyBytes = body?.toByteArray(SdkConstant.CLOUDAPI_ENCODING)


            // For JSON methods the bodyParams text itself becomes the body and replaces any bytes
            // taken from body. For example, bodyParams "{\"a\":1}" is sent as those UTF bytes, and
            // bodyParamsMap is cleared so it is not also sent as form data.
            if (method == HttpMethod.POST_BODY_JSON || method == HttpMethod.PUT_BODY_JSON) {

                bodyBytes = bodyParams?.toByteArray(SdkConstant.CLOUDAPI_ENCODING)

                bodyParamsMap = null
            }
        } catch (e: Exception) {
            listener?.onFailed(100, path, e.message)
            return
        }
        // an empty body is sent as no body
        if (bodyBytes?.isEmpty() == true) {
            bodyBytes = null
        }

        // Both callback branches go to this class's handlers, which turn transport failures and
        // API responses into listener calls.
        CloudRequest.instance.commonRequest(
            path,
            method,
            pathParamsMap,
            headersMap,
            bodyParamsMap,
            queryParamsMap,
            bodyBytes,
            object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }


    /**
     * The map overload used by GET, POST, PUT and DELETE. Maps are copied into new LinkedHashMaps,
     * which keeps insertion order and leaves the caller's maps unchanged. Path parameters are
     * always passed as null.
     */
    @Synchronized
    fun commonRequest(
        path: String,
        method: HttpMethod,
        headers: Map<String, String>?,
        bodyParams: Map<String, String>?,
        queryParams: Map<String, String>?,
        body: String?,
        listener: HttpEventListener?,
    ) {
        var bodyBytes: ByteArray? = null
        var headersMap: MutableMap<String, String> = genHeader()
        var bodyParamsMap: MutableMap<String, String>? = null
        var queryParamsMap: MutableMap<String, String>? = null
        try {
            headers?.let {
                if (it.isNotEmpty()) headersMap.putAll(it)
            }


            // A null or empty map, or a JSON method, gives null form fields.
            bodyParamsMap = bodyParams?.let {
                if (it.isNotEmpty()
                    && method != HttpMethod.POST_BODY_JSON
                    && method != HttpMethod.PUT_BODY_JSON
                ) {
                    return@let LinkedHashMap<String, String>()
                        .apply {
                            putAll(it)
                        }
                }
                null
            }

            queryParamsMap = queryParams?.let {
                if (it.isNotEmpty()) {
                    return@let LinkedHashMap<String, String>()
                        .apply {
                            putAll(it)
                        }
                } else null
            }

            bodyBytes = body?.toByteArray(SdkConstant.CLOUDAPI_ENCODING)

            // This condition reads as bodyParams non-empty and (POST_BODY_JSON or PUT_BODY_JSON).
            // A null or empty bodyParams leaves the body as set above.
            if (bodyParams != null
                && bodyParams.isNotEmpty()
                && (method == HttpMethod.POST_BODY_JSON
                || method == HttpMethod.PUT_BODY_JSON)
            ) {
                // Example: bodyParams {name=x} with PUT_BODY_JSON is sent as the JSON text of that
                // map, and the body argument is ignored.
                bodyBytes = ObjectTool.stringify(bodyParams)
                    .toByteArray(SdkConstant.CLOUDAPI_ENCODING)

                bodyParamsMap = null
            }
        } catch (e: Exception) {
            listener?.onFailed(100, path, e.message)
            return
        }
        // an empty body is sent as no body
        if (bodyBytes?.isEmpty() == true) {
            bodyBytes = null
        }

        CloudRequest.instance.commonRequest(
            path,
            method,
            null,
            headersMap,
            bodyParamsMap,
            queryParamsMap,
            bodyBytes,
            object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }

    /**
     * Logs in with a phone number and SMS code. A null argument is sent as an empty field, and the
     * request goes straight to CloudRequest without the commonRequest conversion.
     */
    fun loginWithCaptcha(
        telephone: String?,
        sms: String?,
        listener: HttpEventListener?,
    ) {

        val formParams: MutableMap<String, String> = LinkedHashMap()
        formParams["mobile"] = telephone ?: ""
        formParams["smsCode"] = sms ?: ""
        // isLogin=true makes IxmeNixUtils.getToken choose the token for login calls. The
        // "login_parameter" header gives the login type.
        val headers = genHeader(isLogin = true)
        headers["login_parameter"] = "APP_SMS"

        // This path matches a case in dealWithToken, so a valid response stores the returned
        // tokens before the listener's success call.
        CloudRequest.instance.commonRequest(
            "/v1/auth/mobile",
            HttpMethod.POST_FORM,
            null,
            headers,
            formParams,
            null,
            null,
            object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }

    /**
     * Password login. It follows the same flow as loginWithCaptcha but uses the "APP_PWD" login
     * type and a different path, which dealWithToken also handles.
     */
    fun loginWithPassword(
        userName: String?,
        password: String?,
        listener: HttpEventListener?,
    ) {

        val formParams: MutableMap<String, String> = LinkedHashMap()
        formParams["username"] = userName ?: ""
        formParams["password"] = password ?: ""
        val headers = genHeader(isLogin = true)
        headers["login_parameter"] = "APP_PWD"
        CloudRequest.instance.commonRequest(
            "/v2/auth/form",
            HttpMethod.POST_FORM,
            null,
            headers,
            formParams,
            null,
            null,
            object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }

    /**
     * Resets the password with a verification code and asks the server to log in at once
     * (autoLogin "true"). On success dealWithToken stores the returned tokens, because
     * "/v2/auth/password" is one of its login paths.
     */
    fun forgetPassword(
        mobileNo: String?,
        verificationCode: String?,
        loginPwd: String?,
        isCrypt: Boolean,
        listener: HttpEventListener?,
    ) {

        val formParams: MutableMap<String, String> = LinkedHashMap()
        formParams["mobileNo"] = mobileNo ?: ""
        // isCrypt only picks the field name ("shaLoginPwd" or "loginPwd"); the value is sent
        // exactly as given, with no change made here.
        formParams[if (isCrypt) "shaLoginPwd" else "loginPwd"] = loginPwd ?: ""
        formParams["clientId"] = IxmeNixUtils.clientID
        formParams["clientSecret"] = IxmeNixUtils.clientSecret
        formParams["verificationCode"] = verificationCode ?: ""
        formParams["autoLogin"] = "true"
        // The form is sent as a JSON body, not as form fields, because the method is
        // PUT_BODY_JSON.
        val body = ObjectTool.stringify(formParams)
            .toByteArray(SdkConstant.CLOUDAPI_ENCODING)

        val headers = genHeader(isLogin = true)
        CloudRequest.instance.commonRequest(
            "/v2/auth/password",
            HttpMethod.PUT_BODY_JSON,
            null,
            headers,
            null,
            null,
            body,
            object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }

    /**
     * Asks for an SMS code. Phone number and action go in the query string, and it uses the normal
     * token header rather than the login one.
     */
    fun getCaptcha(
        telephone: String?,
        action: String?,
        listener: HttpEventListener?,
    ) {
        val query: MutableMap<String, String> = LinkedHashMap()
        query["mobileNo"] = telephone ?: ""
        query["action"] = action ?: ""
        val headers = genHeader()
        CloudRequest.instance.commonRequest(
            "/v2/auth/code/sms",
            HttpMethod.GET,
            null,
            headers,
            null,
            query,
            null,
            object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }

    //注销
    fun signOut(listener: HttpEventListener?) {

        // The "/v1/users/logout" path makes dealWithToken clear local tokens and post
        // "event_logout", but only after the server returns a valid response.
        val headers = genHeader()
        CloudRequest.instance.commonRequest(
            "/v1/users/logout", HttpMethod.POST_FORM,
            null, headers, null, null, null, object : ApiCallback {
                override fun onFailure(request: ApiRequest?, e: Exception?) {
                    this@GNHttpWrapper.onFailed(request, e, listener)
                }

                override fun onResponse(request: ApiRequest?, response: ApiResponse?) {
                    this@GNHttpWrapper.onResponse(request, response, listener)
                }
            }
        )
    }


    /**
     * Puts a trust manager, socket factory and hostname verifier into the client builder params.
     * Every trust check is handed to the platform default X509 trust manager.
     */
    private fun initSSLParams(params: HttpClientBuilderParams) {
        val trustManager = object : X509TrustManager {
            // certificates are checked against the system trust store
            private val defaultTrustManager =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    .apply { init(null as KeyStore?) }
                    .trustManagers.filterIsInstance<X509TrustManager>().first()

            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                defaultTrustManager.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                defaultTrustManager.checkServerTrusted(chain, authType)
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = defaultTrustManager.acceptedIssuers
        }
        params.setX509TrustManager(trustManager)
        val sslContext: SSLContext
        try {
            // Failures to create or init the context are rethrown unchecked, so the caller gets a
            // RuntimeException instead of a half-built params object.
            sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: KeyManagementException) {
            throw RuntimeException(e)
        }
        params.setSslSocketFactory(sslContext.socketFactory)
        params.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
    }

    /**
     * Builds a new ordered header map on each call, so callers can change it freely. The stage
     * header is written twice when both flags are set, and the later write wins: debug=true and
     * pre=true gives X-Ca-Stage "PRE". The source header is left out when appSource is null or
     * empty.
     */
    private fun genHeader(isLogin: Boolean = false): MutableMap<String, String> {
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["authorization"] = IxmeNixUtils.getToken(isLogin)
        headers["x-app-platform"] = "android"
        headers["x-app-version"] = AppUtils.getAppVersionName()
        if (IxmeNixUtils.isDebugEnv) {
            headers["X-Ca-Stage"] = "TEST"
        }
        if (IxmeNixUtils.isPreEnv) {
            headers["X-Ca-Stage"] = "PRE"
        }
        val appSource = IxmeNixUtils.appSource
        if (!appSource.isNullOrEmpty()) {
            headers["source"] = appSource
        }
        return headers
    }

    /**
     * Hides token values in logged JSON. Example: {"access_token":"abc"} becomes
     * {"access_token":"***"}. Group 1 keeps the key, the colon and the opening quote.
     */
    private fun maskTokens(text: String): String =
        text.replace(Regex("(\"(access_token|refresh_token)\"\\s*:\\s*\")[^\"]*\""), "\$1***\"")

    /**
     * Turns an API response into listener calls, in a set order. A null response gives code 100.
     * HTTP 401 with "invalid_token" anywhere in the serialized response gives 9008. An empty body
     * gives 100. Otherwise the body is parsed as BaseResponse, and its isValid check chooses
     * success or its own code and message.
     */
    private fun onResponse(
        apiRequest: ApiRequest?,
        apiResponse: ApiResponse?,
        listener: HttpEventListener?
    ) {
        if (apiResponse == null) {
            listener?.onFailed(100, apiRequest?.url ?: "", "Response is null!")
            return
        }
        val resStr = ObjectTool.stringify(apiResponse)
        // illegal token 无效或过期
        if (apiResponse.code == 401 && resStr.contains("invalid_token", true)) {
            listener?.onFailed(9008, apiRequest?.url ?: "", "invalid_token")
            return
        }

        // The authorization header is filtered out before the request headers are logged.
        GNLog.d("请求: ${apiRequest?.path} \n headers: ${ObjectTool.stringify(apiRequest?.headers?.filterKeys { !it.equals("authorization", true) })}")
        val body = String(apiResponse.body, SdkConstant.CLOUDAPI_ENCODING)
        // 响应结果为空
        val handle = CallbackHandle(listener)
        if (body.isEmpty()) {
            handle.onFailed(100, apiRequest?.url ?: "", "body is empty: ${ObjectTool.stringify(apiResponse)}")
            GNLog.d("响应Body为空: \n response: ${ObjectTool.stringify(apiResponse)}")
        } else {
            GNLog.d("响应: code: ${apiResponse.code} \n url：${apiRequest?.url} \n response body: ${maskTokens(body)}")

            try {
                // If gson returns null, for example for an empty-ish JSON body, a BaseResponse
                // with code 100 is used and is then checked by isValid.
                val bandResponse = ObjectTool.gson.fromJson(body, BaseResponse::class.java)
                    ?: BaseResponse<LoginBean>(100)
                if (bandResponse.isValid()) {
                    // Tokens are stored before onSuccess, so a listener that sends the next
                    // request at once already gets the new token in genHeader.
                    dealWithToken(apiRequest?.path ?: "", body)
                    handle.onSuccess(apiRequest?.url ?: "", body)
                } else {
                    handle.onFailed(bandResponse.code, apiRequest?.url ?: "", bandResponse.message ?: "")
                }
            } catch (e: Exception) {
                // A body that is not JSON, or any exception in the success path, is reported as
                // code 100.
                handle.onFailed(100, apiRequest?.url ?: "", "response with exception: ${ObjectTool.stringify(e)}")
                // json解析出错，正常情况是不该出现的
            }
        }
    }

    private fun onFailed(
        apiRequest: ApiRequest?,
        exception: Exception?,
        listener: HttpEventListener?
    ) {
        // Timeouts and unknown hosts are mapped to 1004 so callers can treat them as network
        // problems. Every other failure, including a null exception, is mapped to 100.
        val errorCode = if (exception is SocketTimeoutException || exception is UnknownHostException)
            1004 else 100
        listener?.onFailed(errorCode, apiRequest?.url ?: "", exception?.message ?: "")
    }


    /**
     * The request path chooses the action, so it must match the paths used by the login, password
     * and logout methods exactly. Any other path does nothing.
     */
    private fun dealWithToken(path: String, bodyStr: String) {
        when (path) {
            "/v1/auth/mobile",
            "/v2/auth/form",
            "/v2/auth/password" -> {
                // The body is parsed again with the generic type, so result is read as a
                // LoginBean; a null parse falls back to code 100 with no result.
                var response =
                    ObjectTool.gson.fromJson<BaseResponse<LoginBean?>>(
                        bodyStr,
                        object : TypeToken<BaseResponse<LoginBean?>>() {}.type
                    )
                        ?: BaseResponse(100)
                val loginBean = response.result
                if (loginBean != null && loginBean.isValid()) {
                    IxmeNixUtils.storeAccessToken(loginBean.access_token ?: "")
                    IxmeNixUtils.storeFreshToken(loginBean.refresh_token ?: "")
                    // An openid of 0 is taken to mean there is no user id, and the stored id is
                    // then left as it is.
                    if (loginBean.openid != 0L) {
                        IxmeNixUtils.storeUserId(loginBean.openid.toString())
                    }
                    dispatchEvent("event_login_success", "login success")
                }
                return
            }

            "/v1/users/logout" -> {
                // 清空本地TOKEN信息
                IxmeNixUtils.clearToken()
                // Logout clears local tokens before it posts the event, so observers see the
                // logged-out state.
                dispatchEvent("event_logout", "logout success")
                return
            }
        }
    }

    private fun dispatchEvent(key: String, msg: String?) {
        // GnBus is the same bus that init listens on; a null message is posted as an empty string.
        GnBus.with<String>(key).post(msg ?: "")
    }

    companion object {

        /**
         * The constructor is private, so this lazily created object is the only instance. The
         * synchronized lazy creates it once even when threads race on first access.
         */
        val instance: GNHttpWrapper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GNHttpWrapper()
        }
    }
}
