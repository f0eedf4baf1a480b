/*
 * A stateless bridge to the mesh SDK. Methods that name a device first turn a mac into a device
 * name with BleUtils.macToDn, then forward to MeshHelper and adapt its callbacks. A
 * BooleanCallback result becomes an OnCompleteListener code (200 for true, 100 for false or error)
 * or a GNCallback value. MapCallback results and errors both become a MeshResult through
 * MeshResult.parse. The properties query the SDK each time they are read, and nothing is cached
 * here.
 */
package com.dravavia.mesh.model

import cn.com.dravavia.utils.callback.GNCallback

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.Log
import com.dravavia.mesh.listener.MeshMessageCallBack
import com.dravavia.mesh.listener.MeshResult
import com.dravavia.mesh.listener.OnCompleteListener

import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.IDeviceMessageCallBack
import qk.sdk.mesh.meshsdk.callback.MapCallback

/**
 * The layer under MeshLowProtocolLayer: every call goes to MeshHelper. Devices are named by their
 * mac or device name; results come back as MeshResult.
 */
object MelsaRelProxyLayer {
    private const val TAG = "MelsaRelProxyLayer"

    /**
     * Null when no node of the network matches the converted name.
     */
    fun getUnicastAddress(identify: String): Int? {
        return MeshHelper.getNodeByIdentify(BleUtils.macToDn(identify))?.unicastAddress
    }

    fun getNodeUUIDByIdentify(identify: String): String? {
        return MeshHelper.getNodeByIdentify(BleUtils.macToDn(identify))?.uuid
    }

    fun disConnect() {
        MeshHelper.disConnect()
    }

    /**
     * Messages no sender waits for (device reports) reach the listener.
     */
    fun subData(listener: (MeshResult) -> Unit) {
        // The listener runs once for each map the SDK delivers, already parsed into a MeshResult.
        MeshHelper.subscribeMeshDownMessage(object : IDeviceMessageCallBack {
            override fun onCommand(map: MutableMap<String, Any>) {
                listener(MeshResult.parse(map))
            }
        })
    }

    /**
     * Every node of the network, the provisioner's own included.
     */
    val allNode: List<ProvisionedMeshNode>
        get() = MeshHelper.getAllNode() ?: emptyList()

    /**
     * Null while no BLE link is open.
     */
    val connectDevice: ExtendedBluetoothDevice?
        get() = MeshHelper.getConnectedBleDevice()

    val isConnected: Boolean
        get() = MeshHelper.isConnected()

    fun resetNode(mac: String, callback: OnCompleteListener) {
        MeshHelper.resetNode(BleUtils.macToDn(mac), object : BooleanCallback() {
            override fun onResult(result: Boolean) {
                // A false result and an error both give 100; only the message tells them apart,
                // and it is empty for a plain false.
                callback.onComplete(if (result) 200 else 100, "")
            }

            override fun onError(callbackMsg: CallbackMsg) {
                callback.onComplete(100, callbackMsg.msg)
            }
        })
    }

    fun sendTargetDeviceMessage(
        deviceName: String, elementIndex: Int, opcode: String, paramHex: String?,
        callback: MeshMessageCallBack, retry: Boolean, timeoutMillis: Long, msgId: String?
    ) {
        // The timeout is always on, and a null paramHex is sent as an empty string.
        MeshHelper.sendTargetDeviceMessage(
            BleUtils.macToDn(deviceName), elementIndex, opcode, paramHex ?: "", toMapCallback(callback),
            timeout = true, retry = retry, timeoutMillis = timeoutMillis, msgId = msgId
        )
    }

    fun sendTargetDeviceMessage(
        deviceName: String, elementIndex: Int, opcode: String,
        params: List<Pair<String, String>>, callback: MeshMessageCallBack
    ) {
        // This overload always retries and leaves the timeout length to the SDK.
        MeshHelper.sendTargetDeviceMessage(
            BleUtils.macToDn(deviceName), elementIndex, opcode, params, toMapCallback(callback),
            timeout = true, retry = true
        )
    }

    /**
     * Success and error reach the same onResult, so the caller learns of a failure only from the
     * parsed MeshResult.
     */
    private fun toMapCallback(callback: MeshMessageCallBack) = object : MapCallback() {
        override fun onResult(result: Map<String, Any>) {
            callback.onResult(MeshResult.parse(result))
        }

        override fun onError(callbackMsg: CallbackMsg) {
            callback.onResult(MeshResult.parse(callbackMsg))
        }
    }

    /**
     * There is no callback, so the caller gets no delivery result.
     */
    fun sendGroupMessage(address: Int, opcode: String, hex: String, sendCount: Int) {
        MeshHelper.sendGroupMessage(address, opcode, hex, sendCount)
    }

    /**
     * Adds the network key (and its app key) to the network; a key already there counts as
     * success.
     */
    fun createNetworkKey(networkKey: String, appKey: String?, call: (Boolean) -> Unit) {
        MeshHelper.createNetworkKey(networkKey, appKey, object : BooleanCallback() {
            override fun onResult(result: Boolean) = call(result)

            override fun onError(callbackMsg: CallbackMsg) {
                Log.d(TAG, "createNetworkKey:$callbackMsg")
                // After any error the key is looked up; finding it reports true, so a failed add
                // of a key already present still succeeds.
                call(MeshHelper.getNetworkKeyByString(networkKey) != null)
            }
        })
    }

    fun setCurrentNetWorkKey(networkKey: String) {
        // MelsaRelNetWorkHelper calls this only after createNetworkKey has reported true.
        MeshHelper.setCurrentNetworkKey(networkKey)
    }

    /**
     * Drops the node from the local network.
     */
    fun deleteMeshDevice(orderId: String, mac: String, elementNumber: String, callback: OnCompleteListener) {
        Log.d(TAG, "deleteMeshDevice:$orderId,$mac,$elementNumber")
        // Reports 200, or 100 with the SDK message, in the same way as resetNode above.
        MeshHelper.deleteNode(BleUtils.macToDn(mac), object : BooleanCallback() {
            override fun onResult(result: Boolean) {
                callback.onComplete(if (result) 200 else 100, "")
            }

            override fun onError(callbackMsg: CallbackMsg) {
                callback.onComplete(100, callbackMsg.msg)
            }
        })
    }

    fun generateTid(): String = MeshHelper.generateTid()

    fun removeGroup(address: String) {
        MeshHelper.removeGroup(address)
    }

    /**
     * Resets the node, then drops it from the local network when it answered.
     */
    fun resetMeshDevice(address: String, callback: GNCallback<Boolean>) {
        val identify = BleUtils.macToDn(address)
        MeshHelper.resetNode(identify, object : BooleanCallback() {
            override fun onResult(result: Boolean) {
                // Only a successful reset removes the node locally, and that deletion's outcome is
                // not checked. For example, a true result deletes the node and then calls back
                // (true, 200).
                if (result) MeshHelper.deleteNode(identify)
                callback.callGNCallback(result, if (result) 200 else 100)
            }

            override fun onError(callbackMsg: CallbackMsg) {
                // On error the node stays in the local network and the caller gets (false, 100)
                // with the SDK message.
                callback.callGNCallback(false, 100, callbackMsg.msg)
            }
        })
    }
}
