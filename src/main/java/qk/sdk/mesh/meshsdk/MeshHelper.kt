/*
 * Provides one process-wide entry point over the Nordic mesh library. init wires a single
 * NrfMeshRepository into a connection observer and a message observer, and most public calls
 * delegate to those two. Keys, groups and nodes are read and changed on the MeshNetwork that the
 * connection observer returns, and importMeshNetwork rebuilds keys and nodes from JSON. Outgoing
 * PDUs either go straight through realSendMessage or are queued in messageQueue, where one
 * background worker drains them with a pause of meshMessageInterval. When a send has a key and a
 * callback, it is registered with MeshHandler. init must run before any call that touches
 * meshConnection or meshMessage, because both are lateinit.
 */
package qk.sdk.mesh.meshsdk

import android.app.Application

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import no.nordicsemi.android.mesh.AllocatedGroupRange
import no.nordicsemi.android.mesh.ApplicationKey
import no.nordicsemi.android.mesh.Features
import no.nordicsemi.android.mesh.Group
import no.nordicsemi.android.mesh.MeshNetwork
import no.nordicsemi.android.mesh.NetworkKey
import no.nordicsemi.android.mesh.NodeKey
import no.nordicsemi.android.mesh.models.VendorModel
import no.nordicsemi.android.mesh.transport.ConfigAppKeyAdd
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataGet
import no.nordicsemi.android.mesh.transport.ConfigNodeReset
import no.nordicsemi.android.mesh.transport.ConfigProxyGet
import no.nordicsemi.android.mesh.transport.Element
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.MeshModel
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode
import no.nordicsemi.android.mesh.transport.ProxyConfigAddAddressToFilter
import no.nordicsemi.android.mesh.transport.VendorModelMessageUnacked
import no.nordicsemi.android.mesh.utils.AddressArray
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods
import no.nordicsemi.android.mesh.utils.MeshAddress
import no.nordicsemi.android.mesh.utils.MeshParserUtils.bytesToHex
import no.nordicsemi.android.mesh.utils.MeshParserUtils.formatUuid
import no.nordicsemi.android.mesh.utils.MeshParserUtils.isUuidPattern
import no.nordicsemi.android.mesh.utils.MeshParserUtils.toByteArray

import org.json.JSONObject

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshMsgSender
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BaseCallback
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.ConnectCallback
import qk.sdk.mesh.meshsdk.callback.IDeviceMessageCallBack
import qk.sdk.mesh.meshsdk.callback.MapCallback
import qk.sdk.mesh.meshsdk.callback.mesh.IMeshConnection
import qk.sdk.mesh.meshsdk.callback.mesh.IMeshMessage
import qk.sdk.mesh.meshsdk.callback.scan.AbsScanListener
import qk.sdk.mesh.meshsdk.mesh.BleMeshManager
import qk.sdk.mesh.meshsdk.mesh.NrfMeshRepository
import qk.sdk.mesh.meshsdk.service.MeshConnectionObserver
import qk.sdk.mesh.meshsdk.service.MeshMessageObserver
import qk.sdk.mesh.meshsdk.util.LogUtil
import qk.sdk.mesh.meshsdk.util.Utils

object MeshHelper {
    private const val TAG = "MeshHelper"
    /**
     * Default timeout for sendMessage and sendTargetDeviceMessage, and the fixed timeout used by
     * resetNode(String).
     */
    private const val TIMEOUT_MILLIS = 1500L
    /**
     * Appended to a callback key in realSendMessage when the sender is not auto-removed;
     * removeMessageCallback appends the same suffix so that both keys match.
     */
    const val callbackTag = "manual"
    /**
     * Receiver for log lines, set through setLogCallback; null while nobody listens.
     */
    internal var logCallback: ((callbackTag: String, log: String) -> Unit)? = null
    /**
     * Read by combineAttTypeAndAttValue: when true, a 4-character attribute type has its two bytes
     * swapped.
     */
    internal var attrTypeLittleEndian = true  //特征值是否采用小端模式，默认为true

    var COMPANY_IDENTIFIER = 0x0922 //公司标识
        private set
    /**
     * Derived by shifting the company identifier into the upper 16 bits, e.g. 0x0922 shl 16 =
     * 0x09220000. It is computed once here and is only recomputed by init when an identifier is
     * passed in.
     */
    var CUSTOM_MODEL_ID = COMPANY_IDENTIFIER shl 16 //mesh模型id
        private set

    /**
     * Holds the last transaction id handed out by generateTid; it stays null until initTid runs,
     * which both init and generateTid trigger.
     */
    private var tidAtomic: AtomicInteger? = null
    /**
     * Set once in init; every scan, connect, key and network call goes through it, so calling any
     * of those before init throws UninitializedPropertyAccessException.
     */
    private lateinit var meshConnection: IMeshConnection
    /**
     * Pause in ms that the queue worker sleeps after each queued send; setMeshMessageInterval can
     * only raise it.
     */
    private var meshMessageInterval = 150L

    /**
     * FIFO shared by sendMessage, which adds to it, and the worker started in init, which takes
     * from it; it has no capacity bound, so offer does not block.
     */
    private val messageQueue: LinkedBlockingQueue<MeshMsgSender> by lazy { LinkedBlockingQueue() }
    /**
     * Serves only as the monitor for synchronized in importMeshNetwork; its contents play no part.
     */
    private val importMeshNetworkLock: ByteArray by lazy { ByteArray(0) }//导入mesh操作锁，避免并发导入导致错乱。

    /**
     * @param application Application
     * @param companyIdentifierHex 公司标识，16进制，示例：0x0922
     *
     */
    @JvmOverloads
    fun init(application: Application, logEnable: Boolean = false, companyIdentifierHex: Int? = null) {
        // The isInit guard makes init take effect once: later calls, even with a different company
        // identifier or log flag, change nothing and start no second worker.
        if (isInit) {
            return
        }
        LogUtil.enableMeshLog(logEnable)
        // When an identifier is given, it replaces the default and the model id is recomputed from
        // it, e.g. 0x1234 gives 0x12340000. This happens before any VendorModel is built from
        // CUSTOM_MODEL_ID.
        companyIdentifierHex?.let {
            COMPANY_IDENTIFIER = it
            CUSTOM_MODEL_ID = COMPANY_IDENTIFIER.shl(16)
        }
        // One repository is shared by the connection observer and the message observer, so both
        // work on the same network and connection state.
        val repository = NrfMeshRepository(application)
        val meshConnectionObserver = MeshConnectionObserver(repository)
        meshConnection = meshConnectionObserver
        // setObserver and observeReceiverMsg start listening on the repository before isInit is
        // set.
        meshConnectionObserver.setObserver()

        val meshMessageObserver = MeshMessageObserver(repository)
        meshMessage = meshMessageObserver
        meshMessageObserver.observeReceiverMsg()

        // Seeds the transaction id counter before the first message can be sent.
        initTid()
        isInit = true
        LogUtil.printMesh(TAG, "mesh init success.")

        // A single worker drains messageQueue in FIFO order and sends one message at a time. It
        // waits for the next message, then sleeps meshMessageInterval after sending it.
        Executors.newCachedThreadPool().execute {
            // The loop has no exit, so this thread stays for the life of the process.
            while (true) {
                messageQueue.take().let {
                    //默认情况下，每间隔150ms，调用realSendMessage发送一次mesh消息
                    realSendMessage(it)
                    Thread.sleep(meshMessageInterval)
                }
            }
        }
    }

