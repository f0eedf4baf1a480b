/*
 * Bundles a mesh message with its key, destination, optional callback, and flags for retry,
 * timeout and automatic callback removal.
 */
package qk.sdk.mesh.meshsdk.bean

import no.nordicsemi.android.mesh.transport.MeshMessage
import qk.sdk.mesh.meshsdk.callback.BaseCallback

data class MeshMsgSender(
    var key: String,
    var dst: Int,
    var message: MeshMessage,
    var callback: BaseCallback?,
    var isRetry: Boolean,
    var isTimeout: Boolean,
    var timeoutMillis: Long,
    var isAutoRemoveCallback: Boolean
)
