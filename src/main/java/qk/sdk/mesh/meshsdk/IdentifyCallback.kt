/*
 * Follows node identification: success starts provisioning with no OOB authentication and chains
 * BindAfterProvisionCallback, so the app key is bound after provisioning ends. A failure or error
 * goes straight to the caller's MapCallback.
 */
package qk.sdk.mesh.meshsdk

import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.MapCallback

/** 设备身份识别回调 */
class IdentifyCallback(
    private val device: ExtendedBluetoothDevice,
    private val callback: MapCallback
) : BooleanCallback() {
    override fun onResult(result: Boolean) {
        if (result) {
            // No out-of-band authentication is requested, so no code has to be entered or shown on
            // the device during provisioning.
            MeshHelper.startProvision(
                device,
                AuthenticationOOBMethods.NO_OOB_AUTHENTICATION,
                BindAfterProvisionCallback(device, callback)
            )
        } else {
            callback.onError(
                CallbackMsg(
                    MeshState.NODE_IDENTIFY_FAIL.code,
                    MeshState.NODE_IDENTIFY_FAIL.msg
                )
            )
        }
    }

    override fun onError(callbackMsg: CallbackMsg) {
        callback.onError(callbackMsg)
    }
}
