/*
 * Gives BaseCallback a map-shaped success result; the default onError only logs the code and
 * message, so subclasses override it to react to failures.
 */
package qk.sdk.mesh.meshsdk.callback

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.util.LogUtil

abstract class MapCallback : BaseCallback {
    override fun onError(callbackMsg: CallbackMsg) {
        LogUtil.e("Callback.onError()", "code->" + callbackMsg.code + "   msg->" + callbackMsg.msg)
    }

    /**
     * 成功回调
     * @param result Map
     */
    abstract fun onResult(result: Map<String, Any>)
}
