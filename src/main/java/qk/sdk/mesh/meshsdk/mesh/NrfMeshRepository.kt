/*
 * Scans for Bluetooth mesh devices, manages their GATT connections and relays mesh PDUs between
 * the mesh library's MeshManagerApi and one BleMeshManager per device. Scan results are sorted by
 * advertised service UUID (provisioning, proxy or other) and handed to the registered listeners of
 * the matching kind. Connections live in bleMeshManagerMap, keyed by the uppercase device UUID,
 * and tempMacUUIDMap turns the MAC address in GATT callbacks back into that UUID. PDUs built by
 * MeshManagerApi come back through sendProvisioningPdu and onMeshPduCreated and are written on the
 * device's manager or on the proxy manager; notifications go the other way through onDataReceived.
 * Connection, provisioning, IV index and message events go to single callbacks, so set these
 * before scanning or connecting.
 */
package qk.sdk.mesh.meshsdk.mesh

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.ParcelUuid
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import no.nordicsemi.android.mesh.IvIndex
import no.nordicsemi.android.mesh.MeshManagerApi
import no.nordicsemi.android.mesh.MeshManagerCallbacks
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.MeshProvisioningStatusCallbacks
import no.nordicsemi.android.mesh.MeshStatusCallbacks
import no.nordicsemi.android.mesh.UnprovisionedBeacon
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode
import no.nordicsemi.android.mesh.transport.ConfigAppKeyAdd
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataGet
import no.nordicsemi.android.mesh.transport.ConfigDefaultTtlGet
import no.nordicsemi.android.mesh.transport.ConfigNetworkTransmitSet
import no.nordicsemi.android.mesh.transport.ControlMessage
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.utils.MeshParserUtils
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.bean.provision.ProvisionerProgress
import qk.sdk.mesh.meshsdk.callback.scan.AbsScanListener
import qk.sdk.mesh.meshsdk.callback.scan.ScanListenerType
import qk.sdk.mesh.meshsdk.callback.scan.ScanProvisioningListener
import qk.sdk.mesh.meshsdk.callback.scan.ScanProxyListener
import qk.sdk.mesh.meshsdk.util.LogUtil
import qk.sdk.mesh.meshsdk.util.Utils

/**
 * nrf sdk中的公共类
 */