    //设置sdk发送mesh消息的间隔ms，默认值为150ms
    fun setMeshMessageInterval(intervalMillisecond: Long) {
        // Only larger values are kept: with the default of 150, a call with 100 or 150 changes
        // nothing, while 300 raises the pause to 300.
        if (intervalMillisecond <= meshMessageInterval) return
        meshMessageInterval = intervalMillisecond
    }

    //设置特征值模式，是否采用小端模式
    fun setAttrTypeLittleEndian(useLittleEndian: Boolean) {
        // Affects only later calls to combineAttTypeAndAttValue; payloads built earlier are not
        // changed.
        attrTypeLittleEndian = useLittleEndian
    }

    /**
     * Set at the end of init and checked at its start, so initialisation runs only once.
     */
    private var isInit = false

    /**
     * Single subscriber for device messages; each subscribeMeshDownMessage call replaces it and
     * unSubscribeMeshDownMessage clears it.
     */
    internal var mDownStreamCallback: IDeviceMessageCallBack? = null

    /**
     * Set once in init; it sends every PDU for realSendMessage and sendGroupMessage.
     */
    private lateinit var meshMessage: IMeshMessage
    /**
     * Minimum growth in sequence number between two listener notifications in realSendMessage; set
     * by subscribeMeshMessageSequenceState.
     */
    private var meshMsgSequenceUpdateInterval = 50
    /**
     * Sequence number at the last notification; realSendMessage measures the current sequence
     * against it.
     */
    private var oldSequence = 0
    /**
     * Only one sequence listener is held; a new subscription replaces the old one.
     */
    private var messageSequenceUpdateCallback: BooleanCallback? = null
    /**
     * Reports a state in the shape each callback type expects. A MapCallback gets a map with code
     * and message keys, and a BooleanCallback gets result, which defaults to false. Any other
     * BaseCallback receives nothing.
     */
    internal fun callback(callback: BaseCallback, meshState: MeshState, result: Boolean = false) {
        if (callback is MapCallback) {
            val data = HashMap<String, Any>()
            data["code"] = meshState.code
            data["message"] = meshState.msg
            callback.onResult(data)
        } else if (callback is BooleanCallback) {
            callback.onResult(result)
        }
    }

    //mesh attr message config map
    internal var meshMessageConfigMap: ConcurrentHashMap<String, Int>? = null

    /**
     * Replaces any earlier log receiver.
     */
    fun setLogCallback(logCallback: (callbackTag: String, log: String) -> Unit) {
        MeshHelper.logCallback = logCallback
    }

    fun setAttrConfig(map: Map<String, Int>) {
        // The map is created on first use and later calls merge into it, so a key given again
        // takes the newer value.
        if (meshMessageConfigMap == null) {
            meshMessageConfigMap = ConcurrentHashMap()
        }
        meshMessageConfigMap?.putAll(map)
    }

    /**
     * Writes the same address into the selected provisioner and into the node that represents it,
     * found by provisioner uuid; without a loaded network nothing happens.
     */
    fun setProvisionUnicastAddress(unicastAddress: Int) {
        getMeshNetwork()?.let {
            //保证所有本地创建的netKey里面的provision地址一致。
            it.selectedProvisioner.assignProvisionerAddress(unicastAddress)
            //保证所有的node里面的provision地址一致。
            it.getNode(it.selectedProvisioner.provisionerUuid)?.setUnicastAddress(unicastAddress)
        }
    }

    /**
     * Returns the sequence number of the provisioner's own node, or -1 when there is no network or
     * no such node.
     */
    fun getMeshMessageSequence(): Int {
        getMeshNetwork()?.let {
            it.getNode(it.selectedProvisioner.provisionerUuid)?.let { node ->
                return node.sequenceNumber
            }
        }
        return -1
    }

    /**
     * Values at or above 0xFFFF00 are stored as 0, e.g. 0xFFFF10 becomes 0 while 0xFFFEFF is kept.
     * With no network or no node, nothing changes.
     */
    fun setMeshMessageSequence(sequence: Int) {
        getMeshNetwork()?.let {
            it.getNode(it.selectedProvisioner.provisionerUuid)
                ?.setSequenceNumber(if (sequence >= 0xFFFF00) 0 else sequence)
        }
    }

    fun registerScanDataListener(scanListener: AbsScanListener) {
        meshConnection.registerScanDataListener(scanListener)
    }

    fun unRegisterScanDataListener(scanListener: AbsScanListener) {
        meshConnection.unRegisterScanDataListener(scanListener)
    }

    /**
     * Replaces any earlier subscriber; only one is held.
     */
    fun subscribeMeshDownMessage(callback: IDeviceMessageCallBack) {
        mDownStreamCallback = callback
    }

    fun unSubscribeMeshDownMessage() {
        mDownStreamCallback = null
    }

    fun subscribeConnectState(callback: ConnectCallback) {
        meshConnection.setConnectStateCallback(callback)
    }

    fun unSubscribeConnectState() {
        meshConnection.unRegisterConnectListener()
    }

    /**
     * The interval is checked against sequence growth in realSendMessage, e.g. 50 means the
     * listener is called at a send once the sequence has grown by at least 50 since the last call.
     */
    fun subscribeMeshMessageSequenceState(
        sequenceUpdateInterval: Int,
        callback: BooleanCallback
    ) {
        messageSequenceUpdateCallback = callback
        meshMsgSequenceUpdateInterval = sequenceUpdateInterval
    }

    fun startScan() {
        meshConnection.startScan()
    }

    fun stopScan() {
        meshConnection.stopScan()
    }

    //获取下一个可用单播地址
    fun getNextAvailableUnicastAddress(): Int {
        // Asks the network for an address of one element for the selected provisioner; -1 means no
        // network is loaded.
        return getMeshNetwork()?.let {
            it.nextAvailableUnicastAddress(1, it.selectedProvisioner)
        } ?: -1
    }

    fun setUnprovisionedNodeUnicastAddress(
        uuid: String,
        unicastAddress: Int,
        callback: BooleanCallback
    ) {
        // The accepted range is MeshAddress.DEFAULT_UNICASET_ADDRESS through 0x7FFF. Outside it,
        // the callback gets PROVISIONING_UNICAST_ADDRESS_INVALID and nothing is passed on.
        if (unicastAddress < MeshAddress.DEFAULT_UNICASET_ADDRESS || unicastAddress > 0x7FFF) {
            callback.onError(
                CallbackMsg(
                    MeshState.PROVISIONING_UNICAST_ADDRESS_INVALID.code,
                    MeshState.PROVISIONING_UNICAST_ADDRESS_INVALID.msg
                )
            )
            return
        }
        meshConnection.setUnprovisionedNodeUnicastAddress(uuid, unicastAddress)
        // Reports true right after handing the address over; it does not wait for provisioning to
        // use it.
        callback.onResult(true)
    }

