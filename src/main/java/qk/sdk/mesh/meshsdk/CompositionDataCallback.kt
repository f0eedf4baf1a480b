/*
 * Final step of key binding: after composition data arrives, every model on every element of the
 * node gets the bound application key index, and the caller receives COMMON_SUCCESS with true. A
 * false result reports BIND_APP_KEY_FAILED.
 */
package qk.sdk.mesh.meshsdk

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode

import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BaseCallback
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.util.LogUtil

/** 获取 Composition Data 回调，成功后为所有模型设置绑定的 AppKey 索引 */
class CompositionDataCallback(
    private val node: ProvisionedMeshNode,
    private val callback: BaseCallback,
    private val appKeyIndex: Int
) : BooleanCallback() {
    override fun onResult(result: Boolean) {
        LogUtil.printMesh("MeshHelper", "get getCompositionData->$result")
        if (result) {
            val elements = node.elements
            // A null element map or model map, and any null model, is skipped, and success is
            // still reported.
            elements?.forEach {
                val meshModels = it.value.meshModels
                meshModels?.forEach { model ->
                    model.value?.setBoundAppKeyIndex(appKeyIndex)
                }
            }
            MeshHelper.callback(callback, MeshState.COMMON_SUCCESS, true)
        } else {
            MeshHelper.callback(callback, MeshState.BIND_APP_KEY_FAILED)
        }
    }
}
