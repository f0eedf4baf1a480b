/*
 * Holds a numeric result code and its message text.
 */
package qk.sdk.mesh.meshsdk.bean

data class CallbackMsg(
    var code: Int,
    var msg: String
)
