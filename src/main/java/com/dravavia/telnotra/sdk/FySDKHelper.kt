/*
 * Wraps the IoT platform SDK for the app: one-time setup, account login through a backend-issued
 * OAuth code, token upkeep, device discovery and provisioning, and signed API calls. init must run
 * before the rest, and refreshLogin calls it itself before deciding whether to keep, refresh or
 * replace the session. Login and credential refresh both end by saving the backend user id in
 * MMKV, and refreshLogin compares that saved id with the current one to detect a user switch.
 * Provisioning callbacks and API replies are turned into JSONObjects that carry a code and message
 * and are passed to the caller's listener or callback.
 */
package com.dravavia.telnotra.sdk

import android.app.Application
import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.callback.GNBody
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.listener.OnCompleteListener
import com.aliyun.alink.business.devicecenter.api.add.AddDeviceBiz
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo
import com.aliyun.alink.business.devicecenter.api.add.IAddDeviceListener
import com.aliyun.alink.business.devicecenter.api.add.ProvisionStatus
import com.aliyun.alink.business.devicecenter.api.discovery.DiscoveryType
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenParams
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult
import com.aliyun.alink.business.devicecenter.api.discovery.IOnTokenGetListerner
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr
import com.aliyun.alink.business.devicecenter.base.DCErrorCode
import com.aliyun.iot.aep.sdk.IoTSmart
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialListener
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageError
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl
import com.aliyun.iot.aep.sdk.credential.data.IoTCredentialData
import com.aliyun.iot.aep.sdk.framework.AApplication
import com.aliyun.iot.aep.sdk.login.ILogoutCallback
import com.aliyun.iot.aep.sdk.login.ILoginCallback
import com.aliyun.iot.aep.sdk.login.LoginBusiness
import com.blankj.utilcode.util.Utils
import com.dravavia.telnotra.Log
import com.dravavia.telnotra.http.FyApi
import com.dravavia.telnotra.http.GNHttpAgent
import com.dravavia.telnotra.listener.OnEventListener
import com.dravavia.listener.HttpEventListener
import java.nio.charset.Charset
import java.util.EnumSet
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide singleton; its only mutable state is the isInit flag, while session state lives in
 * the SDK's credential manager and in MMKV.
 */
object FySDKHelper {
    /**
     * Flipped to true before the SDK is configured, so the setup and listener registration in init
     * run at most once per process.
     */
    private var isInit = false
    private const val TAG = "FyHelper"

    /**
     * MMKV key for the user id whose credential is currently held; written after a successful
     * login or refresh and removed on logout.
     */
    private const val IOT_CREDENTIAL_DATA_USER_ID = "iot_credential_data_user_id"

    /**
     * A getter, not a stored value: each access looks the manager up again through Utils.getApp().
     */
    internal val ioTCredentialManageImpl
        get() = IoTCredentialManageImpl.getInstance(Utils.getApp())


