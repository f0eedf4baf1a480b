package com.telnotra

import android.os.Looper
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl
import com.blankj.utilcode.util.Utils
import com.dravavia.GNHttpWrapper
import com.dravavia.listener.HttpEventListener
import com.dravavia.mggo.R
import com.dravavia.stubs.server.ApiGatewayServer
import com.dravavia.stubs.server.CloudServer
import com.dravavia.telnotra.GNFeiYanSDK
import com.dravavia.utils.IxmeNixUtils
import com.aliyun.iot.aep.sdk.credential.IotCredentialManager.IoTCredentialManageImpl
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.gn.speech.QuataTraHelper
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * The stand-in app server and cloud on free ports with the clients pointed at them (as SdkInit
 * points them at the settings), the Telnotra module as its package builds it, and waiting for
 * outcomes while the main looper and Robolectric's clock run.
 */
class CloudTestBed : Closeable {
    val app = RuntimeEnvironment.getApplication()
    private val clientId = app.getString(R.string.network_client_id)
    private val clientSecret = app.getString(R.string.network_client_secret)
    val gateway = ApiGatewayServer(app.getString(R.string.network_app_key), clientId, clientSecret, 0).start()
    val cloud = CloudServer(gateway, clientId, clientSecret, 0).start()
    val telnotra: IMSIotAgent

    init {
        Utils.init(app)
        IxmeNixAgent.init(app.getString(R.string.network_app_key), app.getString(R.string.network_app_secret),
            SchemeExtend.HTTP, gateway.host(), appSource = null)
        IxmeNixAgent.setClientIDAndSecret(clientId, clientSecret)
        GNFeiYanSDK.init()
        IoTAPIClientImpl.getInstance().defaultHost = cloud.host()
        QuataTraHelper.init(app.getString(R.string.speech_client_id), "http://${cloud.host()}/")
        telnotra = TelnotraPackage().getModule("Telnotra", ReactApplicationContext(app)) as IMSIotAgent
    }

    /** An account at the app's server; its user id. */
    fun account(mobile: String) = gateway.addAccount(mobile, "pw-$mobile").id.toString()

    /** Logs in at the app's server, as the login job does. */
    fun login(mobile: String) {
        val done = CompletableFuture<Boolean>()
        GNHttpWrapper.instance.loginWithPassword(mobile, "pw-$mobile", object : HttpEventListener {
            override fun onSuccess(url: String, resultStr: String) { done.complete(true) }
            override fun onFailed(code: Int, url: String, eMsg: String?) { done.complete(false) }
        })
        check(await(done)) { "login $mobile" }
    }

    /** Logs in at the app's server and the cloud. */
    fun cloudLogin(mobile: String) {
        login(mobile)
        check(code(call { telnotra.loginALBBAccount(it) }) == 200) { "cloud login $mobile" }
    }

    /**
     * Provisions the stand-in device onto a Wi-Fi, checks its token and binds it; its provisioning
     * result and iotId.
     */
    fun bindDevice(productKey: String, ssid: String): Pair<JSONObject, String> {
        val provisioned = CompletableFuture<JSONObject>()
        LiveEventBus.get("DEFAULT_EVENT_KEY", JSONObject::class.java).observeForever {
            if (it.optString("type") == "gnProvisionedResult") provisioned.complete(it.getJSONObject("message"))
        }
        telnotra.startAddDevice(productKey)
        telnotra.toggleProvision(productKey, ssid, "wifi-pass", "60")
        val device = await(provisioned)
        // The device activates itself at the cloud in the background; the token check waits for it.
        val checked = call { telnotra.checkDeviceToken(device.getString("token"), device.getString("deviceName"), productKey, it) }
        check(code(checked) == 200) { "token check" }
        val bound = call { telnotra.bindDevice(productKey, device.getString("deviceName"), device.getString("token"), it) }
        return device to result(bound)["iotId"] as String
    }

    fun <T> await(future: CompletableFuture<T>, ms: Long = 20_000): T {
        val end = System.currentTimeMillis() + ms
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            ShadowSystemClock.advanceBy(Duration.ofMillis(10))
        }
        return future.getNow(null) ?: error("not settled in $ms ms")
    }

    /** Calls a module method with a promise; what it resolved, as a map. */
    fun call(block: (Promise) -> Unit): Map<String, Any?> {
        val done = CompletableFuture<Map<String, Any?>>()
        block(PromiseImpl({ a -> done.complete((a[0] as ReadableMap).toHashMap()) },
            { a -> done.completeExceptionally(IllegalStateException(a.contentToString())) }))
        return await(done)
    }

    fun code(body: Map<String, Any?>) = (body["code"] as Number).toInt()

    @Suppress("UNCHECKED_CAST")
    fun result(body: Map<String, Any?>) = body["result"] as Map<String, Any?>

    override fun close() {
        IxmeNixUtils.clearToken()
        IoTCredentialManageImpl.getInstance(null).clearIoTTokenInfo()
        cloud.close()
        gateway.close()
    }
}