    fun deviceProvisioning(device: ExtendedBluetoothDevice, callback: MapCallback) {
        // Provisioning starts from a connection whose ProvisioningConnectCallback carries both the
        // device and the caller's callback.
        connect(device, ProvisioningConnectCallback(device, callback))
    }

    //连接主要用作配网实现
    fun connect(device: ExtendedBluetoothDevice, callback: ConnectCallback) {
        meshConnection.connect(device, callback)
    }

    //连接代理，用于控制mesh设备
    fun connectProxy(device: ExtendedBluetoothDevice, callback: ConnectCallback?) {
        meshConnection.connectProxy(device, callback)
    }

    //发现
    fun identifyNode(device: ExtendedBluetoothDevice, callback: BaseCallback) {
        // Any stored node with the device's uuid is deleted first, without a callback, so
        // identification starts with no provisioned node for that uuid. A device without a uuid
        // skips this step.
        device.uuid?.let {
            getNodeByIdentify(it)?.let { node ->
                meshConnection.deleteNode(node, null)
            }
        }
        meshConnection.identifyNode(device, callback)
    }

    fun startProvision(
        device: ExtendedBluetoothDevice,
        oobMethod: AuthenticationOOBMethods,
        callback: BaseCallback
    ) {
        // Authenticated (OOB) provisioning is only accepted with a MapCallback. Any other callback
        // type combined with an OOB method gets PROVISIONING_OOB_CALLBACK, and provisioning does
        // not start.
        if (oobMethod == AuthenticationOOBMethods.NO_OOB_AUTHENTICATION || callback is MapCallback) {
            meshConnection.startProvisioning(device, oobMethod, callback)
        } else {
            callback.onError(
                CallbackMsg(
                    MeshState.PROVISIONING_OOB_CALLBACK.code,
                    MeshState.PROVISIONING_OOB_CALLBACK.msg
                )
            )
        }

    }

    fun sendProvisioningAuthentication(uuid: String, authentication: String) {
        meshConnection.sendProvisioningAuthentication(uuid, authentication)
    }

    fun sendProvisioningConfirmation(
        uuid: String,
        provisioningConfirmationValue: String,
        provisioningRandomConfirmationValue: String
    ) {
        meshConnection.sendProvisioningConfirmation(
            uuid,
            provisioningConfirmationValue,
            provisioningRandomConfirmationValue
        )
    }

    fun sendProvisioningData(uuid: String) {
        meshConnection.sendProvisioningData(uuid)
    }

    fun bindApplicationKey(deviceIdentify: String, callback: BaseCallback) {
        // Fails early, in this order: unknown node, no current network key, then no application
        // key bound to that network key.
        val node = getNodeByIdentify(deviceIdentify) ?: let {
            callback.onError(CallbackMsg(MeshState.NODE_NOT_EXIST.code, MeshState.NODE_NOT_EXIST.msg))
            return
        }
        val networkKey = getCurrentNetworkKey() ?: let {
            LogUtil.printMesh(TAG, "networkKey is null")
            callback.onError(CallbackMsg(MeshState.NET_KEY_IS_NULL.code, MeshState.NET_KEY_IS_NULL.msg))
            return
        }
        // The key is turned into hex so it can be matched against the network's keys by string.
        val networkKeyStr = bytesToHex(networkKey.key, false)
        val applicationKeys = getAppKeyByNetworkKey(networkKeyStr)
        if (applicationKeys.isEmpty()) {
            callback.onError(
                CallbackMsg(MeshState.APP_KEY_IS_NULL.code, MeshState.APP_KEY_IS_NULL.msg)
            )
            return
        }
        // Only the first bound application key is added to the node.
        val applicationKey = applicationKeys[0]
        val bindKeyCallback = BindKeyCallback(node, applicationKey, callback)
        // The callback key is the node's unicast address plus a fixed hex suffix, e.g. address 5
        // gives 5_8003. Because auto-removal is off, realSendMessage extends it to 5_8003manual.
        val callbackKey = String.format(node.unicastAddress.toString() + "_%02X", 0x8003)
        // Sent directly rather than through the queue, so it skips meshMessageInterval; it retries
        // and times out after 5000 ms.
        realSendMessage(
            MeshMsgSender(
                callbackKey,
                node.unicastAddress,
                ConfigAppKeyAdd(networkKey, applicationKey),
                bindKeyCallback,
                isRetry = true,
                isTimeout = true,
                5000L,
                false
            )
        )
    }

    /**
     * Sends the composition data request straight away. CompositionDataCallback receives the node,
     * the caller's callback and appKeyIndex. The key is built the same way as in
     * bindApplicationKey, e.g. address 5 gives 5_02, and it gets the manual suffix because
     * auto-removal is off.
     */
    internal fun getCompositionData(
        node: ProvisionedMeshNode,
        appKeyIndex: Int,
        callback: BaseCallback
    ) {
        val compositionDataCallback = CompositionDataCallback(node, callback, appKeyIndex)
        val callbackKey = String.format(node.unicastAddress.toString() + "_%02X", 0x02)
        realSendMessage(
            MeshMsgSender(
                callbackKey,
                node.unicastAddress,
                ConfigCompositionDataGet(),
                compositionDataCallback,
                true,
                true,
                5000L,
                false
            )
        )
    }

    /**
     * Asks a node for its proxy state directly, with retry and a 2000 ms timeout. The callback
     * key, e.g. 5_8014 for address 5, gets the manual suffix because auto-removal is off.
     */
    fun getGattProxyStatus(unicastAddress: Int, callback: BooleanCallback) {
        val callbackKey = String.format(unicastAddress.toString() + "_%02X", 0x8014)
        realSendMessage(
            MeshMsgSender(
                callbackKey,
                unicastAddress,
                ConfigProxyGet(),
                callback,
                isRetry = true,
                isTimeout = true,
                timeoutMillis = 2000,
                false
            )
        )
    }

    //销毁配网数据
    fun destroyProvisioningData(uuid: String? = null) {
        meshConnection.destroyProvisioningData(uuid)
    }

    fun isConnected(): Boolean {
        return meshConnection.isConnectedToProxy()
    }

    fun getConnectedBleDevice(): ExtendedBluetoothDevice? {
        return meshConnection.getConnectedBleDevice()
    }

    fun disConnect(uuid: String? = null) {
        meshConnection.disConnect(uuid)
    }

    fun getAllNode(): List<ProvisionedMeshNode>? {
        return getMeshNetwork()?.nodes
    }

    /**
     * Matches a node either by its full uuid, ignoring case, or by comparing
     * Utils.getAddressIdByUUID of that uuid with the identifier after its colons are removed. The
     * first match in node order wins.
     */
    fun getNodeByIdentify(deviceIdentify: String): ProvisionedMeshNode? {
        val identify = deviceIdentify.replace(":", "")
        getAllNode()?.forEach {
            val uuid = it.uuid
            val addressIdByUUID = Utils.getAddressIdByUUID(uuid)
            if (uuid.equals(deviceIdentify, true) || addressIdByUUID.equals(identify, true)) {
                return it
            }
        }
        return null
    }

