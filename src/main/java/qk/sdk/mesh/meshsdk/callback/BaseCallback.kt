package qk.sdk.mesh.meshsdk.callback

import qk.sdk.mesh.meshsdk.bean.CallbackMsg

/**
 * Shared failure path for the result-specific callback types, which add their own onResult.
 */
interface BaseCallback {
    /**
     * 失败回调
     * @param callbackMsg CallbackMsg
     */
    fun onError(callbackMsg: CallbackMsg)
}
