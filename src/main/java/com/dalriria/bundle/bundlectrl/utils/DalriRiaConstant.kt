/*
 * Holds the string constants shared by the event code. These are three LiveEventBus channel keys
 * and, in ToRnEvent, the field names and type values of the JSON payloads sent to React Native.
 */
package com.dalriria.bundle.bundlectrl.utils

object DalriRiaConstant {
    /**
     * 监听 BundleActivity 自动关闭，通知 RN 需要关闭所有的页面
     */
    const val BUNDLE_EVENT_TO_CLEAR_ACTIVITY = "DalriRiaEventKeyToClearActivity"

    /**
     * 监听 页面生命周期关键字
     */
    const val BUNDLE_EVENT_TO_RN_KEY = "DalriRiaEventKeyToRn"

    /**
     * app 生命周期关键字
     */
    const val BUNDLE_EVENT_APP_BACKGROUND_STATE_TO_RN_KEY =
        "DalriRiaAppBackgroundStateKeyToRn"

    /**
     * 发给RN的通用eventBus
     */
    object ToRnEvent {
        /**
         * These values go out as the payload's type field, so renaming one changes the string a
         * listener has to match.
         */
        const val EVENT_APP_BACKGROUND = "app_didEnterBackground"
        const val EVENT_APP_FOREGROUND = "app_didBecomeActive"
        const val EVENT_APP_BACKGROUND_STATE_MESSAGE_KEY = "currentBundleName"
        const val EVENT_PAGE_PAUSE = "bundle_diddisappear"
        const val EVENT_PAGE_RESUME = "bundle_didappear"
        const val EVENT_TYPE = "type"
        const val EVENT_MESSAGE = "message"
        const val EVENT_MESSAGE_KEY = "name"
    }
}
