package qk.sdk.mesh.meshsdk.callback

/**
 * Receives the decoded vendor messages that no sender waits for, as the map MeshMessageObserver
 * builds ("code", "uuid", "mac", "element_index", "data" and attribute entries).
 */
interface IDeviceMessageCallBack {
    fun onCommand(map: MutableMap<String, Any>)
}
