package com.dravavia.mggo.launch

import cn.com.dravavia.utils.GnUtils
import cn.com.dravavia.utils.JsonConvert
import com.dravavia.JalbeTro
import com.dravavia.bluetooth.GnBle
import com.dravavia.mesh.MelsaRel
import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.eventbus.GnBus
import cn.com.dravavia.utils.eventbus.GnEventBus
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl
import com.blankj.utilcode.util.ActivityUtils
import com.dalriria.bundle.bundlectrl.utils.DalriRiaConstant
import com.dorlenor.utils.DorleNorConstants
import com.dravavia.gnmqtt.GNMqttWrapper
import com.dravavia.gnmqtt.business.GNMqttEventListener
import com.dravavia.mggo.upgrade.AppUpgrade
import com.garsania.GNUtilsConstant
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.R
import com.dravavia.mggo.event.PostEventToRnUtils
import com.dravavia.telnotra.GNFeiYanSDK
import com.dravavia.utils.IxmeNixConstant
import com.dravavia.utils.IxmeNixUtils
import com.dravavia.webview.DrasaToHelper
import com.gn.speech.QuataTraHelper
import com.ixmenix.IxmeNixAgent
import com.ixmenix.utils.SchemeExtend
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * Starts the SDKs once the user has agreed to the privacy policy. Runs on the main thread. Hosts,
 * keys and URLs come from the app's settings (res/values/settings*.xml).
 */
object SdkInit {
    /** The app the SDKs were started for: they start once a process (a second launch skips this). */
    private var started: MainApplication? = null

    fun startInit(app: MainApplication) {
        if (started === app) return else started = app
        GnUtils.init(
            app, GnUtils.Option(
                openLog = app.resources.getBoolean(R.bool.open_log),
                uploadLog = app.resources.getBoolean(R.bool.upload_log),
                saveLog = app.resources.getBoolean(R.bool.save_log),
                buglyAppId = app.getString(R.string.bugly_app_id)
            )
        )
        IxmeNixAgent.init(
            app.getString(R.string.network_app_key), app.getString(R.string.network_app_secret),
            SchemeExtend.valueOf(app.getString(R.string.network_scheme)), app.getString(R.string.network_host),
            appSource = null
        )
        IxmeNixAgent.setClientIDAndSecret(app.getString(R.string.network_client_id), app.getString(R.string.network_client_secret))
        DrasaToHelper.init(app)
        JalbeTro.create(app)
            .setOpenLog(app.resources.getBoolean(R.bool.open_log))
            .setBaseUrl(app.getString(R.string.ble_base_url))
            .setEnv(app.getString(R.string.ble_env))
            .finish()
        forwardEventsToRn()
        startCloud(app)
    }

    /**
     * The SDKs post their events for JS on LiveEventBus keys; each goes on to JS through the
     * emitter's poster that the key's events are for.
     */
    private fun forwardEventsToRn() {
        val poster = PostEventToRnUtils.instance
        forward(GnUtils.getDefaultEventKey()) { poster.sendEvent(JsonConvert.jsonToReact(it)) }
        forward(MelsaRel.meshEventKey) { poster.sendEvent(JsonConvert.jsonToReact(it)) }
        forward(GnBle.bleEventKey) { poster.sendEvent(JsonConvert.jsonToReact(it)) }
        forward(GNUtilsConstant.EventKey.WIFI_SSID) { poster.postNetworkEvent(it) }
        forward(DalriRiaConstant.BUNDLE_EVENT_TO_RN_KEY) { poster.postBundleEvent(it) }
        forward(DalriRiaConstant.BUNDLE_EVENT_APP_BACKGROUND_STATE_TO_RN_KEY) { poster.postAppBackgroundStateEvent(it) }
        // JS asks for the upgrade check through DorleNor.
        GnEventBus.observeForever<String>(DorleNorConstants.KEY_SHOW_MGGO_UPGRADE_DIALOG) {
            AppUpgrade().checkAppVersion(WeakReference(ActivityUtils.getTopActivity()), true)
        }
    }

    /** Forwards the JSONObjects posted on [key]; a WritableMap there is for its module's own observer. */
    private fun forward(key: String, post: (JSONObject) -> Unit) {
        LiveEventBus.get(key, Any::class.java).observeForever { if (it is JSONObject) post(it) }
    }

    /**
     * The IoT cloud and the voice platform at their settings; the MQTT account bind channel runs
     * while a user is logged in, and its events go to JS.
     */
    fun startCloud(app: MainApplication) {
        IoTAPIClientImpl.getInstance().defaultHost = app.getString(R.string.cloud_host)
        GNFeiYanSDK.init()
        QuataTraHelper.init(app.getString(R.string.speech_client_id), app.getString(R.string.voice_platform_url))
        GNMqttWrapper.setMqttListener(object : GNMqttEventListener {
            override fun onEvent(msgKey: String, msg: Any?) = PostEventToRnUtils.instance.postMqttEvent(msgKey, msg)
        })
        GnBus.observeForever<String>(IxmeNixConstant.Event.EVENT_LOGIN) { startMqtt(app) }
        GnBus.observeForever<String>(IxmeNixConstant.Event.EVENT_LOGOUT) { ThreadHelper.runIO { GNMqttWrapper.disconnect() } }
        if (IxmeNixUtils.isLogin()) startMqtt(app)
    }

    private fun startMqtt(app: MainApplication) {
        GNMqttWrapper.startConnect(
            broker = app.getString(R.string.mqtt_broker),
            userId = MMKVHelper.kv.decodeString(IxmeNixConstant.Account.USERID, "") ?: "",
            accessToken = MMKVHelper.kv.decodeString(IxmeNixConstant.Account.ACCESS_TOKEN, "") ?: ""
        )
    }
}
