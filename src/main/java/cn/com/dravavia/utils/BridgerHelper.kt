/*
 * Sends events from native code to the React Native JavaScript side through the device event
 * emitter, using a context stored by init. init must run before any sendEvent, or reading the
 * lateinit context throws.
 */
package cn.com.dravavia.utils

import cn.com.dravavia.ble.PromiseMessage
import cn.com.dravavia.utils.log.GNSmartLog

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

object BridgerHelper {
    private lateinit var mContext: ReactApplicationContext

    @JvmStatic
    fun init(mContext: ReactApplicationContext) {
        this.mContext = mContext
    }

    //发送
    @JvmStatic
    fun sendEvent(eventName: String, data: PromiseMessage) {
        // The PromiseMessage is turned into JSON and then into a WritableMap, so both overloads
        // share one emit path.
        val map = JsonConvert.jsonToReact(data.toJson())
        sendEvent(eventName, map)
    }

    @JvmStatic
    fun sendEvent(eventName: String, data: WritableMap) {
        GNSmartLog.d("sendEvent", data.toString())
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }


}
