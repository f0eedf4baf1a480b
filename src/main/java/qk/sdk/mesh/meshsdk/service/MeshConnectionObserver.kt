/*
 * Adapts the mesh repository to the IMeshConnection interface. Scanning, network access and IV
 * index calls pass straight through, while connection and provisioning calls first record the
 * caller's callback in a map keyed by the uppercase device uuid. setObserver must run once to
 * install the repository's connection and provisioning listeners, which look up those recorded
 * callbacks and turn repository events into callback results. Connection events go to a per-device
 * callback, then to a shared proxy callback, then to the global one. Provisioning needs
 * setUnprovisionedNodeUnicastAddress before startProvisioning, and a completed provisioning
 * removes that device's callbacks.
 */
package qk.sdk.mesh.meshsdk.service

import java.util.Locale

import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.NetworkKey
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods
import no.nordicsemi.android.mesh.utils.MeshParserUtils

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BaseCallback
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.ConnectCallback
import qk.sdk.mesh.meshsdk.callback.MapCallback
import qk.sdk.mesh.meshsdk.callback.mesh.IMeshConnection
import qk.sdk.mesh.meshsdk.callback.scan.AbsScanListener
import qk.sdk.mesh.meshsdk.mesh.BleMeshManager
import qk.sdk.mesh.meshsdk.mesh.NrfMeshRepository
import qk.sdk.mesh.meshsdk.util.LogUtil

/**
 * Holds no Bluetooth state of its own; every device and network operation is delegated to
 * mNrfMeshManager, and the maps below only route results back to callers.
 */
