/*
 * Builds small JSON payloads about page visibility and app foreground or background changes, and
 * posts them on LiveEventBus channels keyed by constants from DalriRiaConstant. Each public method
 * picks a type string from its boolean, wraps the bundle name in a nested message object, and
 * posts the result. The two methods use separate channels and different message keys.
 */
package com.dalriria.bundle.bundlectrl.event

import com.dalriria.bundle.bundlectrl.utils.DalriRiaConstant
import com.jeremyliao.liveeventbus.LiveEventBus
import org.json.JSONObject

object AppStateEvent {
    /**
     * 发送页面生命周期事件到RN
     */
    fun sendPageStateToRn(bundleName: String?, onResume: Boolean) {
        // The channel is typed to JSONObject, so observers of this key receive JSONObject values.
        LiveEventBus.get(DalriRiaConstant.BUNDLE_EVENT_TO_RN_KEY, JSONObject::class.java).post(
            genEventToRnMap(bundleName, onResume)
        )
    }

    /**
     * 发送app生命周期事件到RN
     */
    fun sendBackgroundStateToRn(bundleName: String?, isForeground: Boolean) {
        LiveEventBus.get(DalriRiaConstant.BUNDLE_EVENT_APP_BACKGROUND_STATE_TO_RN_KEY, JSONObject::class.java).post(
            genBackgroundStateToRn(bundleName, isForeground)
        )
    }

    /**
     * genBackgroundStateToRn
     * {
     *     type: app_didEnterBackground / app_didBecomeActive
     *     message: {
     *         currentBundleName: rn当前加载路由名称
     *     },
     * }
     */
    private fun genBackgroundStateToRn(bundleName: String?, isForeground: Boolean): JSONObject =
        JSONObject().apply {
            // For example, isForeground true with bundle "Home" gives
            // {"type":"app_didBecomeActive","message":{"currentBundleName":"Home"}}.
            put(
                DalriRiaConstant.ToRnEvent.EVENT_TYPE,
                if (isForeground) DalriRiaConstant.ToRnEvent.EVENT_APP_FOREGROUND else DalriRiaConstant.ToRnEvent.EVENT_APP_BACKGROUND
            )
            val messageJson = JSONObject()
            messageJson.put(
                DalriRiaConstant.ToRnEvent.EVENT_APP_BACKGROUND_STATE_MESSAGE_KEY,
                bundleName ?: ""
            )
            put(DalriRiaConstant.ToRnEvent.EVENT_MESSAGE, messageJson)
        }

    /**
     * {
     *    type: bundle_didappear / bundle_diddisappear
     *    message: {
     *        name: rn加载的路由名称
     *    },
     * }
     */
    private fun genEventToRnMap(bundleName: String?, onResume: Boolean): JSONObject =
        JSONObject().apply {
            put(
                DalriRiaConstant.ToRnEvent.EVENT_TYPE,
                if (onResume) DalriRiaConstant.ToRnEvent.EVENT_PAGE_RESUME else DalriRiaConstant.ToRnEvent.EVENT_PAGE_PAUSE
            )
            val messageJson = JSONObject()
            // This payload uses the key "name" rather than "currentBundleName". For example,
            // onResume false with "Home" gives
            // {"type":"bundle_diddisappear","message":{"name":"Home"}}.
            messageJson.put(DalriRiaConstant.ToRnEvent.EVENT_MESSAGE_KEY, bundleName ?: "")
            put(DalriRiaConstant.ToRnEvent.EVENT_MESSAGE, messageJson)
        }
}
