/*
 * Manages BLE mesh work on top of MelsaRelProxyLayer. It keeps a map from device name to
 * provisioning or proxy connection layers, and launches background jobs for network reset,
 * provisioning and proxy scanning. Messaging calls are passed down to the lower layer, and replies
 * are turned into MeshBody JSON. A permanent observer on the BLE disconnect event removes the
 * matching layer and, unless a connection is under way, publishes a disconnected event and resets
 * the parse middleware. The isConnecting flag and the stored provisioning and proxy job ids are
 * shared by connectMeshNetwork, disconnectProxy, stopProvision and disConnect.
 */
package com.dravavia.mesh.model

import cn.com.dravavia.utils.ThreadHelper.cancel
import cn.com.dravavia.utils.ThreadHelper.isActive
import cn.com.dravavia.utils.ThreadHelper.launch
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.toJson
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.bluetooth.utils.BleUtils.toDeviceName
import com.dravavia.mesh.MelsaRel
import com.dravavia.mesh.Log.d
import com.dravavia.mesh.Log.w
import com.dravavia.mesh.bean.MeshBody
import com.dravavia.mesh.bean.MeshCode
import com.dravavia.mesh.bean.MeshProvisionResult
import com.dravavia.mesh.connect.BasicProxyLayer
import com.dravavia.mesh.connect.ProvisionConnectLayer
import com.dravavia.mesh.connect.ProxyConnectLayer
import com.dravavia.mesh.listener.MeshCallback
import com.dravavia.mesh.listener.MeshConnectListener
import com.dravavia.mesh.listener.MeshMessageCallBack
import com.dravavia.mesh.listener.MeshProvisionConnectListener
import com.dravavia.mesh.listener.MeshResult
import com.dravavia.mesh.listener.OnCompleteListener
import com.dravavia.mesh.protocol.MeshProtocolParseHelper
import com.dravavia.mesh.sdk.MelsaRelNetWorkHelper
import com.dravavia.mesh.sdk.MelsaRelSchemaModel
import com.dravavia.mesh.sdk.MeshScanHelper
import com.dravavia.mesh.utils.MeshUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice

class MeshLowProtocolLayer {
    internal val TAG: String = MeshLowProtocolLayer::class.java.simpleName
    /**
     * Keyed by the toDeviceName form of a device address; values are either ProvisionConnectLayer
     * or ProxyConnectLayer instances.
     */
    internal val proxyLayers = ConcurrentHashMap<String, BasicProxyLayer>()
    private val nextLayer = MelsaRelProxyLayer
    /**
     * Job id checked with isActive so that only one network reset runs at a time.
     */
    private var resetMeshId: Int = 0
    /**
     * Job ids stay -1 until the first launch and are passed to cancel by reset, stopProvision and
     * disconnectProxy.
     */
    private var provisionThreadId: Int = -1
    private var proxyThreadId: Int = -1
    /**
     * Set by connectMeshNetwork before scanning, and cleared when the scan returns, on the
     * early-success paths, or by disconnectProxy and reset; while it is set, repeat connects are
     * refused and disconnect events are not published.
     */
    internal val isConnecting = AtomicBoolean(false)

    init {
        LiveEventBus.get("BLE_DEVICES_DISCONNECT_EVENT", String::class.java).observeForever {
            d(TAG, "mesh proxy by $connectDeviceName status is ${isConnected()} ")
            // The type is read before the entry is removed, because getConnectType looks in the
            // map and would fall back to "connectStatus" once the layer is gone.
            val type = getConnectType(it.toDeviceName())
            // An event is only acted on when a layer was registered under that name.
            proxyLayers.remove(it.toDeviceName())?.run {
                if (!isConnecting.get()) {
                    val paramObj = JSONObject().apply {
                        put("data", "disconnected")
                    }
                    //发送断连/连接事件
                    MeshUtils.sendEvent(MeshBody(data = paramObj, code = 200, mac = "", type = type).apply {
                        mac = it.toDeviceName()
                    }, "observeForever")
                    MeshProtocolParseHelper.resetMiddleWare()
                }
            }
        }
    }

    @Synchronized
    fun resetMeshNetwork(orderId: String, call: MeshCallback<String>) {
        d(TAG, "resetMeshNetwork")
        // Together with @Synchronized, this drops a call made while a reset job is running, and
        // that caller's callback is never invoked.
        if (resetMeshId.isActive()) {
            d(TAG, "reset network is running!")
            return
        }
        resetMeshId = launch(Dispatchers.IO) {
            val success = MelsaRelNetWorkHelper.resetNetWork(orderId)
            // The code is 200 on success and 100 on failure.
            call.call(success, MeshBody(data = "", code = if (success) 200 else 100))
        }
    }