internal class MeshConnectionObserver(
    private val mNrfMeshManager: NrfMeshRepository
) : IMeshConnection {

    private companion object {
        const val TAG = "MeshConnectionObserver"
    }

    /**
     * Fallback receiver for connection events that match no entry in mSingleConnectCallback; it is
     * replaced by setConnectStateCallback and cleared by unRegisterConnectListener.
     */
    private var mGlobeConnectStateCallback: ConnectCallback? = null

    //单设备连接回调，连接成功后移除
    private val mSingleConnectCallback: MutableMap<String, ConnectCallback> by lazy { mutableMapOf() }

    //设备配网回调
    private val mProvisioningStatesCallback: MutableMap<String, BaseCallback> by lazy { mutableMapOf() }

    //unprovisionedMeshNode的单播地址
    private val unprovisionedNodeUnicastAddressMap: MutableMap<String, Int> by lazy { mutableMapOf() }

    /**
     * The scan, network and IV index methods below delegate directly to the repository and keep no
     * extra state.
     */
    override fun registerScanDataListener(scanListener: AbsScanListener) {
        mNrfMeshManager.registerScanDataListener(scanListener)
    }

    override fun unRegisterScanDataListener(scanListener: AbsScanListener) {
        mNrfMeshManager.unRegisterScanDataListener(scanListener)
    }

    override fun clearScanDataListener() {
        mNrfMeshManager.clearScanDataListener()
    }

    override fun startScan() {
        mNrfMeshManager.startScan()
    }

    override fun stopScan() {
        mNrfMeshManager.stopScan()
    }

    /**
     * A null or empty uuid clears every pending provisioning and single-connect callback;
     * otherwise only the entries for that uuid, matched after uppercasing, are removed. It is also
     * called internally when provisioning completes.
     */
    override fun destroyProvisioningData(uuid: String?) {
        if (uuid.isNullOrEmpty()) {
            mProvisioningStatesCallback.clear()
            mSingleConnectCallback.clear()
        } else {
            mProvisioningStatesCallback.remove(uuid.uppercase(Locale.getDefault()))
            mSingleConnectCallback.remove(uuid.uppercase(Locale.getDefault()))
        }
    }

    override fun setConnectStateCallback(callback: ConnectCallback) {
        mGlobeConnectStateCallback = callback
    }

    override fun unRegisterConnectListener() {
        mGlobeConnectStateCallback = null
    }

    override fun connect(device: ExtendedBluetoothDevice, callback: ConnectCallback) {
        LogUtil.printMesh(TAG, "connect()->uuid：${device.uuid}")
        val uuid = device.uuid
        // Without a uuid the device is treated as a proxy connection: all pending per-device
        // callbacks are dropped, and the callback is stored under "connectProxy", where it
        // receives events for any uuid that has no entry of its own.
        if (uuid.isNullOrEmpty()) {
            mSingleConnectCallback.clear()
            mSingleConnectCallback["connectProxy"] = callback
            mNrfMeshManager.connectProxy(device)
        } else {
            // Stored under the uppercase uuid so that setObserver routes this device's events here
            // before trying the proxy or global callbacks.
            mSingleConnectCallback[device.uuid!!.uppercase()] = callback
            mNrfMeshManager.connect(device)
        }

    }

    override fun connectProxy(device: ExtendedBluetoothDevice, callback: ConnectCallback?) {
        // Clearing runs even when callback is null. In that case no single entry remains, and
        // every connection event reaches mGlobeConnectStateCallback.
        mSingleConnectCallback.clear()
        callback?.let { mSingleConnectCallback["connectProxy"] = it }
        mNrfMeshManager.connectProxy(device)
    }

    override fun disConnect(uuid: String?) {
        mNrfMeshManager.disconnect(uuid)
    }

    override fun setUnprovisionedNodeUnicastAddress(uuid: String, unicastAddress: Int) {
        // Must be called before startProvisioning for the same device. The uppercase key lets the
        // lookup there ignore the case of the uuid.
        unprovisionedNodeUnicastAddressMap[uuid.uppercase(Locale.getDefault())] = unicastAddress
    }

    override fun identifyNode(device: ExtendedBluetoothDevice, callback: BaseCallback) {
        // Provisioning needs the primary network key, so the call fails early with NET_KEY_IS_NULL
        // and the node is not identified.
        if (getCurrentNetworkKey() == null) {
            callback.onError(CallbackMsg(MeshState.NET_KEY_IS_NULL.code, MeshState.NET_KEY_IS_NULL.msg))
            return
        }
        LogUtil.printMesh(TAG, "identifyNode()")
        // A device without a uuid is still identified, but no callback is registered, so its
        // provisioning events never reach the caller.
        device.uuid?.let { mProvisioningStatesCallback[it.uppercase(Locale.getDefault())] = callback }
        mNrfMeshManager.identifyNode(device)
    }

    override fun startProvisioning(
        device: ExtendedBluetoothDevice,
        oobMethod: AuthenticationOOBMethods,
        callback: BaseCallback
    ) {
        // Checks run in a fixed order, and the first failure is reported through onError and ends
        // the call; the callback is registered only after every check passes. Example: with a
        // network loaded and address 5 recorded for the uuid, if assignUnicastAddress returns
        // false then PROVISIONING_UNICAST_ADDRESS_USED is reported and the node map is never
        // consulted.
        val meshNetwork = getMeshNetwork()
        if (meshNetwork == null) {
            callback.onError(CallbackMsg(MeshState.SDK_NOT_INIT.code, MeshState.SDK_NOT_INIT.msg))
            return
        }
        val uuid = device.uuid?.uppercase()
        if (uuid.isNullOrEmpty()) {
            callback.onError(CallbackMsg(MeshState.NODE_UUID_EMPTY.code, MeshState.NODE_UUID_EMPTY.msg))
            return
        }
        //如果没有调用【setUnprovisionedNodeUnicastAddress】方法设置当前设备的单播地址，则返回错误
        val unicastAddress = unprovisionedNodeUnicastAddressMap[uuid]
        if (unicastAddress == null) {
            callback.onError(
                CallbackMsg(
                    MeshState.PROVISIONING_UNICAST_ADDRESS_IS_NULL.code,
                    MeshState.PROVISIONING_UNICAST_ADDRESS_IS_NULL.msg
                )
            )
            return
        }
        if (!meshNetwork.assignUnicastAddress(unicastAddress)) {
            callback.onError(
                CallbackMsg(
                    MeshState.PROVISIONING_UNICAST_ADDRESS_USED.code,
                    MeshState.PROVISIONING_UNICAST_ADDRESS_USED.msg
                )
            )
            return
        }
        // Looked up in the repository's unprovisioned node map with the same uppercase uuid used
        // for the other maps.
        val unprovisionedMeshNode = mNrfMeshManager.unprovisionedMeshNodeMap[uuid]
        if (unprovisionedMeshNode == null) {
            callback.onError(CallbackMsg(MeshState.NODE_NOT_EXIST.code, MeshState.NODE_NOT_EXIST.msg))
            return
        }

        mProvisioningStatesCallback[uuid] = callback
        LogUtil.printMesh(
            TAG,
            "startProvisioning(),oobMethod->${
                AuthenticationOOBMethods.getAuthenticationMethodName(
                    oobMethod
                )
            }"
        )
        // Static OOB takes its own repository path; every other method value uses the default
        // startProvisioning.
        when (oobMethod) {
            AuthenticationOOBMethods.STATIC_OOB_AUTHENTICATION -> {
                mNrfMeshManager.startProvisioningWithStaticOOB(unprovisionedMeshNode)
            }
            else -> {
                mNrfMeshManager.startProvisioning(unprovisionedMeshNode)
            }
        }
    }

    override fun deleteNode(node: ProvisionedMeshNode, callback: BooleanCallback?) {
        val meshNetwork = getMeshNetwork()
        // Reports false when no network is loaded instead of failing.
        val deleted = meshNetwork?.deleteNode(node) ?: false
        callback?.onResult(deleted)
    }

    override fun resetMeshNetwork() {
        mNrfMeshManager.resetMeshNetwork()
    }

    override fun getMeshNetwork(): MeshNetwork? {
        return mNrfMeshManager.mMeshNetwork
    }

    override fun isConnectedToProxy(): Boolean {
        return mNrfMeshManager.isConnectedToProxy()
    }

    /**
     * Null either when no network is loaded or when the network has no primary key; identifyNode
     * relies on this to refuse work.
     */
    override fun getCurrentNetworkKey(): NetworkKey? {
        val meshNetwork = getMeshNetwork()
        return meshNetwork?.primaryNetworkKey
    }

    override fun setIvIndexChangeListener(listener: (ivIndex: Int) -> Unit) {
        mNrfMeshManager.setIvIndexChangeListener(listener)
    }

    override fun setIvIndex(ivIndex: Int) {
        mNrfMeshManager.setIvIndex(ivIndex)
    }

    override fun setObserver() {
        // For each connection event, only the first match is called: a callback under the event's
        // uuid, then the "connectProxy" callback, then the global one. The lookup uses the uuid
        // exactly as the repository reports it, so it matches keys from connect only when that
        // uuid is uppercase. Example: after connectProxy(device, cb), an event for a uuid with no
        // entry of its own goes to cb. After a success code, cb is removed and later events go to
        // the global callback.
        mNrfMeshManager.setConnectionStateCallback { uuid, connectionState ->
            LogUtil.printMesh(TAG, "connectionState-->${connectionState.msg}")
            when {
                mSingleConnectCallback.containsKey(uuid) -> {
                    mSingleConnectCallback[uuid]?.onConnectState(connectionState)
                    //如果连接成功，则从mSingleConnectCallback中移除callback，如果下次需要单独连接，则继续添加
                    if (connectionState.code == MeshState.COMMON_SUCCESS.code) {
                        mSingleConnectCallback.remove(uuid)
                    }
                }
                mSingleConnectCallback.containsKey("connectProxy") -> {
                    mSingleConnectCallback["connectProxy"]?.onConnectState(connectionState)
                    //如果连接成功，则从mSingleConnectCallback中移除callback，如果下次需要单独连接，则继续添加
                    if (connectionState.code == MeshState.COMMON_SUCCESS.code) {
                        mSingleConnectCallback.remove("connectProxy")
                    }
                }
                else -> mGlobeConnectStateCallback?.onConnectState(connectionState)
            }
        }
        // Events for uuids with no registered callback are dropped. A BooleanCallback gets true at
        // capabilities and at completion. A MapCallback gets a map with code and uuid at each
        // reported stage, plus data where available. Failure reaches onError for any callback
        // type.
        mNrfMeshManager.setProvisioningStateCallback { uuid, provisionerProgress ->
            mProvisioningStatesCallback[uuid]?.let {
                when (provisionerProgress.state) {
                    ProvisioningState.States.PROVISIONING_INVITE -> {
                        LogUtil.printMesh(TAG, "provisionerProgress->Sending provisioning invite...")
                    }
                    ProvisioningState.States.PROVISIONING_CAPABILITIES -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->Provisioning capabilities received..."
                        )
                        when (it) {
                            is BooleanCallback -> it.onResult(true)
                            is MapCallback -> {
                                // element_number is the byte at index 2 of the capabilities
                                // payload, or 0x01 when the payload is null.
                                it.onResult(
                                    mapOf(
                                        "code" to MeshState.COMMON_SUCCESS.code,
                                        "uuid" to uuid,
                                        "element_number" to (provisionerProgress.data?.get(2)
                                            ?: 0x01.toByte())
                                    )
                                )
                            }
                        }
                    }
                    ProvisioningState.States.PROVISIONING_COMPLETE -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->Provisioning complete received..."
                        )
                        // The callback is already held as it, so removing the entries first still
                        // lets it receive this result, while later events for the uuid are
                        // ignored. This also drops any single-connect callback for the same uuid.
                        destroyProvisioningData(uuid)
                        when (it) {
                            is BooleanCallback -> it.onResult(true)
                            is MapCallback -> {
                                it.onResult(
                                    mapOf(
                                        "code" to MeshState.COMMON_SUCCESS.code,
                                        "uuid" to uuid,
                                    )
                                )
                            }
                        }
                    }
                    ProvisioningState.States.PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->Waiting for user authentication input..."
                        )
                        when (it) {
                            is MapCallback -> {
                                // Only a MapCallback hears about this wait, and it receives the
                                // key the repository generates for this uuid under "data"; a
                                // BooleanCallback gets nothing at this stage.
                                val staticOob = mNrfMeshManager.generateConfirmationKey(uuid)
                                it.onResult(
                                    mapOf(
                                        "code" to MeshState.PROVISIONING_AUTHENTICATION_INPUT_WAITING.code,
                                        "uuid" to uuid,
                                        "data" to staticOob,
                                    )
                                )
                            }
                        }

                    }
                    ProvisioningState.States.PROVISIONING_CONFIRMATION_RECEIVED -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->Provisioning confirmation received..."
                        )
                        when (it) {
                            is MapCallback -> {
                                val map = mutableMapOf<String, Any>(
                                    "code" to MeshState.PROVISIONING_CONFIRMATION_RECEIVED.code,
                                    "uuid" to uuid,
                                )
                                // data is added only when the event carries bytes, so the receiver
                                // can get a map with just code and uuid.
                                provisionerProgress.data?.let { bytes ->
                                    val confirmationData =
                                        MeshParserUtils.bytesToHex(bytes, false)
                                    LogUtil.printMesh(
                                        TAG,
                                        "provisioning confirmation received->$confirmationData"
                                    )
                                    map["data"] = confirmationData
                                }
                                it.onResult(map)
                            }
                        }
                    }
                    ProvisioningState.States.PROVISIONING_RANDOM_RECEIVED -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->Provisioning random received..."
                        )
                        when (it) {
                            is MapCallback -> {
                                val map = mutableMapOf<String, Any>(
                                    "code" to MeshState.PROVISIONING_RANDOM_RECEIVED.code,
                                    "uuid" to uuid,
                                )
                                // As with the confirmation stage, the random value is sent as a
                                // hex string only when bytes are present.
                                provisionerProgress.data?.let { bytes ->
                                    val randomData = MeshParserUtils.bytesToHex(bytes, false)
                                    LogUtil.printMesh(
                                        TAG,
                                        "provisioning random received->$randomData"
                                    )
                                    map["data"] = randomData
                                }
                                it.onResult(map)
                            }
                        }
                    }
                    ProvisioningState.States.PROVISIONING_FAILED -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->Provisioning failed received..."
                        )
                        // The callback stays registered after failure; only
                        // destroyProvisioningData or a later completion event removes it.
                        it.onError(CallbackMsg(MeshState.PROVISION_FAILED.code, MeshState.PROVISION_FAILED.msg))
                    }
                    else -> {
                        LogUtil.printMesh(
                            TAG,
                            "provisionerProgress->${provisionerProgress.state}"
                        )
                    }
                }
            }

        }
    }

    /**
     * Forwards the caller's authentication string for this uuid; any reply arrives through the
     * provisioning listener installed by setObserver.
     */
    override fun sendProvisioningAuthentication(uuid: String, authentication: String) {
        mNrfMeshManager.setProvisioningAuthentication(uuid, authentication)
    }

    override fun sendProvisioningConfirmation(
        uuid: String,
        provisioningConfirmationValue: String,
        provisioningRandomConfirmationValue: String
    ) {
        // The two confirmation values go to the repository unchanged, and its following progress
        // events reach the MapCallback registered for this uuid.
        mNrfMeshManager.sendProvisioningConfirmation(
            uuid,
            provisioningConfirmationValue,
            provisioningRandomConfirmationValue
        )
    }

    override fun sendProvisioningData(uuid: String) {
        mNrfMeshManager.sendProvisioningData(uuid)
    }

    override fun getBleMeshManagerList(): List<BleMeshManager> {
        return mNrfMeshManager.getBleMeshManagerList()
    }

    override fun getConnectedBleDevice(): ExtendedBluetoothDevice? {
        return null
    }
}
