/*
 * Gives BaseCallback a boolean result and a default onError that only logs the code and message.
 */
package qk.sdk.mesh.meshsdk.callback

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.util.LogUtil

abstract class BooleanCallback : BaseCallback {

    override fun onError(callbackMsg: CallbackMsg) {
        LogUtil.e("Callback.onError()", "code->" + callbackMsg.code + "   msg->" + callbackMsg.msg)
    }

    abstract fun onResult(result: Boolean)
}
