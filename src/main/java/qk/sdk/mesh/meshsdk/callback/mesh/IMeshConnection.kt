/*
 * Declares the connection-side operations the SDK exposes over a Nordic mesh network: scanning
 * through registered listeners, connecting to devices or proxies, identifying and provisioning
 * unprovisioned devices, deleting nodes, and tracking connection state and the IV index. The
 * provisioning steps all take the device uuid as their key, so one connection can address each
 * unprovisioned device in turn. Results come back through BaseCallback, BooleanCallback or
 * ConnectCallback rather than return values.
 */
package qk.sdk.mesh.meshsdk.callback.mesh

import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.NetworkKey
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods

import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.callback.BaseCallback
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.ConnectCallback
import qk.sdk.mesh.meshsdk.callback.scan.AbsScanListener
import qk.sdk.mesh.meshsdk.mesh.BleMeshManager

interface IMeshConnection {
    /**
     * The network is nullable, so callers must handle the case where none is available.
     */
    fun getMeshNetwork(): MeshNetwork?

    fun getBleMeshManagerList(): List<BleMeshManager>

    fun isConnectedToProxy(): Boolean

    fun getConnectedBleDevice(): ExtendedBluetoothDevice?
    /**
     * Registers the scan listener to receive scan results.
     */
    fun registerScanDataListener(scanListener: AbsScanListener)

    /**
     * Unregisters the scan listener to receive scan results.
     */
    fun unRegisterScanDataListener(scanListener: AbsScanListener)

    /**
     * Drops every registered listener at once, whereas unRegisterScanDataListener removes a single
     * one.
     */
    fun clearScanDataListener()

    fun stopScan()

    fun startScan()

    /**
     * Failures surface through BaseCallback.onError, the only method that interface declares.
     */
    fun identifyNode(device: ExtendedBluetoothDevice, callback: BaseCallback)

    fun startProvisioning(
        device: ExtendedBluetoothDevice,
        oobMethod: AuthenticationOOBMethods,
        callback: BaseCallback
    )

    /**
     * 设置未配网设备单播地址
     */
    fun setUnprovisionedNodeUnicastAddress(uuid: String, unicastAddress: Int)

    /**
     * 发送第一条配网消息
     */
    fun sendProvisioningData(uuid: String)

    /**
     * 发送验证值给未配网设备，以便未配网设备验证设配网一致
     */
    fun sendProvisioningAuthentication(uuid: String, authentication: String)

    /**
     * 发送配网信息给未配网设备配网
     *  uuid : node的uuid
     *  provisioningConfirmationValue : 独立测试（验证，静态oob值等）后从pb_gatt服务器发送响应
     *  provisioningRandomConfirmationValue : 由pb-gatt服务器在收到ProvisionInput消息时发送
     */
    fun sendProvisioningConfirmation(
        uuid: String,
        provisioningConfirmationValue: String,
        provisioningRandomConfirmationValue: String
    )

    fun connect(device: ExtendedBluetoothDevice, callback: ConnectCallback)



    /**
     * The callback may be null here, while connect requires one.
     */
    fun connectProxy(device: ExtendedBluetoothDevice, callback: ConnectCallback?)


    /**
     * The callback defaults to null, so callers may omit it.
     */
    fun deleteNode(node: ProvisionedMeshNode, callback: BooleanCallback? = null)

    fun destroyProvisioningData(uuid: String?)

    fun getCurrentNetworkKey(): NetworkKey?

    fun resetMeshNetwork()

    fun setConnectStateCallback(callback: ConnectCallback)

    fun unRegisterConnectListener()

    fun disConnect(uuid: String?)

    fun setObserver()

    fun setIvIndex(ivIndex: Int)

    /**
     * The listener is a Kotlin function type that is passed the index as an Int.
     */
    fun setIvIndexChangeListener(listener: (Int) -> Unit)
}