    fun getNodeByUnicastAddress(unicastAddress: Int): ProvisionedMeshNode? {
        return getMeshNetwork()?.getNode(unicastAddress)
    }

    fun isNodeExists(deviceIdentify: String): Boolean {
        return getNodeByIdentify(deviceIdentify) != null
    }

    fun deleteNode(node: ProvisionedMeshNode?, callback: BooleanCallback? = null) {
        node?.let { meshConnection.deleteNode(it, callback) }
    }

    /**
     * Reports NODE_NOT_EXIST through the callback when no node matches; with a null callback the
     * failure goes unreported.
     */
    fun deleteNode(deviceIdentify: String, callback: BooleanCallback? = null) {
        val node = getNodeByIdentify(deviceIdentify)
        if (node == null) {
            callback?.onError(CallbackMsg(MeshState.NODE_NOT_EXIST.code, MeshState.NODE_NOT_EXIST.msg))
            return
        }
        meshConnection.deleteNode(node, callback)
    }

    //重置节点
    fun resetNode(node: ProvisionedMeshNode?) {
        // Queued with an empty callback key, so realSendMessage registers no callback and no reply
        // is tracked.
        if (node != null) {
            sendMessage("", node.unicastAddress, ConfigNodeReset())
        }
    }

    fun resetNode(deviceIdentify: String, callback: BooleanCallback? = null) {
        val node = getNodeByIdentify(deviceIdentify)
        if (node == null) {
            callback?.onError(CallbackMsg(MeshState.NODE_NOT_EXIST.code, MeshState.NODE_NOT_EXIST.msg))
            return
        }
        //添加移除节点操作，返回重置成功的消息
        val callbackKey = String.format(node.unicastAddress.toString() + "_%02X", 0x804A)
        // Sent directly with no retry and a 1500 ms timeout; with auto-removal off, the key
        // becomes e.g. 5_804Amanual for address 5.
        realSendMessage(
            MeshMsgSender(
                callbackKey,
                node.unicastAddress,
                ConfigNodeReset(),
                callback,
                isRetry = false,
                isTimeout = true,
                TIMEOUT_MILLIS,
                false
            )
        )
    }

    @Deprecated(message = "名称不唯一，后续弱化组播名称，建议使用[createGroup(Int, String?)]")
    fun createGroup(groupName: String, groupAdd: Int): Boolean {
        // Forwards to the address-first overload with the arguments swapped.
        return createGroup(groupAdd, groupName)
    }

    //创建组播
    @JvmOverloads
    fun createGroup(groupAdd: Int, groupName: String? = null): Boolean {
        LogUtil.printMesh(TAG, "createGroup()->groupAdd:$groupAdd")
        // Accepted addresses run from 0xC000 to 0xFEFF inclusive; anything else returns false
        // before the network is touched.
        if (!(groupAdd in 0xC000..0xFEFF)) {
            LogUtil.printMesh(TAG, "address must range from 0xC000 to 0xCFFF", LogUtil.Type.E)
            return false
        }
        try {
            //防止重复创建
            getGroupByAddress(groupAdd)?.let {
                // An existing group is not created again, but its address is still added to the
                // proxy filter and true is returned.
                val formatAddress = MeshAddress.formatAddress(groupAdd, false)
                addPoxyFilter(formatAddress)
                return true
            }
            val meshNetwork = getMeshNetwork() ?: return false
            val selectedProvisioner = meshNetwork.selectedProvisioner
            // Gives the selected provisioner the whole 0xC000..0xFEFF group range before
            // createGroup allocates from it.
            selectedProvisioner.addRange(AllocatedGroupRange(0xC000, 0xFEFF))
            // A null or empty name falls back to the address as four hex digits, e.g. 0xC001 gives
            // C001.
            val group = meshNetwork.createGroup(selectedProvisioner, groupAdd, groupName.takeIf { !it.isNullOrEmpty() } ?: String.format("%04X", groupAdd))
            // Returns true only when the network both creates and stores the group; the proxy
            // filter is updated only in that case.
            if (group != null && meshNetwork.addGroup(group)) {
                val formatAddress = MeshAddress.formatAddress(groupAdd, false)
                addPoxyFilter(formatAddress)
                return true
            }
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the network calls ends in false instead of
            // propagating.
            e.printStackTrace()
        }
        return false
    }

    @Deprecated(message = "名称不作为唯一，移除无法保证，建议使用[removeGroup(Int)]")
    fun removeGroup(groupName: String) {
        LogUtil.printMesh(TAG, "removeGroup=>$groupName")
        // Every group with exactly this name is removed, since names may repeat.
        val groupList = getGroupByName(groupName)
        if (groupList.isEmpty()) {
            LogUtil.printMesh(TAG, "removeGroup=>failed,msg=>group not exist")
            return
        }
        val meshNetwork = meshConnection.getMeshNetwork()
        if (meshNetwork == null) {
            LogUtil.printMesh(TAG, "removeGroup=>failed,msg=>meshNetwork is null")
            return
        }
        groupList.forEach {
            meshNetwork.removeGroup(it)
            LogUtil.printMesh(TAG, "removeGroup=>success")
        }
    }

    fun removeGroup(groupAdd: Int) {
        // Nothing happens when no group has this address.
        getGroupByAddress(groupAdd)?.let {
            getMeshNetwork()?.removeGroup(it)
        }
    }

    /**
     * The address string is parsed back into bytes, and its first two bytes form the single filter
     * entry. The message is queued with destination 0 and no callback key.
     */
    private fun addPoxyFilter(groupAdd: String) {
        val address = toByteArray(groupAdd)
        LogUtil.printMesh(TAG, "addPoxyFilter address=>" + bytesToHex(address, false))
        sendMessage("", 0, ProxyConfigAddAddressToFilter(arrayListOf(AddressArray(address[0], address[1]))))
    }

    fun getAllGroup(): List<Group>? {
        return getMeshNetwork()?.groups
    }

    @Deprecated(message = "名称不唯一，后续弱化通过组播名称，建议使用[getGroupByAddress(Int)]")
    fun getGroupByName(groupName: String): List<Group> {
        // Collects every group whose name equals groupName exactly, case included; the list is
        // empty when nothing matches or no network is loaded.
        val groupList = mutableListOf<Group>()
        getAllGroup()?.forEach {
            if (groupName == it.name) {
                groupList.add(it)
            }
        }
        return groupList
    }


    fun getGroupByAddress(groupAddr: Int): Group? {
        return getMeshNetwork()?.getGroup(groupAddr)
    }

    fun getMeshNetwork(): MeshNetwork? {
        return meshConnection.getMeshNetwork()
    }

    /**
     * Scanning stops and connections close before the network itself is reset.
     */
    fun resetMeshNetwork() {
        stopScan()
        disConnect()
        meshConnection.resetMeshNetwork()
    }

