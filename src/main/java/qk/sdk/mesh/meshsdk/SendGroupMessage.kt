/*
 * Sends an unacknowledged vendor message to a group address sendCount times in a row; a zero or
 * negative count sends nothing.
 */
package qk.sdk.mesh.meshsdk

import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked

/** 按次数重复发送组消息 */
internal fun sendGroupMessage(sendCount: Int, groupAdd: Int, message: VendorModelMessageUnacked) {
    for (i in 0 until sendCount) {
        MeshHelper.sendMessage("", groupAdd, message)
    }
}