    fun resetSchema(call: MeshCallback<String>) {
        d(TAG, "resetSchema")
        launch(Dispatchers.IO) {
            val success = MelsaRelSchemaModel.resetSchema()
            call.call(success, MeshBody(data = "", code = if (success) 200 else 100))
        }
    }

    fun getUnicastAddress(dn: String): Int? {
        // The dn is passed through BleUtils.macToDn before the lower-layer lookup.
        val address = nextLayer.getUnicastAddress(BleUtils.macToDn(dn))
        d(TAG, "getUnicastAddress:$address")
        return address
    }

    fun addMeshDevice(orderId: String, mac: String, pid: String, listener: MeshProvisionConnectListener) {
        d(TAG, "addMeshDevice")
        // Takes the first provisioning layer in the map; if it is still provisioning, the call
        // returns without notifying the listener.
        val singleProvision = proxyLayers.filterValues {
            it is ProvisionConnectLayer
        }.values.firstOrNull() as? ProvisionConnectLayer
        if (singleProvision != null && singleProvision.isProvision()) {
            w(TAG, "Warning!!! Repeated provisioning ${singleProvision.device.address} ...")
            return
        }
        provisionThreadId = launch {
            //已有直连的设备或者正在配网
            singleProvision?.run {
                // When the provisioning layer is the only entry, it is wrapped as a
                // ProxyConnectLayer under the same name and so replaces itself; otherwise
                // provisioning is stopped, followed by a 300 ms wait on IO.
                if (proxyLayers.size == 1) {//if direct connected
                    d(TAG, "provision to proxy")
                    proxyLayers[device.address.toDeviceName()] = ProxyConnectLayer(this)
                } else {
                    stopProvision()
                    withContext(Dispatchers.IO) {
                        d(TAG, "断开连接,等待300ms")
                        delay(300)
                    }
                }
            }
            // The cached device is used first; scanning happens only when no cached device, or one
            // without a uuid, is found.
            var provisionDevice: ExtendedBluetoothDevice? = MeshUtils.findDevices(BleUtils.macToDn(mac))
            if (provisionDevice?.uuid == null) {//没有被缓存 扫描设备
                provisionDevice = MeshScanHelper.getProvisionDevices(mac)
            }
            if (provisionDevice?.uuid != null) {
                d(TAG, "找到缓存 开始直接连接 不扫描")
                val proxyConnect1 = ProvisionConnectLayer(orderId,
                        MelsaRelNetWorkHelper.appKey,
                        MelsaRelNetWorkHelper.networkKey,
                        provisionDevice,
                        pid.toInt(),
                        object : MeshProvisionConnectListener {
                            override fun provisionSuccess(device: ExtendedBluetoothDevice, data: MeshProvisionResult) {
                                listener.provisionSuccess(device, data)
                            }

                            override fun provisionFail(device: String) {
                                listener.provisionFail(device)
                                // Removing the entry on failure stops the next addMeshDevice from
                                // finding a stale provisioning layer.
                                proxyLayers.remove(device.toDeviceName())
                            }
                        })
                // Registered before startProvision, so the failure callback's removal and later
                // isProvision checks can find it.
                proxyLayers[provisionDevice.address.toDeviceName()] = proxyConnect1
                proxyConnect1.startProvision()
            } else {
                d(TAG, "provision fail,not find device ${provisionDevice?.toJson()}")
                // Failure is reported with the mac as the caller passed it.
                listener.provisionFail(mac)
            }
        }
    }

    fun disConnect() {
        d(TAG, "disConnect")
        // Clears the flag and cancels pending provisioning and proxy jobs before the lower layer
        // disconnects.
        reset()
        nextLayer.disConnect()
        MeshScanHelper.stopScan()
    }

    fun subData(deviceName: String, listener: (body: MeshBody<JSONObject>) -> Unit) {
        d(TAG, "subData:$deviceName")
        // For an unknown device name nothing is subscribed and the listener is never called.
        proxyLayers[deviceName]?.run {
            // Only ProxyConnectLayer instances that are not in proxy mode are skipped;
            // provisioning layers and proxy-mode layers subscribe.
            if (this is ProxyConnectLayer && !isProxy) {//判断是否为代理
                d(TAG, "subData -- 非代理节点 无需订阅")
                return
            } else {
                d(TAG, "subData -- 开始订阅组播")
                nextLayer.subData {
                    // Parsed with send = false, so subscribed data reaches only this listener and
                    // is not also published as an event.
                    listener(parseReceiverData(it, false))
                }
            }
        }
    }

