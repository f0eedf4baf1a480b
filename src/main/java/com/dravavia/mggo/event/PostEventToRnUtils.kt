/*
 * Sends native events to React Native JavaScript, each as a "gn_event" emission through the device
 * event emitter. One lazily created instance holds the React context, which the emitter module
 * sets, and a loaded flag. Each post method turns its JSON data into a React map tagged with an
 * "event" name and passes it to sendEvent. Events posted before setRnLoaded are dropped rather
 * than queued, and nothing is emitted while no context has been set.
 */
package com.dravavia.mggo.event

import cn.com.dravavia.utils.log.GNSmartLog
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import cn.com.dravavia.utils.JsonConvert
import org.json.JSONObject

// 发送event事件到 RN
class PostEventToRnUtils private constructor() {
    private var mContext: ReactApplicationContext? = null
    /**
     * Starts false and only setRnLoaded changes it; nothing here sets it back to false.
     */
    private var hasRnLoaded = false

    companion object {
        /**
         * SYNCHRONIZED makes sure only one instance is created, even if several threads touch it
         * first at once.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            PostEventToRnUtils()
        }
    }

    fun setContext(context: ReactApplicationContext){
        this.mContext = context
    }

    fun setRnLoaded(){
        hasRnLoaded = true
    }

    fun postMqttEvent(type: String, msg: Any? = null) {
        val obj = JSONObject()
        obj.put("event", "gn_mqtt_event")
        obj.put("type", type)
        // With a null msg, org.json's put removes the key, so the map has no "message" entry.
        obj.put("message", msg)
        sendEvent(JsonConvert.jsonToReact(obj))
    }

    fun postBundleEvent(dataMap: JSONObject){
        val map = JsonConvert.jsonToReact(dataMap)
        // Set after conversion, so it overwrites any "event" key that dataMap already had.
        map.putString("event", "gn_bundle_event")
        sendEvent(map)
    }

    fun postAppBackgroundStateEvent(dataMap: JSONObject) {
        val map = JsonConvert.jsonToReact(dataMap)
        map.putString("event", "gn_app_event")
        sendEvent(map)
    }

    fun postNetworkEvent(netData: JSONObject){
        val map = JsonConvert.jsonToReact(netData)
        map.putString("event", "gn_network_event")
        sendEvent(map)
    }

    fun sendEvent(value: WritableMap) {
        // Events posted before the JS side reports that it is loaded are lost for good.
        if(!hasRnLoaded) return

        GNSmartLog.d("to rn ===> $value")
        mContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("gn_event", value)
    }
}