class NrfMeshRepository constructor(private val mContext: Context) : MeshManagerCallbacks,
    BleMeshManagerCallbacks, MeshProvisioningStatusCallbacks, MeshStatusCallbacks {
    companion object {
        private const val TAG = "NrfMeshManager"

        /**
         * Passed as the attention timer value to meshManagerApi.identifyNode on both of its paths.
         */
        private const val ATTENTION_TIMER = 5;
    }

    /**
     * Each listener slot holds one callback; calling a setter again replaces the previous one, and
     * a null slot drops the event.
     */
    private var meshMessageCallback: ((MeshMessage) -> Unit)? = null
    private var provisioningStateCallback: ((String, ProvisionerProgress) -> Unit)? = null

    /**
     * Stays null until onNetworkLoaded runs; scan filtering by network identity and setIvIndex do
     * nothing while it is null.
     */
    var mMeshNetwork: MeshNetwork? = null
        private set
    /**
     * Must stay declared above the init block, because property initializers and init blocks run
     * in declaration order and init calls into this API.
     */
    private val meshManagerApi = MeshManagerApi(mContext)
    /**
     * Fallback link for PDUs whose UUID has no entry in bleMeshManagerMap; set by connectProxy, by
     * isConnectedToProxy when it picks a ready device link, and by onProvisioningCompleted.
     */
    private var proxyBleMeshManager: BleMeshManager? = null
    /**
     * Keys are uppercase UUID strings; Kotlin's uppercase() ignores the default locale, so keys
     * made with and without Locale.ROOT match.
     */
    private val bleMeshManagerMap = mutableMapOf<String, BleMeshManager>()//key=uuid
    /**
     * Filled only by connect, so connections opened by connectProxy have no entry and their
     * callbacks report an empty or null UUID; clearBle leaves entries in place and only
     * disconnect(null) empties it.
     */
    private val tempMacUUIDMap = mutableMapOf<String, String>() //key=mac,带冒号,value ->uuid
    /**
     * A node is added on its first provisioning state change and removed when provisioning fails
     * or completes; sendProvisioningData looks nodes up here.
     */
    val unprovisionedMeshNodeMap by lazy { mutableMapOf<String, UnprovisionedMeshNode>() } //key=uuid

    private var ivIndexChangeListener: ((ivIndex: Int) -> Unit)? = null
    private var connectStateCallback: ((uuid: String, msg: CallbackMsg) -> Unit)? = null

    /**
     * Registers this object for all three callback interfaces before loading the network, so
     * onNetworkLoaded can store the result in mMeshNetwork.
     */
    init {
        meshManagerApi.setMeshManagerCallbacks(this)
        meshManagerApi.setProvisioningStatusCallbacks(this)
        meshManagerApi.setMeshStatusCallbacks(this)
        meshManagerApi.loadMeshNetwork()
    }

    fun setIvIndexChangeListener(listener: (ivIndex: Int) -> Unit) {
        this.ivIndexChangeListener = listener
    }

    fun setConnectionStateCallback(cb: (uuid: String, msg: CallbackMsg) -> Unit) {
        this.connectStateCallback = cb
    }

    fun setMeshMessageCallback(cb: (MeshMessage) -> Unit) {
        this.meshMessageCallback = cb
    }

    fun setProvisioningStateCallback(cb: (String, ProvisionerProgress) -> Unit) {
        this.provisioningStateCallback = cb
    }

    /**
     * 开始扫描
     */
    fun startScan(filters: List<UUID>? = null) {
        // Stops any running scan first, so a second call restarts the scan with the new filters
        // instead of registering the same callback twice.
        stopScan()
        // Report delay 0 delivers each advertisement through onScanResult instead of batches, and
        // with hardware filtering off the compat scanner applies the filters itself.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .setUseHardwareFilteringIfSupported(false)

        // A null or empty list means no filter, so every advertisement in range reaches
        // parseScanData.
        val scanFilters = if (filters.isNullOrEmpty()) {
            null
        } else {
            val list = ArrayList<ScanFilter>()
            filters.forEach {
                val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
                list.add(filter)
            }
            list
        }

        BluetoothLeScannerCompat.getScanner().startScan(scanFilters, settings.build(), mScanCallbacks)
        LogUtil.printMesh(TAG, "Ble Scan started")
    }

    /**
     * 停止蓝牙扫描
     */
    fun stopScan() {
        LogUtil.printMesh(NrfMeshRepository.TAG, "stopScan")
        BluetoothLeScannerCompat.getScanner().stopScan(mScanCallbacks)
    }

    /**
     * Created when the object is built; startScan and stopScan must pass this same instance so the
     * scanner can match the stop to the start.
     */
    private val mScanCallbacks = object : ScanCallback() {

        override fun onScanFailed(errorCode: Int) {
            LogUtil.printMesh(TAG, "onScanFailed=>$errorCode")
        }

        // Left empty because the report delay of 0 set in startScan means results are not expected
        // in batches.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            parseScanData(result)
        }
    }

    /**
     * Checks the provisioning UUID first, then the proxy UUID, then anything else, so a record
     * that advertises both mesh services goes only to provisioning listeners. Exceptions are
     * logged and swallowed, so one bad record does not stop the scan callback.
     */
    private fun parseScanData(result: ScanResult) {
        result.scanRecord ?: return

        try {
            val versionService: List<ParcelUuid>? = result.scanRecord!!.serviceUuids
            if (!versionService.isNullOrEmpty() &&
                versionService.contains(ParcelUuid(BleMeshManager.MESH_PROVISIONING_UUID))) {
                //配网设备
                updateProvisioningScanData(result)
            } else if (!result.scanRecord!!.serviceUuids.isNullOrEmpty() &&
                result.scanRecord!!.serviceUuids!!.contains(ParcelUuid(BleMeshManager.MESH_PROXY_UUID))
            ) {
                // With no network loaded or no primary network key, a proxy advertisement is
                // dropped and is not passed to OTHER listeners either.
                mMeshNetwork?.let {
                    it.primaryNetworkKey?.let { netKey ->
                        val networkId = meshManagerApi.generateNetworkId(netKey.key)
                        if (networkId.isNullOrEmpty()) {
                            // This label returns from parseScanData itself, not just from the
                            // enclosing let block.
                            return@parseScanData
                        }
                        val serviceData = Utils.getServiceData(result!!, BleMeshManager.MESH_PROXY_UUID)
                        serviceData?.let { byteArray ->
                            val isAdvertisingWithNetworkIdentity =
                                meshManagerApi.isAdvertisingWithNetworkIdentity(byteArray)
                            // Only proxies advertising a network ID that matches our primary key
                            // are reported; advertisements of any other kind, or from another
                            // network, are silently dropped.
                            if (isAdvertisingWithNetworkIdentity && meshManagerApi.networkIdMatches(
                                    networkId,
                                    byteArray
                                )
                            ) {
                                updateProxyScanData(result!!)
                            }
                        }
                    }
                }
            } else {
                updateOtherScanData(result)
            }
        } catch (e: Exception) {
            LogUtil.printMesh(TAG, "Error=>${e.message}")
        }
    }

    //获取配网类型的广播信息
    private fun updateProvisioningScanData(result: ScanResult) {
        // A null result means the record holds no mesh beacon, and no listener is notified.
        val meshBeaconData = meshManagerApi.getMeshBeaconData(result.scanRecord!!.bytes!!)
        meshBeaconData ?: return
        val meshBeacon = meshManagerApi.getMeshBeacon(meshBeaconData)
        // Only unprovisioned beacons are reported; other beacon types are ignored.
        if (meshBeacon is UnprovisionedBeacon) {
            LogUtil.printMesh(TAG, "onScanResult-->0x1827,device=>${result!!.device}")
            scanDataListeners.forEach { scanListener ->
                run {
                    // A ScanProvisioningListener judges and parses the extracted beacon bytes,
                    // while any other listener typed PROVISIONING gets the full raw advertisement
                    // bytes; in both cases the UUID is uppercased to match the map keys.
                    if (scanListener is ScanProvisioningListener) {
                        if (scanListener.shouldResult(meshBeaconData)) {
                            val extendedBluetoothDevice = ExtendedBluetoothDevice(
                                scanResult = result!!,
                                beacon = meshBeacon,
                                uuid = meshBeacon.uuid.toString().uppercase(),
                                businessDataMap = scanListener.parseBusinessData(meshBeaconData)
                            )
                            scanListener.onResult(extendedBluetoothDevice)
                        }
                    } else {
                        if (scanListener.scanListenerType == ScanListenerType.PROVISIONING) {
                            if (scanListener.shouldResult(result.scanRecord!!.bytes!!)) {
                                val extendedBluetoothDevice = ExtendedBluetoothDevice(
                                    scanResult = result!!,
                                    beacon = meshBeacon,
                                    uuid = meshBeacon.uuid.toString().uppercase(),
                                    businessDataMap = scanListener.parseBusinessData(result.scanRecord!!.bytes!!)
                                )
                                scanListener.onResult(extendedBluetoothDevice)
                            }
                        }
                    }
                }
            }
        }
    }

    //获取代理节点的广播信息
    private fun updateProxyScanData(result: ScanResult) {
        LogUtil.printMesh(TAG, "onScanResult-->0x1828,device->${result!!.device}")
        scanDataListeners.forEach { xtsScanListener ->
            run {
                // A listener matches if it is a ScanProxyListener or has the PROXY type; the
                // result carries only the scan result, with no beacon or business data.
                if (xtsScanListener is ScanProxyListener ||
                    xtsScanListener.scanListenerType == ScanListenerType.PROXY
                ) {
                    if (xtsScanListener.shouldResult(result.scanRecord!!.bytes!!)) {
                        val extendedBluetoothDevice: ExtendedBluetoothDevice =
                            ExtendedBluetoothDevice(scanResult = result!!)
                        xtsScanListener.onResult(extendedBluetoothDevice)
                    }
                }
            }
        }
    }

    //获取其它类型的广播信息
    private fun updateOtherScanData(result: ScanResult) {
        if (result?.scanRecord?.bytes != null) {
            // Only listeners typed OTHER receive these records, with business data parsed from the
            // raw advertisement bytes.
            scanDataListeners.forEach { scanListener ->
                if (scanListener.scanListenerType == ScanListenerType.OTHER) {
                    if (scanListener.shouldResult(result.scanRecord!!.bytes!!) &&
                        scanListener.shouldResult(result.scanRecord!!.bytes!!)
                    ) {
                        val otherData =
                            scanListener.parseBusinessData(result.scanRecord!!.bytes!!)
                        val extendedBluetoothDevice: ExtendedBluetoothDevice =
                            ExtendedBluetoothDevice(
                                scanResult = result!!, businessDataMap = otherData
                            )
                        scanListener.onResult(extendedBluetoothDevice)
                    }
                }
            }
        }
    }

    /**
     * Opens a GATT link to a device that advertised a UUID. Failures are reported through
     * connectStateCallback: COMMON_FAIL with an empty UUID when the UUID is missing, or with the
     * UUID when the Bluetooth device is null.
     */
    fun connect(device: ExtendedBluetoothDevice) {
        val bluetoothDevice = device.device
        val meshNodeUUId = device.uuid?.uppercase(Locale.ROOT)
        if (meshNodeUUId.isNullOrEmpty()) {
            LogUtil.printMesh(TAG, "ExtendedBluetoothDevice uuid is null", LogUtil.Type.E)
            connectStateCallback?.invoke(
                "",
                CallbackMsg(
                    MeshState.COMMON_FAIL.code,
                    MeshState.COMMON_FAIL.msg
                )
            )
        } else {
            if (bluetoothDevice == null) {
                LogUtil.printMesh(TAG, "connect bluetooth device is null", LogUtil.Type.E)
                connectStateCallback?.invoke(
                    meshNodeUUId,
                    CallbackMsg(
                        MeshState.COMMON_FAIL.code,
                        MeshState.COMMON_FAIL.msg
                    )
                )
                return
            }
            LogUtil.printMesh(TAG, "connect(),uuid-->$meshNodeUUId")
            // An existing manager for this UUID is reused, so calling connect again retries on the
            // same link instead of creating a second one.
            var manager = bleMeshManagerMap[meshNodeUUId]
            if (manager == null) {
                // The MAC-to-UUID entry is written before connecting, because every later GATT
                // callback carries only the BluetoothDevice.
                tempMacUUIDMap[device.address] = meshNodeUUId
                manager = BleMeshManager(mContext)
                manager.setGattCallbacks(this)
                bleMeshManagerMap[meshNodeUUId] = manager
            }
            // Retries up to 3 times with a 200 ms delay between attempts before the request fails.
            manager.connect(bluetoothDevice).retry(3, 200).enqueue()
        }
    }


    /**
     * First tears down every link, including per-device ones, and clears all provisioning
     * handlers, then opens a fresh proxy link; the teardown happens even when the device turns out
     * to be null.
     */
    fun connectProxy(extendedBleDevice: ExtendedBluetoothDevice) {
        LogUtil.printMesh(TAG, "connectProxy()->Release old connections")
        disconnect(null)
        if (extendedBleDevice.device == null) {
            LogUtil.printMesh(TAG, "connectProxy()->BluetoothDevice is null")
            return
        }
        proxyBleMeshManager = BleMeshManager(mContext)
        // onProvisioningCompleted disconnects a proxy manager only if it carries this tag.
        proxyBleMeshManager!!.setBleTag("proxy")
        proxyBleMeshManager!!.setGattCallbacks(this@NrfMeshRepository)
        proxyBleMeshManager!!.connect(extendedBleDevice.device!!).retry(3, 200)
            .enqueue()
    }


    /**
     * 断开连接
     */
    fun disconnect(uuid: String?) {
        // A null or empty UUID disconnects the proxy and every device link and forgets all
        // MAC-to-UUID entries; otherwise only the named device is released.
        if (uuid.isNullOrEmpty()) {
            LogUtil.printMesh(NrfMeshRepository.TAG, "disconnect()")

            val disconnectRequest = proxyBleMeshManager?.disconnect()
            disconnectRequest?.enqueue()
            proxyBleMeshManager = null

            bleMeshManagerMap.values.forEach {
                it.disconnect().enqueue()
            }
            bleMeshManagerMap.clear()
            tempMacUUIDMap.clear()
            meshManagerApi.clearMeshProvisioningHandler()

        } else {
            // Uppercased so it matches the bleMeshManagerMap keys.
            val realUUID = uuid.uppercase()
            clearBle(realUUID)
            LogUtil.printMesh(NrfMeshRepository.TAG, "disconnect() uuid->$realUUID")
        }
    }

    /**
     * Releases one device's link and its provisioning handler. If that link is the current proxy,
     * the proxy reference is dropped so later PDUs are not written to a closed connection.
     */
    private fun clearBle(realUUID: String) {
        //清空缓存
        val beMeshManager = bleMeshManagerMap[realUUID]
        if (beMeshManager == proxyBleMeshManager) {
            proxyBleMeshManager = null
        }
        val disconnectRequest = beMeshManager?.disconnect()
        disconnectRequest?.enqueue()
        bleMeshManagerMap.remove(realUUID)
        meshManagerApi.removeMeshProvisioningHandler(realUUID)
    }

    /**
     * 查询当前是否连接上代理节点
     */
    fun isConnectedToProxy(): Boolean {
        // A device link that is ready can serve as the proxy. The map keeps insertion order, so
        // the earliest-connected ready link is promoted, and it stays the proxy after this check.
        return when {
            proxyBleMeshManager?.isDeviceReady == true -> {
                true
            }
            else -> {
                bleMeshManagerMap.entries.forEach { hashMap ->
                    val bleReadyManager = hashMap.value
                    if (bleReadyManager.isDeviceReady) {
                        proxyBleMeshManager = bleReadyManager
                        return true
                    }
                }
                return false
            }
        }
    }

    /**
     * Sends an identify request so the device gets attention. For a non-beacon result the UUID
     * comes from the provisioning service data; if that data is missing nothing is sent.
     */
    fun identifyNode(device: ExtendedBluetoothDevice) {
        if (device.beacon is UnprovisionedBeacon) {
            val unprovisionedBeacon = device.beacon as UnprovisionedBeacon
            meshManagerApi.identifyNode(unprovisionedBeacon.uuid, ATTENTION_TIMER)
        } else {
            val advertisedData: ByteArray? =
                Utils.getServiceData(device.scanResult!!, BleMeshManager.MESH_PROVISIONING_UUID)
            advertisedData?.let {
                val uuid = meshManagerApi.getDeviceUuid(advertisedData)
                meshManagerApi.identifyNode(uuid, ATTENTION_TIMER)
            }
        }
    }

    //region 底层连接回调   BleMeshManagerCallbacks
    override fun onDataReceived(bluetoothDevice: BluetoothDevice, mtu: Int, pdu: ByteArray) {
        // Notifications are routed to MeshManagerApi by UUID; a link opened through connectProxy
        // has no MAC entry, so its UUID is null here.
        LogUtil.printMesh(TAG, "onDataReceived=>${MeshParserUtils.bytesToHex(pdu, false)}")
        val uuid = tempMacUUIDMap[bluetoothDevice.address]
        meshManagerApi.handleNotifications(uuid, mtu, pdu)
    }

    /**
     * Reports completed writes to MeshManagerApi under the device's UUID, resolved the same way as
     * in onDataReceived.
     */
    override fun onDataSent(device: BluetoothDevice, mtu: Int, pdu: ByteArray) {
        LogUtil.printMesh(TAG, "onDataSent")
        val uuid = tempMacUUIDMap[device.address]
        meshManagerApi.handleWriteCallbacks(uuid, mtu, pdu)
    }

    override fun onDeviceConnecting(device: BluetoothDevice) {
        LogUtil.printMesh(TAG, "onDeviceConnecting=>${device.address}")
        // An empty string stands for a device whose MAC was not registered by connect.
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.CONNECTING.code, MeshState.CONNECTING.msg))
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        LogUtil.printMesh(TAG, "onDeviceConnected")
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.DEVICE_CONNECTED.code, MeshState.DEVICE_CONNECTED.msg))
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        LogUtil.printMesh(TAG, "onDeviceDisconnecting")
    }

    /**
     * Releases the manager, so the next connect for this UUID builds a new one; DISCONNECTED is
     * reported in every case, with an empty UUID when the MAC is unknown.
     */
    override fun onDeviceDisconnected(device: BluetoothDevice) {
        LogUtil.printMesh(TAG, "onDeviceDisconnected")
        val uuid = tempMacUUIDMap[device.address]
        var returnUUID = ""
        if (uuid != null) {
            clearBle(uuid)
            returnUUID = uuid
        }
        connectStateCallback?.invoke(returnUUID, CallbackMsg(MeshState.DISCONNECTED.code, MeshState.DISCONNECTED.msg))
    }

    override fun onLinkLossOccurred(device: BluetoothDevice) {
        LogUtil.printMesh(TAG, "Link loss occurred")
    }

    override fun onServicesDiscovered(
        device: BluetoothDevice,
        optionalServicesFound: Boolean
    ) {
        LogUtil.printMesh(TAG, "gatt onServicesDiscovered")
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.DISCOVERED_SERVICE.code, MeshState.DISCOVERED_SERVICE.msg))
    }

    /**
     * COMMON_SUCCESS means the link is ready for PDU writes, which is also when isDeviceReady
     * starts counting it as a proxy candidate.
     */
    override fun onDeviceReady(device: BluetoothDevice) {
        LogUtil.printMesh(TAG, "onDeviceReady")
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.COMMON_SUCCESS.code, MeshState.COMMON_SUCCESS.msg))
    }

    override fun onBonded(device: BluetoothDevice) {
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.DEVICE_BONDED.code, MeshState.DEVICE_BONDED.msg))
    }

    override fun onBondingRequired(device: BluetoothDevice) {
    }

    /**
     * A bonding failure is reported with the same DEVICE_NOT_SUPPORTED code as an unsupported
     * device.
     */
    override fun onBondingFailed(device: BluetoothDevice) {
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.DEVICE_NOT_SUPPORTED.code, MeshState.DEVICE_NOT_SUPPORTED.msg))
    }

    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
        LogUtil.printMesh(
            TAG,
            "onError-->code=>$errorCode,msg=>$message,device=>${device.address}"
        )
    }

    override fun onDeviceNotSupported(device: BluetoothDevice) {
        val uuid = tempMacUUIDMap[device.address] ?: ""
        connectStateCallback?.invoke(uuid, CallbackMsg(MeshState.DEVICE_NOT_SUPPORTED.code, MeshState.DEVICE_NOT_SUPPORTED.msg))
    }
    //endregion 底层连接回调

    //region mesh manager callback

    override fun onNetworkLoaded(meshNetwork: MeshNetwork) {
        LogUtil.printMesh(TAG, "onNetworkLoaded")
        this.mMeshNetwork = meshNetwork
        // When no provisioner is selected, the first one in the list is marked last-selected and
        // chosen; an empty or null list leaves none selected.
        if (!meshNetwork.isProvisionerSelected) {
            val provisioners = meshNetwork.provisioners
            if (provisioners != null) {
                if (provisioners.size > 0) {
                    val provisioner = provisioners[0]
                    provisioner.isLastSelected = true
                    mMeshNetwork?.selectProvisioner(provisioner)
                }
            }
        }
    }

    /**
     * Provisioning PDUs go only over the device's own link, never through the proxy; if there is
     * no link, PROVISIONING_FAILED is reported for the UUID instead.
     */
    override fun sendProvisioningPdu(meshNode: UnprovisionedMeshNode, pdu: ByteArray) {
        val uuid = meshNode.deviceUuid.toString().uppercase()
        val bleMeshManager = bleMeshManagerMap[uuid]
        if (bleMeshManager == null) {
            LogUtil.e(TAG, "sendProvisioningPdu(),bleMeshManager is null,uuid-->$uuid")
            provisioningStateCallback?.invoke(
                uuid,
                ProvisionerProgress(ProvisioningState.States.PROVISIONING_FAILED)
            )
        } else {
            bleMeshManager.sendPdu(pdu)
        }
    }

    /**
     * Uses the device's own link if there is one, otherwise the proxy; with neither, the PDU is
     * dropped without notice.
     */
    override fun onMeshPduCreated(uuid: String, pdu: ByteArray) {
        val realUUID = uuid.uppercase()
        val bleMeshManager = bleMeshManagerMap[realUUID]
        if (bleMeshManager == null) {
            //需要通过ProxyManager来发送
            proxyBleMeshManager?.sendPdu(pdu)
        } else {
            bleMeshManager?.sendPdu(pdu)
        }
    }

    /**
     * Tries the device link first, then the proxy, then the default size; for example, an unknown
     * UUID with no proxy gets MTU_SIZE_DEFAULT.
     */
    override fun getMtu(uuid: String): Int {
        val realUUID = uuid.uppercase(Locale.ROOT)
        val bleMeshManager = bleMeshManagerMap[realUUID]
            ?: return proxyBleMeshManager?.maximumPacketSize ?: BleMeshManager.MTU_SIZE_DEFAULT
        return bleMeshManager.maximumPacketSize
    }

    /**
     * Forwards IV index changes reported by the library to the listener set in
     * setIvIndexChangeListener.
     */
    override fun ivIndexChanged(ivIndex: Int) {
        ivIndexChangeListener?.invoke(ivIndex)
    }

    override fun onBlockAcknowledgementProcessed(dst: Int, message: ControlMessage) {
        LogUtil.d(TAG, "onBlockAcknowledgementProcessed(),dst->$dst")
    }

    override fun onBlockAcknowledgementReceived(src: Int, message: ControlMessage) {
        LogUtil.d(TAG, "onBlockAcknowledgementReceived(),src->$src")
    }

    /**
     * Only logs a few configuration message types, and does so only when dst is a node of the
     * loaded network.
     */
    override fun onMeshMessageProcessed(dst: Int, meshMessage: MeshMessage) {
        mMeshNetwork?.let {
            val node = mMeshNetwork?.getNode(dst)
            node ?: return
            if (meshMessage is ConfigCompositionDataGet) {
                LogUtil.d(TAG, "onMeshMessageProcessed(),meshMessage->ConfigCompositionDataGet")
            } else if (meshMessage is ConfigDefaultTtlGet) {
                LogUtil.d(TAG, "onMeshMessageProcessed(),meshMessage->ConfigDefaultTtlGet")
            } else if (meshMessage is ConfigAppKeyAdd) {
                LogUtil.d(TAG, "onMeshMessageProcessed(),meshMessage->ConfigAppKeyAdd")
            } else if (meshMessage is ConfigNetworkTransmitSet) {
                LogUtil.d(
                    TAG,
                    "onMeshMessageProcessed(),meshMessage->ConfigNetworkTransmitSet"
                )
            }
        }
    }

    /**
     * Every decoded message goes to the single message callback; the source address is not passed
     * on.
     */
    override fun onMeshMessageReceived(src: Int, meshMessage: MeshMessage) {
        this.meshMessageCallback?.invoke(meshMessage)
    }

    override fun onMessageDecryptionFailed(meshLayer: String, errorMessage: String) {
        LogUtil.printMesh(TAG, "Decryption failed in $meshLayer : $errorMessage")
    }

    //endregion mesh manager callback

    //region mesh api
    /**
     * 重置网络
     */
    fun resetMeshNetwork() {
        meshManagerApi.resetMeshNetwork()
    }

    /**
     * 根据请求消息创建pdu
     */
    fun createMeshPdu(dst: Int, message: MeshMessage) {
        meshManagerApi.createMeshPdu(dst, message)
    }

    /**
     * //配网部分
     * 1.此函数启动预配。使用此方法之前应该知道设备的功能
     * 2.设置通过{@link #setProvisioningAuthentication(String, String)}
     */
    fun startProvisioningWithStaticOOB(node: UnprovisionedMeshNode) {
        meshManagerApi.startProvisioningWithStaticOOB(node);
    }

    /**
     * 生成配网确认密钥
     */
    fun generateConfirmationKey(uuid: String): String {
        return meshManagerApi.generateConfirmationKey(uuid);
    }

    /**
     * 保存认证密钥
     */
    fun setProvisioningAuthentication(uuid: String, authentication: String) {
        meshManagerApi.setProvisioningAuthentication(uuid, authentication);
    }

    /**
     * Passes both confirmation values through to MeshManagerApi unchanged.
     */
    fun sendProvisioningConfirmation(uuid: String, provisioningConfirmationValue: String, provisioningRandomConfirmationValue: String) {
        meshManagerApi.sendProvisioningConfirmation(uuid, provisioningConfirmationValue, provisioningRandomConfirmationValue)
    }

    /**
     * 入网中发送数据
     */
    fun sendProvisioningData(uuid: String) {
        // Does nothing unless onProvisioningStateChanged has already stored this node under the
        // same UUID string, so the caller must pass it in uppercase form.
        val unprovisionedMeshNode: UnprovisionedMeshNode =
            unprovisionedMeshNodeMap[uuid] ?: return
        meshManagerApi.sendProvisioningData(unprovisionedMeshNode)
    }

    /**
     * 此函数启动配网
     */
    fun startProvisioning(
        unprovisionedMeshNode: UnprovisionedMeshNode
    ) {
        meshManagerApi.startProvisioning(unprovisionedMeshNode);
    }

    /**
     * A copy-on-write list lets listeners be added or removed while scan callbacks iterate over
     * it; each loop sees a snapshot.
     */
    private val scanDataListeners by lazy { CopyOnWriteArrayList<AbsScanListener>() }

    fun registerScanDataListener(scanListener: AbsScanListener) {
        scanDataListeners.add(scanListener)
    }

    fun unRegisterScanDataListener(scanListener: AbsScanListener) {
        scanDataListeners.remove(scanListener)
    }

    fun clearScanDataListener() {
        scanDataListeners.clear()
    }

    /**
     * Returns a separate list, so later connects and disconnects do not change what the caller
     * holds.
     */
    fun getBleMeshManagerList(): List<BleMeshManager> {
        val list = mutableListOf<BleMeshManager>()
        bleMeshManagerMap.values.forEach {
            list.add(it)
        }
        return list
    }

    /**
     * The index only moves forward: with a current index of 5, passing 7 applies 7 and stamps the
     * current time, while passing 5 or 3 is ignored. Nothing happens before the network loads.
     */
    fun setIvIndex(ivIndex: Int) {
        LogUtil.printMesh(TAG, "set ivIndex: $ivIndex")
        mMeshNetwork?.let {
            if (ivIndex > it.ivIndex.ivIndex) {
                it.setIvIndex(IvIndex(ivIndex.toInt(), false, Calendar.getInstance()))
                LogUtil.printMesh(TAG, "Applying: ${it.ivIndex.ivIndex}")
            }
        }
    }

    //endregion mesh api

    //region MeshProvisioningStatusCallbacks
    override fun onProvisioningStateChanged(
        meshNode: UnprovisionedMeshNode,
        state: ProvisioningState.States,
        data: ByteArray?
    ) {

        // The node is stored the first time it is seen, so sendProvisioningData can find it by
        // UUID later.
        val uuid = meshNode.deviceUuid.toString().uppercase()
        if (!unprovisionedMeshNodeMap.containsKey(uuid)) {
            unprovisionedMeshNodeMap[uuid] = meshNode
        }
        LogUtil.printMesh(TAG, "onProvisioningStateChanged-->${state.name}")
        // The progress state is rebuilt from the state's status code before being passed on.
        val provisionerStateData =
            ProvisionerProgress(state = ProvisioningState.States.fromStatusCode(state.state), data = data)
        provisioningStateCallback?.invoke(uuid, provisionerStateData)
    }

    /**
     * Forgets the node, so a later sendProvisioningData for it does nothing, then reports the
     * failure state.
     */
    override fun onProvisioningFailed(
        meshNode: UnprovisionedMeshNode,
        state: ProvisioningState.States,
        data: ByteArray
    ) {
        val uuid = meshNode.deviceUuid.toString().uppercase()
        unprovisionedMeshNodeMap.remove(uuid)
        val provisionerStateData = ProvisionerProgress(state = ProvisioningState.States.fromStatusCode(state.state), data = data)
        provisioningStateCallback?.invoke(uuid, provisionerStateData)
    }

    /**
     * After provisioning, a separate link tagged proxy is closed and the new node's own link
     * becomes the proxy, so follow-up configuration PDUs travel over the connection used for
     * provisioning. If that UUID has no link, the proxy becomes null.
     */
    override fun onProvisioningCompleted(
        meshNode: ProvisionedMeshNode,
        state: ProvisioningState.States,
        data: ByteArray
    ) {
        val uuid: String = meshNode.getUuid().uppercase()
        unprovisionedMeshNodeMap.remove(uuid)
        // The tag check leaves untouched any device link that isConnectedToProxy promoted to
        // proxy.
        if (proxyBleMeshManager != null && proxyBleMeshManager!!.bleTag == "proxy") {
            proxyBleMeshManager!!.disconnect().enqueue()
        }
        proxyBleMeshManager = bleMeshManagerMap[uuid]
        meshManagerApi.removeMeshProvisioningHandler(uuid)
        val provisionerStateData =
            ProvisionerProgress(state = ProvisioningState.States.fromStatusCode(state.state), data = data)
        provisioningStateCallback?.invoke(uuid, provisionerStateData)
    }

    //region MeshStatusCallbacks
    override fun onTransactionFailed(dst: Int, hasIncompleteTimerExpired: Boolean) {
    }

    /**
     * Unknown PDUs are ignored and not reported to any callback.
     */
    override fun onUnknownPduReceived(src: Int, accessPayload: ByteArray) {
    }
    //endregion MeshStatusCallbacks
}