    fun connectMeshNetwork(address: String, isProxy: Boolean, listener: MeshConnectListener) {
        d(TAG, "connectMeshNetwork:address($address) isProxy($isProxy) ")
        //查看连接的是否是当前正在连接的
        if (isConnecting.get()) {
            d(TAG, "连接中,请勿重复操作")
            // While a connect is in progress, only non-proxy requests get DEVICE_BUSY; proxy
            // requests return without any callback.
            if (!isProxy) {
                listener.connectError(null, MeshCode.DEVICE_BUSY)
            }
            return
        }
        //!这边前面需要判断是否有节点的ble设备  如果没有 必须要先让其配网
        if (nextLayer.allNode.size < 2) {
            d(TAG, "节点设备为空,无法连接代理")
            listener.connectError(null, MeshCode.NO_MESH_NODE)
            return
        }
        // Reports this address's layer device (with no address, the first layer's); if that
        // device is null, a fresh attempt is made.
        if (isConnected(address)) {
            val device = (proxyLayers[address.toDeviceName()] ?: proxyLayers.values.firstOrNull())?.getConnectDevice()
            d(TAG, "已连接,请勿重复操作")
            device?.run {
                d(TAG, "已连接,通知连接成功")
                listener.onConnected(this)
                return
            } ?: run {
                d(TAG, "已连接,但获取链接设备失败")
            }
        }
        // Set before the remaining checks; the early-success paths below clear it, and otherwise
        // the scan job clears it.
        isConnecting.set(true)

        // A registered layer that is still connected is reused; a disconnected one is removed and
        // replaced by a fresh ProxyConnectLayer, as is a missing one.
        val proxy = proxyLayers[address.toDeviceName()]?.let {
            //需要判断是否已经连接
            if (it.isConnected) {
                it
            } else {
                proxyLayers.remove(address.toDeviceName())
                ProxyConnectLayer(MelsaRelNetWorkHelper.appKey, MelsaRelNetWorkHelper.networkKey, isProxy)
            }
        } ?: ProxyConnectLayer(MelsaRelNetWorkHelper.appKey, MelsaRelNetWorkHelper.networkKey, isProxy)
        if (proxy.isConnected) {
            d(TAG, "已连接,请勿重复操作")
            proxy.getConnectDevice()?.run {
                isConnecting.set(false)
                d(TAG, "已连接,通知连接成功")
                listener.onConnected(this)
                return
            }
        }

        //如果不指定连接哪个代理，则连接当前已连接的
        if (address.isEmpty() && isConnected()) {
            nextLayer.connectDevice?.run {
                isConnecting.set(false)
                proxy.setDevice(this)
                d(TAG, "已连接,使用配网节点")
                listener.onConnected(this)
                return
            }
        }

        proxyThreadId = launch {
            // The flag is cleared once the scan returns, whether or not a device was found.
            val device = MeshScanHelper.getScanProxyDevice(address.toDeviceName())
            isConnecting.set(false)
            if (device == null) {
                listener.connectError(null, MeshCode.FIND_DEVICE_FAIL)
                return@launch
            }
            // Stored under the found device's name, which can differ from the requested one when
            // the address is empty.
            proxyLayers[device.address.toDeviceName()] = proxy
            //目前只直连第一个扫描出来的设备
            (proxy as ProxyConnectLayer).connect(device, false, listener)
        }
    }

    fun disconnectProxy(mac: String) {
        d(TAG, "disconnectProxy")
        // An empty mac disconnects the whole lower layer; otherwise only the named layer
        // disconnects, and its map entry is not removed here.
        if (mac.isEmpty()) {
            MelsaRelProxyLayer.disConnect()
        } else {
            proxyLayers[mac.toDeviceName()]?.disconnect()
        }
        // The proxy scan job is cancelled and the flag cleared in both cases.
        proxyThreadId.cancel()
        isConnecting.set(false)
    }

    fun stopProvision() {
        d(TAG, "user stopProvision")
        // Stops every provisioning layer in the map, then cancels the provisioning job; the map
        // entries stay.
        proxyLayers.forEach { (_, value) ->
            (value as? ProvisionConnectLayer)?.run {
                stopProvision()
            }
        }
        provisionThreadId.cancel()
    }

    fun resetNode(mac: String, callback: OnCompleteListener) {
        nextLayer.resetNode(mac, callback)
    }

    /**
     *@param deviceName dn
     */
    fun sendMeshMessage(deviceName: String, elementIndex: Int, opcode: String, paramHex: String?, callback: MeshMessageCallBack
                        , retry: Boolean = true, timeoutMillis: Long = 5000, msgId: String?) =
            nextLayer.sendTargetDeviceMessage(deviceName, elementIndex, opcode, paramHex, callback, retry, timeoutMillis, msgId)

