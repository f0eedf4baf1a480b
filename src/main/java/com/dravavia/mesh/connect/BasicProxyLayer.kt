/*
 * Wraps a mesh SDK connection to one Bluetooth device and turns the SDK's connect-state callbacks
 * into MeshConnectListener calls. connect stores the listener and device, then starts either a
 * proxy or a plain connect depending on the subclass's isProxy. The callback reads the listener
 * field at each event, so once disconnect clears it, later state changes reach no one. isConnected
 * and connectAddress are both worked out from the stored device.
 */
package com.dravavia.mesh.connect

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.Log
import com.dravavia.mesh.bean.MeshCode
import com.dravavia.mesh.listener.MeshConnectListener
import com.dravavia.mesh.utils.MeshUtils

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.ConnectCallback

abstract class BasicProxyLayer(val appKey: String, val networkKey: String) {
    private var device: ExtendedBluetoothDevice? = null
    protected var listener: MeshConnectListener? = null
    abstract val isProxy: Boolean
    private val TAG: String
        /**
         * Computed on every read, so log lines carry the current device address, or "null" before
         * any device is set.
         */
        private get() = "BasicProxyLayer(" + device?.address + ")"

    /**
     * 连接设备
     * @param device ExtendedBluetoothDevice
     * @param l MeshConnectListener
     */
    fun connect(device: ExtendedBluetoothDevice, l: MeshConnectListener) {
        Log.d(
            TAG,
            "connect=>mac:(" + BleUtils.toDeviceName(device.address) + ");uuid:(" + device.uuid + ");isProxy:(" + isProxy + ")"
        )
        listener = l
        this.device = device
        val callback = object : ConnectCallback {
            override fun onConnectState(callbackMsg: CallbackMsg) {
                val state = MeshUtils.toMeshStatus(callbackMsg)
                Log.d(TAG, "$state:$callbackMsg")
                when (state) {
                    MeshState.DISCONTINUE_CONNECT,
                    MeshState.DISCONNECTED -> {
                        // device here is the captured connect argument, so a later setDevice does
                        // not change which device the listener is told about.
                        listener?.onDisconnected(device)
                    }

                    MeshState.COMMON_SUCCESS -> listener?.onConnected(device)

                    in MeshState.SDK_NOT_INIT..MeshState.PARAM_EMPTY -> {
                        listener?.connectError(device, MeshCode.CONNECT_ERROR)
                    }

                    MeshState.TIME_OUT -> {
                        listener?.timeout(device)
                    }

                    else -> {
                        Log.d(TAG, "不处理类型:$state")
                        // States with no mapping are passed on as their raw code and message.
                        listener?.event(state.code, state.msg)
                    }
                }
            }
        }
        if (isProxy) {
            MeshHelper.connectProxy(device, callback)
        } else {
            MeshHelper.connect(device, callback)
        }
    }

    @Synchronized
    fun disconnect() {
        Log.d(TAG, "disconnect==" + device?.address + "|" + device?.uuid)
        // Cleared before the SDK disconnect so the resulting DISCONNECTED callback finds no
        // listener.
        listener = null
        MeshHelper.disConnect(device?.uuid)
    }

    val isConnected: Boolean
        get() = BleUtils.isConnected(device?.address ?: "")
    val connectAddress: String?
        get() = device?.address

    fun setDevice(device: ExtendedBluetoothDevice) {
        this.device = device
    }

    fun getConnectDevice(): ExtendedBluetoothDevice? {
        return device
    }

}
