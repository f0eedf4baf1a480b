package com.dravavia.mesh.sdk

import com.dravavia.mesh.Log
import com.dravavia.mesh.listener.AgentCallback
import com.dravavia.mesh.model.MelsaRelProxyLayer
import com.dravavia.mesh.utils.MeshHttpAgent

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.callback.BooleanCallback

/**
 * The mesh network of an order as the server keeps it: keys, the provisioner's unicast address
 * and sequence number, and the IV index, loaded into the local network by [resetNetWork].
 */
object MelsaRelNetWorkHelper {
    private const val TAG = "MelsaRelNetWorkHelper"

    var appKey: String = ""
        private set
    var networkKey: String = ""
        private set
    var ivIndex: Int = 0
        private set

    @Volatile
    private var currentOrderId: String? = null

    /**
     * Reads the network keys (GET networks: result.networkKey, result.appKey), makes them the
     * current keys, then the provisioner's unicast address and sequence number and the IV index.
     * The sequence number and IV index are written back to the server as they change. True when
     * the keys were set.
     */
    suspend fun resetNetWork(orderId: String): Boolean {
        val network = request { MeshHttpAgent.getNetwork(orderId, it) } ?: return false
        val netKey = network.optString("networkKey")
        val key = network.optString("appKey")
        if (netKey.isBlank() || key.isBlank()) return false
        val created = suspendCancellableCoroutine<Boolean> { continuation ->
            MelsaRelProxyLayer.createNetworkKey(netKey, key) { continuation.resume(it) }
        }
        if (!created) return false
        MelsaRelProxyLayer.setCurrentNetWorkKey(netKey)
        currentOrderId = orderId
        networkKey = netKey
        appKey = key
        Log.d(TAG, "resetNetWork:networkKey=$netKey")

        val provisionerId = MeshHelper.getMeshNetwork()?.selectedProvisioner?.provisionerUuid ?: ""
        request { MeshHttpAgent.provisionerUnicastAddress(orderId, provisionerId, it) }
            ?.optString("unicastAddress")?.toIntOrNull()?.let { MeshHelper.setProvisionUnicastAddress(it) }
        request { MeshHttpAgent.provisionerSeq(orderId, provisionerId, it) }
            ?.optString("sequenceNumber")?.toIntOrNull()?.let { MeshHelper.setMeshMessageSequence(it) }
        MeshHelper.subscribeMeshMessageSequenceState(50, object : BooleanCallback() {
            override fun onResult(result: Boolean) {
                if (orderId != currentOrderId) return
                val sequence = MeshHelper.getMeshMessageSequence().toString()
                MeshHttpAgent.putProvisionerSeq(orderId, provisionerId, sequence, object : AgentCallback<JSONObject> {
                    override fun onSuccess(t: JSONObject) {}
                    override fun onFailure(errorMessage: String?) {
                        Log.d(TAG, "putProvisionerSeq:$errorMessage")
                    }
                })
            }
        })

        val index = MeshHttpAgent.getIvIndex(orderId)
        if (index >= 0) {
            ivIndex = index
            MeshHelper.setIvIndex(index)
        }
        MeshHelper.registerIndexChangedListener {
            if (orderId != currentOrderId) return@registerIndexChangedListener
            ivIndex = it
            MeshHttpAgent.setIvIndex(orderId, it)
        }
        return true
    }

    /**
     * The "result" object of a reply, or null when the request failed.
     */
    private suspend fun request(call: (AgentCallback<JSONObject>) -> Unit): JSONObject? =
        suspendCancellableCoroutine { continuation ->
            call(object : AgentCallback<JSONObject> {
                override fun onSuccess(t: JSONObject) {
                    continuation.resume(t.optJSONObject("result"))
                }

                override fun onFailure(errorMessage: String?) {
                    Log.d(TAG, "request fail:$errorMessage")
                    continuation.resume(null)
                }
            })
        }
}
