/*
 * Logs the message of any error raised while importing network keys under the MeshHelper tag, and
 * overrides nothing else.
 */
package qk.sdk.mesh.meshsdk

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.callback.BaseCallback
import qk.sdk.mesh.meshsdk.util.LogUtil

/** 导入网络密钥出错时打印日志 */
class ImportNetworkKeysCallback(
    private val networkKey: String,
    private val applicationKey: String
) : BaseCallback {
    override fun onError(callbackMsg: CallbackMsg) {
        LogUtil.printMesh("MeshHelper", "createNetworkKey()->${callbackMsg.msg}")
    }
}