    //*************************** 初始化 ******************************/
    fun init(app: AApplication) {
        // Logged before the guard, so it also appears on the repeated init calls made by
        // refreshLogin.
        Log.d("开始初始化飞燕SDK")
        if (isInit) return
        isInit = true
        IoTSmart.InitConfig().apply {
            setRegionType(1)
            setProductEnv("product_scope_all")
            setDebug(true) // 打开Log
        }.let {
            IoTSmart.setProductScope("product_scope_all")
            try {
                // An exception from SDK init is printed and swallowed; the listener registration
                // below still runs.
                IoTSmart.init(app, it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // One listener object serves both as the API request tracker and as the token-invalid
        // listener.
        BullIoTRequestListener().let { listener: BullIoTRequestListener ->
            // 注册请求跟踪
            IoTAPIClientImpl.getInstance().registerTracker(listener)

            // 注册Token过期监听
            IoTCredentialManageImpl.getInstance(app as Application)
                .setIotTokenInvalidListener(listener)

            (if (getIotCredential() != null) "成功" else "失败").let {
                // Reports at startup whether a stored credential already exists.
                Log.d("获取参数", it)
            }
        }
    }

    //*************************** 登录 ******************************/

    //登录
    internal fun login(call: GNCallback<Boolean>) {
        //通过gn后端去获取Oauth code
        GNHttpAgent.getOauthCode(object : HttpEventListener {
            override fun onSuccess(url: String, response: String) {
                Log.d(TAG, "getOauthCode")
                if (response.isBlank()) {
                    // Returning the call's result exits onSuccess, so a blank body never reaches
                    // JSON parsing.
                    return GNBody(false, 100).call(call)
                }
                // A body that is not a JSON object, or a missing or blank code, reaches the 100
                // result.
                val code = try {
                    // Expects a body shaped like {"result":{"code":...}}.
                    JSONObject(response).optJSONObject("result")?.optString("code")
                } catch (e: JSONException) {
                    null
                }
                if (code.isNullOrBlank()) {
                    Log.d("getOauthCode", "后端接口报错:$response")
                    return GNBody(false, 100).call(call)
                }
                // 使用authCode登录
                LoginBusiness.authCodeLogin(code, object : ILoginCallback {
                    // The caller is told of success before the user id is saved below.
                    override fun onLoginSuccess() {
                        Log.d(
                            "authCodeLogin:onLoginSuccess",
                            (getIotCredential() != null).toString()
                        )
                        GNBody(true, 200).call(call)
                        //存储当前用户id
                        MMKVHelper.put(IOT_CREDENTIAL_DATA_USER_ID, userId())
                    }

                    // The SDK's code and text are only logged; the caller just receives false with
                    // 100.
                    override fun onLoginFailed(code: Int, str: String) {
                        Log.d("authCodeLogin:onLoginFailed", "code: $code, str: $str")
                        GNBody(false, 100).call(call)
                    }
                })
            }

            // A transport failure while fetching the code gives the same false/100 result as a bad
            // code.
            override fun onFailed(code: Int, url: String, eMsg: String?) {
                Log.d("onFailure", eMsg.toString())
                GNBody(false, 100).call(call)

            }
        })
    }

    //登出
    fun logout(call: GNCallback<Boolean>) {
        //登出
        LoginBusiness.logout(object : ILogoutCallback {
            // The callback fires first, then the stored token info and the saved user id are
            // cleared.
            override fun onLogoutSuccess() {
                Log.d("onLogoutSuccess")
                GNBody(true, 200).call(call)
                ioTCredentialManageImpl.clearIoTTokenInfo()
                MMKVHelper.remove(IOT_CREDENTIAL_DATA_USER_ID)
            }

            // On a failed logout the saved user id is still removed, while the credential
            // manager's token info is left in place.
            override fun onLogoutFailed(p0: Int, p1: String?) {
                Log.d("onLogoutFailed")
                MMKVHelper.remove(IOT_CREDENTIAL_DATA_USER_ID)
                GNBody(false, 100).call(call)
            }
        })
    }

    /**
     * @param force 是否强制刷新
     */
    fun refreshLogin(force: Boolean, call: GNCallback<Boolean>) {
        //初始化
        init(Utils.getApp() as AApplication)
        // With no saved id the default is the current time in milliseconds as text. This does not
        // match userId(), so a first run goes to the logout-then-login branch.
        val oldUserId = MMKVHelper.kv.decodeString(
            IOT_CREDENTIAL_DATA_USER_ID,
            System.currentTimeMillis().toString()
        ) as String
        // Same user and no force: reuse or refresh the stored credential. A different user or
        // force: start over with logout and login.
        if (oldUserId == userId() && !force)
            getIotCredential()?.let {
                // 提前一小时视为过期
                if (it.iotTokenCreateTime + it.iotTokenExpireTime - 3600000 >= System.currentTimeMillis()) {
                    Log.d("refreshLogin", "token未过期")
                    return GNBody(true, 200).call(call)
                } else {
                    // The token is stale or near its end, so the refresh token is tried before a
                    // full login.
                    refreshIoTCredential(call)
                }
            } ?: run {
                // No stored credential at all: `return` leaves refreshLogin and a full login takes
                // over the callback.
                return login(call)
            }
        else {
            Log.d("refreshLogin", "强制刷新token")
            // The logout result is ignored; login runs after logout whether it succeeded or
            // failed.
            logout(GNCallback {
                login(call)
            })
        }
    }


    // 获取飞燕Token
    internal fun getIotCredential() = ioTCredentialManageImpl?.ioTCredential

    //刷新Token
    fun refreshIoTCredential(call: GNCallback<Boolean>) {
        // 判断 refresh_token 是否过期
        if (ioTCredentialManageImpl.isIoTRefreshTokenExpired()) {
            // An expired refresh token cannot renew the session, so the OAuth login flow starts
            // again with the same callback.
            Log.d("refreshLogin", "RefreshToken 过期")
            // 如果 refresh_token 过期，则需重新登录
            login(call)
        } else {
            Log.d("refreshLogin", "RefreshToken未过期 开始刷新")
            //刷新Token
            ioTCredentialManageImpl.asyncRefreshIoTCredential(object : IoTCredentialListener {
                // A success callback carrying a null credential is treated like a failure and
                // falls back to login.
                override fun onRefreshIoTCredentialSuccess(iotCredential: IoTCredentialData?) {
                    Log.d("onRefreshIoTCredentialSuccess", (iotCredential != null).toString())
                    // 刷新成功
                    if (iotCredential != null) {
                        // Saving the id here keeps the next non-forced refreshLogin on the
                        // same-user branch.
                        GNBody(true, 200).call(call)
                        //存储当前用户id
                        MMKVHelper.put(IOT_CREDENTIAL_DATA_USER_ID, userId())
                    } else {
                        login(call)
                    }
                }

                // Any refresh error falls back to a full login; the error object is only
                // stringified for the log.
                override fun onRefreshIoTCredentialFailed(error: IoTCredentialManageError?) {
                    // 刷新失败，重新登录
                    Log.d(
                        "onRefreshIoTCredentialFailed",
                        error?.let { ObjectTool.stringify(it) } ?: ""
                    )
                    login(call)
                }
            })
        }
    }


    /**
     * The id compared in refreshLogin and stored under IOT_CREDENTIAL_DATA_USER_ID comes from the
     * HTTP agent, not from the IoT SDK.
     */
    internal fun userId() = GNHttpAgent.userId

//*************************** 设备处理 ******************************/

    /*发现设备*/
    fun startDiscovery() {
        // Only BEACON_DEVICE discovery is requested, with a null third argument; the found devices
        // are not passed out of this method.
        LocalDeviceMgr.getInstance().startDiscovery(Utils.getApp(),
            EnumSet.of(DiscoveryType.BEACON_DEVICE),
            null
        ) { _, devices ->
            for (deviceInfo: DeviceInfo in devices) {
                // 此处可以获取设备基础信息
                val deviceName = deviceInfo.deviceName
            }
        }
    }

    /*停止配网*/
    fun stopDiscovery() {
        // Ends both local discovery and any add-device flow started by startAddDevice.
        LocalDeviceMgr.getInstance().stopDiscovery()
        AddDeviceBiz.getInstance().stopAddDevice()
    }

    /*添加设备*/
    fun startAddDevice(
        productKey: String?,
        productEncryptKey: String?,
        linkType: Int,
        listener: OnEventListener
    ) {
        //配置必要信息
        AddDeviceBiz.getInstance().setDevice(DeviceInfo().apply {
            // The product key and encrypt key may be null and are set as given.
            this.productKey = productKey
            this.productEncryptKey = productEncryptKey
            // The caller's integer index is mapped to the SDK's link type string; an unknown index
            // falls back to ForceAliLinkTypeNone.
            this.linkType = LinkType.getLinkType(linkType)
        })

        // Each SDK callback becomes a named event whose payload starts from getResult() (code 200)
        // and is overwritten only when the step reports a problem.
        AddDeviceBiz.getInstance().startAddDevice(Utils.getApp(),
            object : IAddDeviceListener {

                //配网前检查
                override fun onPreCheck(status: Boolean, info: DCErrorCode?) {
                    Log.d("FyHelper", "onPreCheck" + status + "--" + info)
                    val result = getResult().apply {
                        // A failed pre-check without an error object still reports code 200 with
                        // the "成功" message.
                        if (!status && info != null) {
                            put("code", info.code)
                            put("message", info.codeName)
                        }
                    }
                    listener.onEvent("gnProvisionCheck", result)
                }

                //配网准备
                override fun onProvisionPrepare(prepareType: Int) {
                    Log.d("FyHelper", "onProvisionPrepare" + prepareType)
                    listener.onEvent(
                        "gnProvisionPrepare",
                        getResult().put("prepareType", prepareType)
                    )
                }

                //配网中...
                override fun onProvisioning() {
                    Log.d("FyHelper", "onProvisioning")
                    listener.onEvent("gnProvisioning", getResult())
                }

                //配网状态
                override fun onProvisionStatus(p0: ProvisionStatus?) {
                    Log.d("FyHelper", "onProvisionStatus====>$p0")
                    val result = getResult()
                    // When the QR provision is ready, the status message carries the QR content.
                    // It is sent as gnProvisionQR, and the return skips the ordinary status event.
                    if (p0 == ProvisionStatus.QR_PROVISION_READY) {
                        //Qr code 状态返回
                        listener.onEvent("gnProvisionQR", result.apply {
                            put("qrcode", p0?.message())
                        })
                        return
                    }
                    // For a null status, put with a null value removes the key, so the event keeps
                    // the default 200 code and message.
                    listener.onEvent("gnProvisionStatus", result.apply {
                        put("code", p0?.code())
                        put("message", p0?.message())
                    })
                }

                //配网结果
                override fun onProvisionedResult(
                    isSuccess: Boolean,
                    deviceInfo: DeviceInfo?,
                    error: DCErrorCode?
                ) {
                    Log.d(
                        "FyHelper",
                        "onProvisionedResult:status-${isSuccess};deviceInfo-${deviceInfo};dCErrorCode-${error};"
                    )
                    listener.onEvent(
                        "gnProvisionedResult", getResult().apply {
                            if (!isSuccess || deviceInfo == null) {
                                // On failure or a missing device the code becomes the error code,
                                // or 100 if there is none. The message becomes the error name.
                                put("code", error?.code ?: 100)
                                put("message", error?.codeName ?: "失败")
                            }
                            // A null deviceInfo makes these puts remove their keys, so a failed
                            // result carries only code and message.
                            put("deviceName", deviceInfo?.deviceName)
                            put("productKey", deviceInfo?.productKey)
                            put("token", deviceInfo?.token)
                        }
                    )
                }
            }
        )
    }

    // 快速配网
    fun toggleProvision(ssid: String, password: String, timeout: Int) {
        // Passes network name, password and timeout straight to the SDK after startAddDevice has
        // set the device.
        AddDeviceBiz.getInstance().toggleProvision(ssid, password, timeout)
    }

    // 快速配网后获取token
    fun getDeviceToken(
        productKey: String,
        deviceName: String,
        timeout: Int,
        call: GNCallback<JSONObject>
    ) {
        // Example: a timeout of 60 becomes 60000 in the token request.
        LocalDeviceMgr.getInstance().getDeviceToken(Utils.getApp(),
            GetTokenParams().apply {
                this.deviceName = deviceName
                this.productKey = productKey
                // 秒转毫秒
                this.timeout = timeout * 1000
            },
            object : IOnTokenGetListerner {
                override fun onSuccess(result: GetTokenResult?) {
                    // 获取token成功
                    Log.d("getDeviceToken:", "onSuccess" + result?.token)
                    // A null result or null token is routed into onFail, so the caller receives an
                    // empty object with 100.
                    val token = result?.token ?: return onFail(null)
                    GNBody(JSONObject().put("token", token), 200).call(call)
                }

                override fun onFail(p0: DCErrorCode?) {
                    // 获取token失败
                    Log.d("getDeviceToken:", "onFail" + p0)
                    GNBody(JSONObject(), 100).call(call)
                }
            }
        )
    }


//*************************** 飞燕请求 ******************************/


    // 飞燕请求
    fun quest(api: FyApi, param: Map<String, Any>, call: OnCompleteListener<JSONObject>) {
        // Uses the path and version held by the FyApi entry.
        quest(api.path, api.version, param, call)
    }

    // 飞燕请求
    fun quest(
        path: String,
        version: String,
        param: Map<String, Any>,
        call: OnCompleteListener<JSONObject>
    ) {
        Log.d(TAG, "quest: path:$path; version:$version; param:$param;")
        // Every request goes over HTTPS with the "iotAuth" auth type and the caller's map as
        // parameters.
        IoTRequestBuilder()
            .setScheme(Scheme.HTTPS)
            .setPath(path)
            .setApiVersion(version)
            .setAuthType("iotAuth")
            .setParams(param)
            .build().let {
                // A new client factory is created for each request.
                IoTAPIClientFactory().client.send(
                    it,
                    object : IoTCallback {
                        // Transport errors reach the caller as code 100 with the exception
                        // message, or an empty string if there is none.
                        override fun onFailure(request: IoTRequest?, e: Exception?) {
                            Log.d("IoTAPIClient:onFailure", e.toString())
                            call.onComplete(
                                100,
                                JSONObject().put("message", e?.message ?: "")
                            )
                        }

                        override fun onResponse(
                            request: IoTRequest?,
                            response: IoTResponse?
                        ) {
                            // Logs the whole response through parseString before it is converted.
                            Log.d("IoTAPIClient:onResponse====${response?.parseString()}")
                            // The response's own code is passed through, or -1 when the response
                            // is null.
                            call.onComplete(
                                response?.code ?: -1,
                                response?.data?.toString()?.let {
                                    // Blank data gives an empty object. Data that is not a JSON
                                    // object (a list or a value) is handed on under "data".
                                    if (it.isBlank()) JSONObject() else try {
                                        JSONObject(it)
                                    } catch (e: JSONException) {
                                        // Example: data of [1,2] fails to parse as an object and
                                        // arrives as {"data":[1,2]}.
                                        JSONObject(mapOf("data" to response.data))
                                    }
                                } ?: JSONObject()
                            )
                        }
                    }
                )
            }
    }


    //返回打印日志
    fun IoTResponse.parseString(): String {
        // The raw bytes are decoded with the platform default charset; trimIndent removes the
        // shared leading indent of the block.
        return """
            Id:$id
            Code:$code
            Message:$message
            LocalizedMsg:$localizedMsg
            Data:${data}
            RawData:${String(rawData, Charset.defaultCharset())}
        """.trimIndent()
    }


    /**
     * A new object on each call, so callers can add or overwrite keys without affecting other
     * events.
     */
    internal fun getResult(): JSONObject {
        return JSONObject().put("code", 200).put("message", "成功")
    }

    fun checkToken(token: String, deviceName: String, productKey: String, call: OnCompleteListener<JSONObject>) {
    }

    /**
     * 用法：
     *
     * FySDKHelper.LinkType.getLinkType(0)
     *
     */
    enum class LinkType(val type: String, private val description: String) {
        /**
         * The entry order defines the index used by getLinkType; the type string is what the SDK
         * receives. ForceAliLinkTypeHotspot sends "ForceAliLinkTypePhoneAP", which differs from
         * its entry name.
         */
        ForceAliLinkTypeNone(
            "ForceAliLinkTypeNone",
            "由native SDK自行决定在广播配网，热点配网，路由器配网，路由器配网中选择最优的配网方案；"
        ),
        ForceAliLinkTypeBroadcast(
            "ForceAliLinkTypeBroadcast",
            "设备广播配网方案,在一般配网方案失败后，可切换到广播配网方案"
        ),
        ForceAliLinkTypeHotspot(
            "ForceAliLinkTypePhoneAP",
            "手机热点配网方案，在一般配网方案失败后，可切换到手机热点方案"
        ),
        ForceAliLinkTypeSoftAP("ForceAliLinkTypeSoftAP", "设备热点配网方案"),
        ForceAliLinkTypeBroadcastInBatches(
            "ForceAliLinkTypeBroadcastInBatches",
            "设备广播配网方案，一对多配网模式"
        ),
        ForceAliLinkTypeBLE(
            "ForceAliLinkTypeBLE",
            "蓝牙辅助配网方案，在一般配网方案失败后，可切换此方案"
        ),
        ForceAliLinkTypeQR("ForceAliLinkTypeQR", "二维码配网方案"),
        ForceAliLinkTypeZeroInBatches("ForceAliLinkTypeZeroInBatches", "零配批量配网方案"),
        ForceAliLinkTypeAppMesh("ForceAliLinkTypeAppMesh", "Mesh配网方案");

        companion object {
            //根据索引指定type
            fun getLinkType(index: Int): String {
                // With nine entries, index 2 gives "ForceAliLinkTypePhoneAP", while 9 or -1 falls
                // back to "ForceAliLinkTypeNone".
                return if (index in values().indices) values()[index].type else ForceAliLinkTypeNone.type
            }
        }
    }
}