    fun importMeshNetwork(json: String, callback: BaseCallback) {
        // The lock makes imports run one at a time. Invalid JSON or a missing required field
        // throws JSONException out of this method, and no callback is made.
        synchronized(importMeshNetworkLock) {
            val jsonObject = JSONObject(json)
            LogUtil.printMesh(TAG, "importNetwork()")
            // Without a loaded network, the import fails with COMMON_FAIL before any key or node
            // is touched.
            val meshNetwork = getMeshNetwork() ?: let {
                callback.onError(
                    CallbackMsg(
                        MeshState.COMMON_FAIL.code,
                        MeshState.COMMON_FAIL.msg
                    )
                )
                return
            }
            // Network keys are handled before nodes because each node keeps only keys that already
            // exist locally. Each entry passes its key and the first of its appKeys to
            // createNetworkKey.
            if (jsonObject.has("netKeys")) {
                val netKeys = jsonObject.getJSONArray("netKeys")
                val netKeysSize = netKeys.length()
                for (i in 0 until netKeysSize) {
                    val netKeyJson = netKeys.getJSONObject(i)
                    val networkKey = netKeyJson.getString("key")
                    val applicationKeys = netKeyJson.getJSONArray("appKeys")
                    val applicationKey = applicationKeys[0] as String
                    // A key that is already present makes createNetworkKey report an error to this
                    // callback, and the loop still goes on to the next entry.
                    createNetworkKey(networkKey, applicationKey, ImportNetworkKeysCallback(networkKey, applicationKey))
                }
            }
            if (jsonObject.has("nodes")) {
                val jsonArrayNodes = jsonObject.getJSONArray("nodes")
                val nodesQueue = ArrayList<ProvisionedMeshNode>()
                val existingNodeQueue = ArrayList<ProvisionedMeshNode>()
                // Snapshot of the current nodes, used to tell which imported nodes already exist.
                val allNode = getAllNode()
                for (i in 0 until jsonArrayNodes.length()) {
                    val nodeJson = jsonArrayNodes.getJSONObject(i)
                    // Entries lacking any of UUID, unicastAddress, deviceKey or appKeys are
                    // skipped without notice.
                    if (nodeJson.has("UUID") &&
                        nodeJson.has("unicastAddress") &&
                        nodeJson.has("deviceKey") &&
                        nodeJson.has("appKeys")) {
                        val addedNetKeys = ArrayList<NodeKey>()
                        val addedAppKeys = ArrayList<NodeKey>()
                        val jsonAppKeys = nodeJson.getJSONArray("appKeys")
                        // Each appKeys entry pairs a network key with an application key, both as
                        // hex strings. Only keys found among the local keys are recorded, by their
                        // local key index.
                        for (j in 0 until jsonAppKeys.length()) {
                            val nodeKeyJson = jsonAppKeys.getJSONObject(j)
                            val netKey = nodeKeyJson.getString("netKey")
                            val localNetKey = getNetworkKeyByString(netKey)
                            if (localNetKey != null)
                                addedNetKeys.add(NodeKey(localNetKey.keyIndex, false))
                            val key = nodeKeyJson.getString("key")
                            val localAppKey = getApplicationKeyByString(key)
                            if (localAppKey != null)
                                addedAppKeys.add(NodeKey(localAppKey.keyIndex, false))
                        }
                        // A node is imported only if at least one of its network keys and at least
                        // one of its application keys matched.
                        if (addedNetKeys.isNotEmpty() && addedAppKeys.isNotEmpty()) {
                            val node = ProvisionedMeshNode()
                            node.setMeshUuid(meshNetwork.selectedProvisioner.meshUuid)
                            val uuid = nodeJson.getString("UUID")
                            // UUID strings that match the uuid pattern are normalised with
                            // formatUuid; others are stored as given.
                            if (isUuidPattern(uuid)) {
                                node.setUuid(formatUuid(uuid))
                            } else {
                                node.setUuid(uuid)
                            }
                            val unicastAddress = nodeJson.getString("unicastAddress")
                            // The address is read as hex, e.g. 0005 gives 5; a value that is not
                            // hex throws NumberFormatException.
                            val unicastAddr = unicastAddress.toInt(16)
                            node.setUnicastAddress(unicastAddr)
                            // Imported nodes take the SDK's current company identifier rather than
                            // a value from the JSON.
                            node.setCompanyIdentifier(COMPANY_IDENTIFIER)
                            node.setDeviceKey(toByteArray(nodeJson.getString("deviceKey")))
                            node.setAddedNetKeys(addedNetKeys)
                            node.setAddedAppKeys(addedAppKeys)

                            // A missing or empty elements array yields one element at the unicast
                            // address. That element holds a vendor model with CUSTOM_MODEL_ID,
                            // bound to every matched application key.
                            if (nodeJson.has("elements")) {
                                val elementArray = nodeJson.getJSONArray("elements")
                                if (elementArray.length() == 0) {
                                    val model = VendorModel(CUSTOM_MODEL_ID)
                                    addedAppKeys.forEach {
                                        model.setBoundAppKeyIndex(it.index)
                                    }
                                    val models = HashMap<Int, MeshModel>()
                                    models[model.modelId] = model
                                    val element = Element(unicastAddr, 0, models)
                                    node.elements[unicastAddr] = element
                                } else {
                                    // Element j gets the address unicast + j, e.g. unicast 0x0005
                                    // with two elements gives 0x0005 and 0x0006.
                                    for (j in 0 until elementArray.length()) {
                                        val json = elementArray.getJSONObject(j)
                                        val modelArray = json.getJSONArray("models")
                                        val models = LinkedHashMap<Int, MeshModel>()
                                        for (k in 0 until modelArray.length()) {
                                            val modeJsonObject = modelArray.getJSONObject(k)
                                            val modeId = modeJsonObject.getString("modelId")
                                            // Ids longer than eight characters are read as decimal
                                            // and shorter ones as hex: 09220000 and 153223168 both
                                            // give 0x09220000.
                                            val keyIndex =
                                                if (modeId.length > 8) modeId.toInt() else modeId.toInt(
                                                    16
                                                )
                                            val model = VendorModel(keyIndex)
                                            // A bind string found locally binds its own index,
                                            // while an unknown one binds all matched application
                                            // keys instead. An empty bind array leaves the model
                                            // unbound.
                                            val bind = modeJsonObject.getJSONArray("bind")
                                            for (l in 0 until bind.length()) {
                                                val key = bind.getString(l)
                                                val appKey = getApplicationKeyByString(key)
                                                if (appKey != null) {
                                                    model.setBoundAppKeyIndex(appKey.keyIndex)
                                                } else {
                                                    addedAppKeys.forEach {
                                                        model.setBoundAppKeyIndex(it.index)
                                                    }
                                                }
                                            }
                                            // Models are keyed by model id, so a repeated id
                                            // within one element keeps only the last model.
                                            models[model.modelId] = model
                                        }
                                        val elementAddress = node.unicastAddress + j
                                        val element = Element(elementAddress, j, models)
                                        node.elements[elementAddress] = element
                                    }
                                }
                            } else {
                                val model = VendorModel(CUSTOM_MODEL_ID)
                                addedAppKeys.forEach {
                                    model.setBoundAppKeyIndex(it.index)
                                }
                                val models = HashMap<Int, MeshModel>()
                                models[model.modelId] = model
                                val element = Element(unicastAddr, 0, models)
                                node.elements[unicastAddr] = element
                            }
                            // Whether a node counts as existing depends on ProvisionedMeshNode
                            // equality against the snapshot. Existing nodes go to their own list
                            // as built. New nodes also get zeroed product, version and crpl
                            // values, the current time and a fixed feature set.
                            if (allNode != null && allNode.contains(node)) {
                                existingNodeQueue.add(node)
                            } else {
                                node.setProductIdentifier(0x0000)
                                node.setVersionIdentifier(0x0000)
                                node.setCrpl(0x0000)
                                node.setTimeStamp(System.currentTimeMillis())
                                node.setNodeFeatures(Features(1, 1, 1, 1))
                                nodesQueue.add(node)
                            }
                        }
                    }
                }
                // Both lists go to the network in one call: new nodes as the first argument and
                // existing nodes as the second.
                meshNetwork.importProvisionedMeshNode(nodesQueue, existingNodeQueue)
            }
            // Success is reported even when no key or node was imported.
            callback(callback, MeshState.COMMON_SUCCESS, true)
        }
    }

