/*
 * Proxy-mode connection layer that runs connect requests on an IO coroutine and hands the real
 * connect to the base class on the main thread. The secondary constructor copies keys and device
 * from a ProvisionConnectLayer. With force, the current link is dropped and the code waits one
 * second. If a link is still up, the new device is reported as connected without connecting.
 * Otherwise its node UUID is looked up, it is connected, and scanning stops.
 */
package com.dravavia.mesh.connect

import cn.com.dravavia.utils.ThreadHelper

import com.dravavia.mesh.Log
import com.dravavia.mesh.listener.MeshConnectListener
import com.dravavia.mesh.model.MelsaRelProxyLayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice

class ProxyConnectLayer(
    appKey: String,
    networkKey: String,
    override val isProxy: Boolean = true
) : BasicProxyLayer(appKey, networkKey) {

    internal constructor(layer: ProvisionConnectLayer) : this(layer.appKey, layer.networkKey) {
        setDevice(layer.device)
    }

    private val TAG = "ProxyConnectLayer"

    /**
     * 连接设备
     * @param newDevice ExtendedBluetoothDevice  新设备
     * @param force Boolean 是否先断开当前连接
     * @param listener MeshConnectListener
     */
    fun connect(newDevice: ExtendedBluetoothDevice, force: Boolean, listener: MeshConnectListener) {
        Log.d(TAG, "connect:force=" + force)
        ThreadHelper.launch(Dispatchers.IO) {
            if (force) {//强制连接   主动断开当前
                this@ProxyConnectLayer.listener = null
                disconnect()
                // isConnected is checked next, so the wait gives the old link time to drop before
                // that check.
                delay(1000L)
            }
            if (isConnected) {//当前已连接的设备
                Log.d(TAG, "已连接 请勿重复连接")
                // isConnected checks the stored device, not newDevice, yet newDevice is the one
                // reported.
                listener.onConnected(newDevice)
                return@launch
            }
            // Both paths call internalConnectDevice; only the log line differs.
            if (connectAddress == null) {
                Log.d(TAG, "no proxy device connected,start connect")
                internalConnectDevice(newDevice, listener)
                return@launch
            }
            Log.d(
                TAG, "disconnect proxy ${connectAddress},and reconnect ${newDevice.address}"
            )
            internalConnectDevice(newDevice, listener)
        }
    }

    private suspend fun internalConnectDevice(
        device: ExtendedBluetoothDevice, listener: MeshConnectListener
    ) {
        withContext(Dispatchers.Main) {
            // The device's uuid is replaced by the one looked up from its address before
            // connecting.
            device.uuid = MelsaRelProxyLayer.getNodeUUIDByIdentify(device.address)
            connect(
                device = device,
                l = listener
            )
            // Scanning is stopped only after the connect has been started.
            MeshHelper.stopScan()
        }
    }
}
