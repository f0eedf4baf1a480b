/*
 * Groups vendor message opcodes, kept as strings, and an attribute length for mesh device
 * messages.
 */
package qk.sdk.mesh.meshsdk.bean

object MeshDeviceConstants {
    // 添加AppKey的厂商消息
    const val VENDOR_MSG_ADD_APP_KEY = "8003"
    /**
     * Opcodes for get, set and unacknowledged set.
     */
    const val VENDOR_MSG_OPCODE_GET = "10"
    const val VENDOR_MSG_OPCODE_SET = "11"
    const val VENDOR_MSG_OPCODE_SET_UNACK = "12"
    // 通用设备回复的消息
    const val VENDOR_MSG_OPCODE_RECEIVE = "13"
    // 心跳厂商消息
    const val VENDOR_MSG_OPCODE_HEART_BEAT = "14"
    const val VENDOR_MSG_OPCODE_SYNC = "15"

    //属性长度
    const val ATTR_LEN = 2
}