    fun createNetworkKey(
        networkKey: String,
        applicationKey: String? = null,
        callback: BaseCallback
    ) {
        // A blank key fails with NET_KEY_IS_NULL before the network is checked.
        if (networkKey.isBlank()) {
            callback.onError(CallbackMsg(MeshState.NET_KEY_IS_NULL.code, MeshState.NET_KEY_IS_NULL.msg))
            return
        }
        if (getMeshNetwork() == null) {
            callback.onError(CallbackMsg(MeshState.COMMON_FAIL.code, MeshState.COMMON_FAIL.msg))
            return
        }
        getMeshNetwork()?.let { meshNetwork ->
            val netKey = meshNetwork.createNetworkKey()
            // The hex string is upper-cased before it is parsed into key bytes, so letter case in
            // the input makes no difference.
            netKey.key = toByteArray(networkKey.uppercase(Locale.getDefault()))
            // The new key is compared by bytes against stored keys; a match ends with
            // NET_KEY_EXIST and nothing is added.
            if (meshNetwork.isNetKeyExists(netKey.key)) {
                callback.onError(CallbackMsg(MeshState.NET_KEY_EXIST.code, MeshState.NET_KEY_EXIST.msg))
                return
            }
            meshNetwork.addNetKey(netKey)

            val appKey = meshNetwork.createAppKey()
            // Without an applicationKey, the key produced by createAppKey is kept as it is.
            applicationKey?.let {
                appKey.key = toByteArray(applicationKey.uppercase(Locale.getDefault()))
            }
            // The application key is bound to the new network key's index, which is what
            // getAppKeyByNetworkKey later matches on.
            appKey.boundNetKeyIndex = netKey.keyIndex
            if (meshNetwork.isAppKeyExists(appKey.key)) {
                callback.onError(CallbackMsg(MeshState.APP_KEY_EXIST.code, MeshState.APP_KEY_EXIST.msg))
                return
            }
            meshNetwork.addAppKey(appKey)
            callback(callback, MeshState.COMMON_SUCCESS, true)
        }
    }

    fun deleteNetworkKey(networkKey: String, callback: BaseCallback) {
        var key: NetworkKey? = null
        // Matches by hex, ignoring case; if several keys match, the last one is kept.
        getAllNetworkKey()?.forEach {
            if (bytesToHex(it.key, false).equals(networkKey, true)) {
                key = it
            }
        }
        if (key == null) {
            callback.onError(CallbackMsg(MeshState.NET_KEY_NOT_EXIST.code, MeshState.NET_KEY_NOT_EXIST.msg))
            return
        }

        // Bound application keys are collected before removal, because the lookup goes through the
        // network key and finds nothing once that key is gone.
        val boundAppKeys = getApplicationKeyByNetworkKey(networkKey)
        val meshNetwork = getMeshNetwork()
        if (meshNetwork == null || !meshNetwork.removeNetKey(key)) {
            callback.onError(CallbackMsg(MeshState.NET_KEY_DELETE_FAILED.code, MeshState.NET_KEY_DELETE_FAILED.msg))
            return
        }
        // Success is reported before the bound application keys are removed one by one.
        callback(callback, MeshState.COMMON_SUCCESS, true)
        boundAppKeys.forEach { removeApplicationKey(it) }
    }

    fun isNetworkKeyExists(networkKey: NetworkKey): Boolean {
        return getMeshNetwork()?.isNetKeyExists(networkKey.key) ?: false
    }

    fun getAllNetworkKey(): List<NetworkKey>? {
        return getMeshNetwork()?.netKeys
    }

    /**
     * Compares each key's hex form with the argument, ignoring case, and returns the first match
     * or null.
     */
    fun getNetworkKeyByString(networkKey: String): NetworkKey? {
        getAllNetworkKey()?.forEach {
            if (bytesToHex(it.key, false).equals(networkKey, true))
                return it
        }
        return null
    }

    fun setCurrentNetworkKey(networkKey: String) {  //设置网络秘钥，网络秘钥不正确会连不上设备
        LogUtil.printMesh(TAG, "setCurrentNetworkKey")
        // Does nothing when no network is loaded.
        getMeshNetwork()?.setCurrentNetworkKey(networkKey)
    }

    fun getCurrentNetworkKey(): NetworkKey? {
        return meshConnection.getCurrentNetworkKey()
    }

    fun getCurrentNetworkKeyStr(): String? {
        // Hex form of the current network key, or null when none is set.
        return getCurrentNetworkKey()?.key?.let { bytesToHex(it, false) }
    }

    private fun getAllApplicationKey(): List<ApplicationKey>? {
        return meshConnection.getMeshNetwork()?.appKeys
    }

    private fun getApplicationKeyByString(applicationKey: String): ApplicationKey? {
        getAllApplicationKey()?.forEach {
            if (bytesToHex(it.key, false).equals(applicationKey, true))
                return it
        }
        return null
    }

    /**
     * Returns the application key objects bound to the given network key, in network order. The
     * list is empty when the network key is unknown or no key is bound to it.
     */
    private fun getAppKeyByNetworkKey(networkKey: String): List<ApplicationKey> {
        val applicationKeyList = mutableListOf<ApplicationKey>()
        val key = networkKey.uppercase(Locale.getDefault())
        val netKey = getNetworkKeyByString(key)
        getAllApplicationKey()?.forEach {
            if (netKey != null && it.boundNetKeyIndex == netKey.keyIndex) {
                applicationKeyList.add(it)
            }
        }
        return applicationKeyList
    }

    /**
     * Makes the same selection as getAppKeyByNetworkKey but returns hex strings, which
     * deleteNetworkKey passes on to removeApplicationKey.
     */
    fun getApplicationKeyByNetworkKey(networkKey: String): List<String> {
        val applicationKeyList = mutableListOf<String>()
        val key = networkKey.uppercase(Locale.getDefault())
        val netKey = getNetworkKeyByString(key)
        getAllApplicationKey()?.forEach {
            if (netKey != null && it.boundNetKeyIndex == netKey.keyIndex) {
                applicationKeyList.add(bytesToHex(it.key, false))
            }
        }
        return applicationKeyList
    }

