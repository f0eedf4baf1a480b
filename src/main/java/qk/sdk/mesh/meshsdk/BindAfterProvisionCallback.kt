/*
 * Once provisioning finishes, a true result moves on to binding the application key for the same
 * device. A false result or an error is reported to the caller's MapCallback.
 */
package qk.sdk.mesh.meshsdk

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.MapCallback

/** 设备完成配网之后的绑定 AppKey 回调 */
class BindAfterProvisionCallback(
    private val device: ExtendedBluetoothDevice,
    private val callback: MapCallback
) : BooleanCallback() {
    override fun onResult(result: Boolean) {
        if (result) {
            // The !! throws if the device has no uuid, so the device must carry one by this point.
            MeshHelper.bindApplicationKey(device.uuid!!, callback)
        } else {
            callback.onError(
                CallbackMsg(
                    MeshState.COMMON_FAIL.code,
                    MeshState.COMMON_FAIL.msg
                )
            )
        }
    }

    override fun onError(callbackMsg: CallbackMsg) {
        callback.onError(callbackMsg)
    }
}
