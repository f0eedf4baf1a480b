/*
 * Entry point of the provisioning chain: a successful Bluetooth connection starts node
 * identification, whose callback provisions the device and then binds the app key. Every step
 * reports to the same MapCallback.
 */
package qk.sdk.mesh.meshsdk

import java.util.HashMap

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.ConnectCallback
import qk.sdk.mesh.meshsdk.callback.MapCallback
import qk.sdk.mesh.meshsdk.util.LogUtil

/** 设备连接回调，连接成功之后识别节点、配网，然后绑定 AppKey */
class ProvisioningConnectCallback(
    private val device: ExtendedBluetoothDevice,
    private val callback: MapCallback
) : ConnectCallback {
    override fun onConnectState(callbackMsg: CallbackMsg) {
        LogUtil.printMesh("MeshHelper", "provisioning state code=>" + callbackMsg.code + " ,msg=>" + callbackMsg.msg)
        if (MeshState.COMMON_SUCCESS.code == callbackMsg.code) {
            // 蓝牙连接成功
            MeshHelper.identifyNode(device, IdentifyCallback(device, callback))
        } else {
            // A connection failure is not sent to onError. Instead, onResult receives a map with
            // code and message keys, so callers must check code to tell success from failure.
            val map = HashMap<String, Any>()
            map["code"] = callbackMsg.code
            map["message"] = callbackMsg.msg
            callback.onResult(map)
        }
    }
}