    /**
     *@param deviceName dn
     */
    fun sendTargetDeviceMessage(deviceName: String, elementIndex: Int, opcode: String, paramHex: String?, timeoutMillis: Long, callback: MeshCallback<JSONObject>, msgId: String? = null) =
            nextLayer.sendTargetDeviceMessage(deviceName, elementIndex, opcode, paramHex, {
                // Failed results pass through as their own body; successful ones go through
                // parseReceiverData with send = true, so they are also published as events.
                if (it.isFail) {
                    callback.call(it.isSuccess, it.getMeshBody())
                } else callback.call(it.isSuccess, parseReceiverData(it))
            }, true, timeoutMillis, msgId)

    /**
     *@param deviceName dn
     */
    fun sendTargetDeviceMessage(deviceName: String, elementIndex: Int, opcode: String, paramHex: String?, callback: MeshCallback<JSONObject>) =
            sendTargetDeviceMessage(deviceName, elementIndex, opcode, paramHex, 5000, callback)

    /**
     *@param deviceName dn and address
     */
    fun sendTargetDeviceMessage(
            deviceName: String, elementIndex: Int, opcode: String,
            params: List<Pair<String, String>>, callback: MeshCallback<JSONObject>
    ) =
            nextLayer.sendTargetDeviceMessage(deviceName, elementIndex, opcode, params, {
                // Same split as above: failures pass through as they are, and successes are parsed
                // and also published.
                if (it.isFail) {
                    callback.call(it.isSuccess, it.getMeshBody())
                } else callback.call(it.isSuccess, parseReceiverData(it))
            })

    fun sendGroupMessage(address: Int, opcode: String, sendHexAttr: String, sendCount: Int) = nextLayer.sendGroupMessage(address, opcode, sendHexAttr, sendCount)


    fun createNetworkKey(networkKey: String, appKey: String?, call: (isSuccess: Boolean) -> Unit) =
            nextLayer.createNetworkKey(networkKey, appKey, call)


    fun setCurrentNetWorkKey(networkKey: String) = nextLayer.setCurrentNetWorkKey(networkKey)

    fun deleteMeshDevice(orderId: String, mac: String, elementNumber: String, callback: OnCompleteListener) =
            nextLayer.deleteMeshDevice(orderId, mac, elementNumber, callback)

    /**
     *@param mac real mac
     */
    fun isConnected(mac: String? = "") = run {
        d(TAG, "isConnected:mac($mac)")
        // A null or empty mac asks the lower layer whether anything is connected; otherwise the
        // answer comes from the map, and false is returned for an unknown name.
        if (mac.isNullOrEmpty()) {//判断是否有任何节点连接
            nextLayer.isConnected
        } else {
            //输入mac在列表里面
            proxyLayers[mac.toDeviceName()]?.isConnected ?: false
        }
    }

    /**
     * Yields the device name of an empty string when the lower layer has no connected device.
     */
    val connectDeviceName get() = (nextLayer.connectDevice?.address ?: "").toDeviceName()

    fun generateTid() = nextLayer.generateTid()


    fun removeGroup(address: String) = nextLayer.removeGroup(address)

    fun resetMeshDevice(address: String, callback: GNCallback<Boolean>) = nextLayer.resetMeshDevice(address, callback)

    internal fun parseReceiverData(meshResult: MeshResult, send: Boolean = true): MeshBody<JSONObject> {
        d(TAG, "toParseData: data:$meshResult")
        val data = meshResult.data
        // A missing element defaults to 0 and a missing mac to an empty string before parsing.
        val element = meshResult.element ?: 0
        val mac = meshResult.mac
        val address = mac?.toDeviceName().orEmpty()
        val paramObj = MeshProtocolParseHelper.parseReceiver(data, element.toString())
        // The body is tagged type "propertie", with the current mesh event name taken from
        // MelsaRel.
        val body = MeshBody(data = paramObj, code = 200, mac = address.toDeviceName(), type = "propertie", meshActionName = MelsaRel.getMeshEventName())
        d(TAG, "sendReData 发送数据到RN=>${MelsaRel.getMeshEventName()} body=$body")
        // Publishing is skipped when send is false, as in subData.
        if (send) {
            MeshUtils.sendEvent(body, "parseData")
        }
        return body
    }

    /**
     * Leaves proxyLayers untouched; only the flag and the two job ids are affected.
     */
    private fun reset() {
        isConnecting.set(false)
        provisionThreadId.cancel()
        proxyThreadId.cancel()
    }

    /**
     * 获取节点的连接方式,如果找不到节点则默认获取的是 [ProvisionConnectLayer]启动的连接方式
     *
     * @return 不为null
     */
    fun getConnectType(deviceName: String): String {
        return proxyLayers[deviceName]?.run {
            // "directStatus" is returned only for a ProxyConnectLayer that is not in proxy mode;
            // provisioning layers and unknown names give "connectStatus".
            val connectType = if (this is ProxyConnectLayer && !isProxy) "directStatus" else "connectStatus"
            connectType
        } ?: "connectStatus"
    }
}
