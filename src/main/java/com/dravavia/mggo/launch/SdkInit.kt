package com.dravavia.mggo.launch

import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.eventbus.GnBus
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl
import com.blankj.utilcode.util.Utils
import com.dravavia.gnmqtt.GNMqttWrapper
import com.dravavia.gnmqtt.business.GNMqttEventListener
import com.dravavia.mggo.MainApplication
import com.dravavia.mggo.R
import com.dravavia.mggo.event.PostEventToRnUtils
import com.dravavia.telnotra.GNFeiYanSDK
import com.dravavia.utils.IxmeNixConstant
import com.dravavia.utils.IxmeNixUtils
import com.gn.speech.QuataTraHelper

/**
 * Starts the SDKs once the user has agreed to the privacy policy. Runs on the main thread. Hosts,
 * keys and URLs come from the app's settings (res/values/settings*.xml).
 */
object SdkInit {

    fun startInit(app: MainApplication) {
        startCloud(app)
    }

    /**
     * The IoT cloud and the voice platform at their settings; the MQTT account bind channel runs
     * while a user is logged in, and its events go to JS.
     */
    fun startCloud(app: MainApplication) {
        // The cloud SDK finds the application through utilcode's Utils.
        Utils.init(app)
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