    private fun removeApplicationKey(applicationKey: String) {
        // If several keys match, the last one is removed; with no match nothing is removed.
        var key: ApplicationKey? = null
        getAllApplicationKey()?.forEach {
            if (bytesToHex(it.key, false).equals(applicationKey, true)) {
                key = it
            }
        }
        if (key != null) {
            getMeshNetwork()?.removeAppKey(key)
        }
    }

    fun removeMessageCallback(tid: String, deviceIdentify: String) {
        // Builds the same key that sendTargetDeviceMessage used for this tid and device, plus the
        // manual suffix. It therefore only cancels sends made with an explicit msgId.
        val callbackKey = generateCallbackKey(tid, deviceIdentify)
        MeshHandler.removeRunnable(callbackKey + callbackTag)
    }

    /**
     * 发送mesh信息
     *
     * @param callbackKey Callback 唯一key值
     * @param dst 目地址
     * @param message mesh消息
     * @param callback mesh回调
     * @param timeout 是否超时
     * @param retry   超时是否重发
     * @param timeoutMillis ms
     * @param isAutoRemoveCallback 是否自动移除回调，如果为false的话，需要手动移除回调
     */
    internal fun sendMessage(
        callbackKey: String,
        dst: Int,
        message: MeshMessage,
        callback: BaseCallback? = null,
        timeout: Boolean = false,
        retry: Boolean = false,
        timeoutMillis: Long = TIMEOUT_MILLIS,
        isAutoRemoveCallback: Boolean = true,
        isUseMeshMsgQueue: Boolean = true
    ) {
        // sendMessage takes timeout before retry, while MeshMsgSender takes retry before timeout,
        // so the two arguments are reordered here.
        val sender = MeshMsgSender(callbackKey, dst, message, callback, retry, timeout, timeoutMillis, isAutoRemoveCallback)
        // Queued sends wait for the worker and its pause; direct sends run at once on the calling
        // thread.
        if (isUseMeshMsgQueue) {
            messageQueue.offer(sender)
            return
        }
        realSendMessage(sender)
    }

    private fun realSendMessage(meshMsgSender: MeshMsgSender) {
        //对sequence进行实时监听
        messageSequenceUpdateCallback?.let {
            //满足最新的sequence监听
            val sequence = getMeshMessageSequence()
            // Once the provisioner node's sequence reaches 0xFFFF00 it is set back to 0 and the
            // listener is told at once. oldSequence is set back to 0 as well.
            if (sequence >= 0xFFFF00) {
                setMeshMessageSequence(0)
                oldSequence = 0
                it.onResult(true)
            } else if (sequence - oldSequence >= meshMsgSequenceUpdateInterval) {
                oldSequence = sequence
                it.onResult(true)
            }
        }
        meshMessage.sendMeshPdu(meshMsgSender.dst, meshMsgSender.message)
        // Registration needs both a non-empty key and a callback. An empty key, as used for queued
        // resets, proxy filters and opcode 12, means no reply is tracked.
        if (meshMsgSender.key.isNotEmpty() && meshMsgSender.callback != null) {
            if (!meshMsgSender.isAutoRemoveCallback) {    //变更回调key值，自动移除时会自动移除带manual的key值
                meshMsgSender.key = meshMsgSender.key + callbackTag
            }
            LogUtil.printMesh(TAG, "sendMeshPdu->callbackKey=>${meshMsgSender.key}")
            MeshHandler.addRunnable(meshMsgSender)
        }
    }

    /**
     * @param deviceIdentify 目标设备标识，设备的UUID/Mac地址
     * @param elementIndex 设备的element索引，一般为第0个
     * @param opcode 操作码
     * @param paramHex 需要发送的数据信息，必须满足：["属性1","值1","属性2","值2","属性3","值3"] 偏移量为两位字节的偶数对齐。
     * @param callback 回调
     * @param timeout 是否超时
     * @param retry   超时是否重发
     * @param timeoutMillis ms
     * @param msgId 消息tid
     * @param isUseMeshMsgQueue 是否使用队列来发送mesh消息 true：使用队列方式 false：常规方式
     * @param isSegmentedMessage 是否为分包模式，此参数暂时弃用。
     */
    @JvmOverloads
    fun sendTargetDeviceMessage(
        deviceIdentify: String,
        elementIndex: Int,
        opcode: String,
        paramHex: String,
        callback: MapCallback? = null,
        timeout: Boolean = false,
        retry: Boolean = false,
        timeoutMillis: Long = TIMEOUT_MILLIS,
        msgId: String? = null,
        networkKey: String? = null,
        isUseMeshMsgQueue: Boolean = true,
        isSegmentedMessage: Boolean = false
    ) {
        LogUtil.printMesh(TAG, "sendMessage->deviceIdentify=>$deviceIdentify,opCode=>$opcode")
        // Checks run in this order, and each failure is reported only through the callback: proxy
        // connection, node, element, vendor model, then bound application key.
        if (!isConnected()) {
            callback?.onError(
                CallbackMsg(
                    MeshState.DISCONNECTED.code,
                    MeshState.DISCONNECTED.msg
                )
            )
            return
        }
        val node = getNodeByIdentify(deviceIdentify) ?: let {
            callback?.onError(
                CallbackMsg(
                    MeshState.NODE_NOT_EXIST.code,
                    MeshState.NODE_NOT_EXIST.msg
                )
            )
            return
        }
        // The element is picked by its position in the elements map's iteration order, while the
        // destination below is unicast + elementIndex.
        val element = node.elements?.values?.elementAtOrNull(elementIndex) ?: let {
            callback?.onError(CallbackMsg(MeshState.ELEMENT_NOT_EXIST.code, "ELEMENT_NOT_EXIST"))
            return
        }
        // The model must be the vendor model stored under CUSTOM_MODEL_ID; anything else at that
        // key fails with MODEL_NOT_EXIST.
        val model = element.meshModels?.get(CUSTOM_MODEL_ID)
        if (model !is VendorModel) {
            callback?.onError(CallbackMsg(MeshState.MODEL_NOT_EXIST.code, MeshState.MODEL_NOT_EXIST.msg))
            return
        }
        if (model.boundAppKeyIndexes.isEmpty()) {
            LogUtil.printMesh(TAG, "model don't boundAppKey")
            callback?.onError(CallbackMsg(MeshState.COMMON_FAIL.code, MeshState.COMMON_FAIL.msg))
            return
        }
        // Without networkKey, the model's first bound index is used. With one, the first
        // application key bound to that network key is taken, whether or not the model is bound to
        // it.
        val applicationKey = if (networkKey.isNullOrBlank()) {
            getMeshNetwork()?.getAppKey(model.boundAppKeyIndexes[0])
        } else {
            getAppKeyByNetworkKey(networkKey).firstOrNull()
        }
        if (applicationKey == null) {
            callback?.onError(CallbackMsg(MeshState.APP_KEY_IS_NULL.code, MeshState.APP_KEY_IS_NULL.msg))
            return
        }
        //放置msgId缺失
        var msgTid: String
        var isAutoRemoveCallback = true
        // A blank msgId gets a generated tid, and the callback is removed automatically. An
        // explicit msgId keeps the callback until removeMessageCallback is called with the same id
        // and device.
        if (msgId.isNullOrBlank()) {
            msgTid = generateTid()
        } else {
            msgTid = msgId
            isAutoRemoveCallback = false
        }
        LogUtil.printMesh(TAG, "sendMessage->msgTid=>$msgTid")
        // The payload is the tid followed by paramHex, e.g. tid 3A and 000164 give the bytes 3A 00
        // 01 64; the opcode string is parsed as hex.
        val message = VendorModelMessageUnacked(
            applicationKey,
            model.modelId,
            model.companyIdentifier,
            opcode.toInt(16),
            toByteArray((msgTid + paramHex))
        )
        // Opcode 12 is sent with an empty key, so no callback is registered; other opcodes use the
        // tid:DEVICE form, e.g. 3A:AABBCCDDEEFF.
        sendMessage(
            if ("12" == opcode) "" else generateCallbackKey(msgTid, deviceIdentify),  //操作码12不注册回调
            node.unicastAddress + elementIndex,
            message,
            callback,
            timeout,
            retry,
            timeoutMillis,
            isAutoRemoveCallback,
            isUseMeshMsgQueue
        )
    }

