/*
 * Handles the result of adding an application key to a node. On success it requests the node's
 * composition data with that key's index and passes the same callback along. On failure it reports
 * BIND_APP_KEY_FAILED.
 */
package qk.sdk.mesh.meshsdk

import no.nordicsemi.android.mesh.ApplicationKey
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode

import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BaseCallback
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.util.LogUtil

/** 设备绑定 AppKey 回调 */
class BindKeyCallback(
    private val node: ProvisionedMeshNode,
    private val applicationKey: ApplicationKey,
    private val callback: BaseCallback
) : BooleanCallback() {
    override fun onResult(result: Boolean) {
        LogUtil.printMesh("MeshHelper", "add app key->$result")
        if (result) {
            MeshHelper.getCompositionData(node, applicationKey.keyIndex, callback)
        } else {
            MeshHelper.callback(callback, MeshState.BIND_APP_KEY_FAILED)
        }
    }
}
