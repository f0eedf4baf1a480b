/*
 * Single-method listener that receives each connection result as a CallbackMsg.
 */
package qk.sdk.mesh.meshsdk.callback

import qk.sdk.mesh.meshsdk.bean.CallbackMsg

interface ConnectCallback {
    /**
     * 设备连接回调
     * @param callbackMsg 连接结果
     */
    fun onConnectState(callbackMsg: CallbackMsg)
}