    /**
     * @param params 需要发送的数据信息，将会自动识别index值反转字节顺序 ["2个字节属性","值1","2个字节属性","值2","2个字节属性","值3"...]
     */
    @JvmOverloads
    fun sendTargetDeviceMessage(
        deviceIdentify: String,
        elementIndex: Int,
        opcode: String,
        params: List<Pair<String, String>>?,
        callback: MapCallback? = null,
        timeout: Boolean = false,
        retry: Boolean = false,
        timeoutMillis: Long = TIMEOUT_MILLIS,
        msgId: String? = null,
        networkKey: String? = null,
        isUseMeshMsgQueue: Boolean = true,
        isSegmentedMessage: Boolean = false
    ) {
        // paramHex is built by combineAttTypeAndAttValue, and isSegmentedMessage is always passed
        // on as false.
        sendTargetDeviceMessage(
            deviceIdentify,
            elementIndex,
            opcode,
            paramHex = combineAttTypeAndAttValue(params),
            callback,
            timeout,
            retry,
            timeoutMillis,
            msgId,
            networkKey,
            isUseMeshMsgQueue,
            isSegmentedMessage = false
        )
    }

    @JvmOverloads
    fun sendGroupMessage(
        groupAdd: Int,
        opcode: String,
        hex: String,
        sendCount: Int = 1
    ) {
        // Group sends use the current network key and its first bound application key; when either
        // is missing, the failure is only logged.
        val networkKey = getCurrentNetworkKeyStr()
        if (networkKey.isNullOrBlank()) {
            LogUtil.printMesh(TAG, "sendGroupMessage()->currentNetworkKey=>null")
            return
        }
        val applicationKeys = getAppKeyByNetworkKey(networkKey)
        if (applicationKeys.isEmpty()) {
            LogUtil.printMesh(
                TAG,
                "sendGroupMessage()->applicationKey=>null"
            )
            return
        }
        // One tid is made for the whole batch, so every repeat carries the same payload.
        val mesStr = "${generateTid()}$hex"
        val message = VendorModelMessageUnacked(
            applicationKeys[0],
            CUSTOM_MODEL_ID,
            COMPANY_IDENTIFIER,
            opcode.toInt(16),
            toByteArray(mesStr)
        )
        // Sends run on an IO coroutine, bypass messageQueue and register no callback. Repeats are
        // 150 ms apart regardless of meshMessageInterval, and a sendCount of 0 or less sends
        // nothing.
        CoroutineScope(Dispatchers.IO).launch {
            for (i in 0 until sendCount) {
                meshMessage.sendMeshPdu(groupAdd, message)
                delay(150)
            }
        }
    }

    private fun initTid() {
        tidAtomic = AtomicInteger()
        // The seed is the current time in seconds modulo 0xFF, so it lies in 0..254; e.g. 1000
        // seconds gives 235.
        val l = System.currentTimeMillis() / 1000 % 0xFF
        tidAtomic!!.set(l.toInt())
    }

    fun generateTid(): String {
        if (tidAtomic == null) {
            initTid()
        }
        // Counts upward and wraps from 0xFF to 0x01, so results cycle through 01..FF and never
        // give 00: FE is followed by FF, then 01.
        val index =
            if (tidAtomic!!.get() == 0xFF) {
                tidAtomic!!.set(0x01)
                tidAtomic!!.get()
            } else {
                tidAtomic!!.incrementAndGet()
            }
        // Formatted as two upper-case hex digits, e.g. 10 gives 0A.
        return String.format("%02X", index)
    }

    internal fun generateCallbackKey(tid: String, deviceIdentify: String): String {
        // Colons are removed and the identifier is upper-cased, so AA:bb:CC and AABBCC give the
        // same key, e.g. 3A:AABBCC for tid 3A.
        return tid + ":" + deviceIdentify.replace(":", "").uppercase(Locale.getDefault())
    }

    /**
     * Each pair becomes the type hex followed by the value hex. With little-endian on, a
     * 4-character type has its halves swapped, e.g. (0100, 64) gives 000164, while types of any
     * other length go in unchanged.
     */
    fun combineAttTypeAndAttValue(params: List<Pair<String, String>>?): String {
        val stringBuilder = StringBuilder()
        params?.forEach { (first, second) ->
            //2个字节属性，前后反转
            if (attrTypeLittleEndian) {
                if (first.length == 4) {
                    stringBuilder.append(first.substring(2), first.substring(0, 2))
                } else {
                    stringBuilder.append(first)
                }
            } else {
                stringBuilder.append(first)
            }
            stringBuilder.append(second ?: "")
        }
        return stringBuilder.toString()
    }

    fun registerIndexChangedListener(listener: (ivIndex: Int) -> Unit) {
        meshConnection.setIvIndexChangeListener(listener)
    }

    fun setIvIndex(ivIndex: Int) {
        meshConnection.setIvIndex(ivIndex)
    }

    fun getBleMeshManagerList(): List<BleMeshManager> {
        return meshConnection.getBleMeshManagerList()
    }

    /**
     * Kept for callers; the body is empty, so calling it does nothing.
     */
    @Deprecated("gatt clear 偶发造成连接异常，内部已注释调用")
    fun clearGatt() {
    }

    /**
     * Always returns false, whatever the actual scan state.
     */
    @Deprecated(message = "isScanning为变量控制，存在不准确性，startScan中已增加判断并stop流程", replaceWith = ReplaceWith("false"))
    fun isScanning(): Boolean {
        return false
    }

    /**
     * The timeout argument is ignored.
     */
    @Deprecated("连接超时，由业务自行处理，SDK内部已取消定时器")
    fun setConnectBLETimeout(timeoutMillis: Long) {
    }
}
