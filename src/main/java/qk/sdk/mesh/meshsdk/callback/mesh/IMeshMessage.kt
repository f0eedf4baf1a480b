package qk.sdk.mesh.meshsdk.callback.mesh

import no.nordicsemi.android.mesh.transport.MeshMessage

/**
 * Replies to sent PDUs are routed to callbacks only after observeReceiverMsg has been called.
 */
interface IMeshMessage {
    /**
     * Encodes and sends the MeshPDU created using the given MeshMessage
     */
    fun sendMeshPdu(dst: Int, message: MeshMessage)

    fun observeReceiverMsg()
}
