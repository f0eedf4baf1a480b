/*
 * Provisions one Bluetooth mesh device as a chain of steps: connect, identify the node to learn
 * its element count, fetch a unicast address over HTTP, assign it, run static-OOB provisioning
 * with the confirmation values computed by the HTTP agent, then bind the application key and
 * report the node to the listener. changeStatus is the single dispatcher: each asynchronous
 * callback moves to a *_FINISH state, which at once advances to the next *_START, which starts the
 * next operation. Failures go through notifyError, which moves to ERROR, reports provisionFail and
 * tears down with stopProvision. The object is also a Runnable scheduled as the overall timeout,
 * and once status reaches SUCCESS or later, further transitions are ignored.
 */
package com.dravavia.mesh.connect

import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.eventbus.GNUserEventMessage

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.MelsaRel
import com.dravavia.mesh.Log
import com.dravavia.mesh.bean.MeshCode
import com.dravavia.mesh.bean.MeshProvisionResult
import com.dravavia.mesh.bean.NodeBean
import com.dravavia.mesh.listener.AgentCallback
import com.dravavia.mesh.listener.MeshConnectListener
import com.dravavia.mesh.listener.MeshProvisionConnectListener
import com.dravavia.mesh.utils.MeshHttpAgent

import kotlinx.coroutines.Dispatchers

import no.nordicsemi.android.mesh.transport.Element
import no.nordicsemi.android.mesh.utils.AuthenticationOOBMethods

import org.json.JSONObject

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.MapCallback

/**
 * orderId and the device name are sent when asking for a unicast address; pid is sent to
 * confirmProvisioner and copied into the result; eventListener is cleared by stopProvision, so
 * callbacks after a stop report nothing.
 */
internal class ProvisionConnectLayer(val orderId: String, appKey: String, networkKey: String, val device: ExtendedBluetoothDevice, private val pid: Int, private var eventListener: MeshProvisionConnectListener?) :
    BasicProxyLayer(appKey, networkKey), Runnable {
    private val TAG = "ProvisionMesh[${BleUtils.toDeviceName(device.address)}]"
    /**
     * Read by changeStatus, isProvision and notifyError through enum ordering, so only the order
     * of Status values matters.
     */
    private var status = Status.IDLE
    /**
     * Replaced by identifyNode with the text of element_number, or "" if that key is missing, and
     * sent unchanged to requestUnicastAddress.
     */
    private var elementNumber = "1"
    /**
     * Replaced by the server's string and parsed with toInt in setUnicastAddress, so it must be
     * decimal text; for example "32" becomes address 32.
     */
    private var unicastAddress = "1"

    /**
     * 状态流转
     */
    private fun changeStatus(next: Status) {
        Log.d(TAG, "状态流转:${status}->$next")
        // The check uses the status before assignment, so SUCCESS, ERROR and RELEASE are terminal;
        // for example, stopProvision called from doError asks for RELEASE while status is ERROR,
        // and the request is dropped.
        if (status >= Status.SUCCESS) {
            Log.d(TAG, "流程已结束,不再处理新流程")
            return
        } else {
            status = next
        }
        Log.d(TAG, "doAction:$status")
        // FINISH branches recurse immediately into the next START; START branches only launch
        // asynchronous work whose callback calls changeStatus again later, so each step runs only
        // after the previous one reported back. IDLE falls into the empty else.
        when (next) {
            Status.CONNECT_START -> connect()
            Status.CONNECT_FINISH -> changeStatus(Status.IDENTIFY_NODE_START)
            Status.IDENTIFY_NODE_START -> identifyNode()
            Status.IDENTIFY_NODE_FINISH -> changeStatus(Status.REQUEST_UNICAST_ADDRESS_START)
            Status.REQUEST_UNICAST_ADDRESS_START -> requestUnicastAddress()
            Status.REQUEST_UNICAST_ADDRESS_FINISH -> changeStatus(Status.SET_UNICAST_ADDRESS_START)
            Status.SET_UNICAST_ADDRESS_START -> setUnicastAddress()
            Status.SET_UNICAST_ADDRESS_FINISH -> changeStatus(Status.PROVISION_START)
            Status.PROVISION_START -> provision()
            Status.PROVISION_FINISH -> changeStatus(Status.BIND_APPLICATION_KEY_START)
            Status.BIND_APPLICATION_KEY_START -> bindApplicationKey()
            Status.BIND_APPLICATION_KEY_FINISH -> changeStatus(Status.SUCCESS)
            Status.SUCCESS -> doSuccess()
            Status.ERROR -> doError()
            Status.RELEASE -> Log.d(TAG, "release")
            else -> {}
        }
    }

    /**
     * Declaration order defines the flow: comparisons elsewhere use the ordinal, so a new step
     * must sit before SUCCESS and a new terminal state after it.
     */
    enum class Status {
        IDLE,
        CONNECT_START,
        CONNECT_FINISH,
        IDENTIFY_NODE_START,
        IDENTIFY_NODE_FINISH,
        REQUEST_UNICAST_ADDRESS_START,
        REQUEST_UNICAST_ADDRESS_FINISH,
        SET_UNICAST_ADDRESS_START,
        SET_UNICAST_ADDRESS_FINISH,
        PROVISION_START,
        PROVISION_FINISH,
        BIND_APPLICATION_KEY_START,
        BIND_APPLICATION_KEY_FINISH,
        SUCCESS,
        ERROR,
        RELEASE
    }

    /**
     * True from IDLE through BIND_APPLICATION_KEY_FINISH, false once SUCCESS, ERROR or RELEASE has
     * been reached.
     */
    fun isProvision(): Boolean {
        return status <= Status.BIND_APPLICATION_KEY_FINISH
    }

    override val isProxy = false

    /**
     * 流程开始,连接设备
     */
    fun startProvision() {
        Log.d(TAG, "startProvision:$device")
        // This object is its own timeout: run() reports an error if the flow has not finished
        // within MelsaRel.provisionTimeout.
        ThreadHelper.schedule(this, MelsaRel.provisionTimeout)
        // The timeout is scheduled before the first transition, so it also covers the connect; the
        // flow itself starts on the main dispatcher.
        ThreadHelper.launch(Dispatchers.Main) {
            changeStatus(Status.CONNECT_START)
        }
    }

    /**
     * Clears the listener first so no later callback reaches it, cancels the pending timeout,
     * drops provisioning data for the device uuid and disconnects; the RELEASE transition only
     * takes effect if the flow had not already ended.
     */
    fun stopProvision() {
        Log.d(TAG, "stopProvision")
        this.eventListener = null
        ThreadHelper.cancel(ThreadHelper.getId(this))
        MeshHelper.destroyProvisioningData(device.uuid)
        disconnect()
        changeStatus(Status.RELEASE)
    }

    private fun connect() {
        Log.d(TAG, "connect")
        // A successful connect advances the flow; disconnect, connect error and timeout all end
        // it, and a disconnect after SUCCESS only logs because the flow is finished.
        connect(device, object : MeshConnectListener {
            override fun onConnected(device: ExtendedBluetoothDevice) {
                changeStatus(Status.CONNECT_FINISH)
            }

            override fun onDisconnected(device: ExtendedBluetoothDevice) {
                notifyError("onDisconnected")
            }

            override fun connectError(d: ExtendedBluetoothDevice?, error: MeshCode) {
                notifyError("connectError:" + error)
            }


            override fun timeout(device: ExtendedBluetoothDevice) {
                notifyError("timeout")
            }

            // Codes outside both ranges are ignored here and leave the flow waiting on its current
            // step.
            override fun event(code: Int, message: String) {
                // SDK配网失败错误码结束流程
                val minState = MeshState.PROVISIONING_UNICAST_ADDRESS_IS_NULL.code
                val maxState = MeshState.PROVISIONING_UNICAST_ADDRESS_INVALID.code
                // Both checks rely on the MeshState codes being numbered contiguously within each
                // range. Ending through notifyError reports provisionFail for these codes.
                if (code in minState..maxState) {
                    notifyError("event:$code $message")
                } else {
                    val minState2 = MeshState.PROVISION_UNICAST_UNABLED.code
                    val maxState2 = MeshState.ELEMENT_NOT_EXIST.code
                    if (code in minState2..maxState2) {
                        notifyError("event:$code $message")
                    }
                }
            }
        })
    }

    private fun notifyError(message: String) {
        Log.e(TAG, "=============== provision device fail $message")
        // Captured before changeStatus(ERROR), because that call sets status to ERROR and a later
        // comparison would always be true; only the first error of a running flow sends the event,
        // later ones only log.
        val finished = status >= Status.SUCCESS
        // Runs doError and stopProvision synchronously, so the listener hears provisionFail before
        // the event message below is sent.
        changeStatus(Status.ERROR)
        if (finished) {
            Log.d(TAG, "流程已结束,不再处理新流程")
            return
        } else {
            GNUserEventMessage("gnevent_develope_meshsetnet_failed").sendWithMessage(message)
        }
    }

    private fun doError() {
        // The listener is called before stopProvision nulls it; swapping the two lines would drop
        // the failure callback.
        eventListener?.provisionFail(device.address)
        stopProvision()
    }

    private fun doSuccess() {
        // Success is already reported to the listener in bindApplicationKey; the scheduled timeout
        // is not cancelled here, and its later run only logs because notifyError sees a finished
        // flow.
        Log.e(TAG, "=============== provision device success ${device.address}")
    }

    private fun getDeviceName(): String {
        return BleUtils.macToDn(device.address)
    }

    /**
     * 检测设备
     */
    private fun identifyNode() {
        Log.d(TAG, "Start identifyNode $device")
        MeshHelper.identifyNode(device, object : MapCallback() {
            override fun onError(callbackMsg: CallbackMsg) {
                notifyError("identifyNode onError " + callbackMsg.msg)
            }

            override fun onResult(result: Map<String, Any>) {
                Log.d(TAG, "identifyNode onResult" + result["element_number"])// 这里是元素数量
                result.iterator().forEach {
                    Log.d(TAG, "identifyNode " + it.key + " => " + it.value)
                }
                // Stored as text for the HTTP request; a missing key gives "" rather than an
                // error.
                elementNumber = result["element_number"]?.toString() ?: ""
                changeStatus(Status.IDENTIFY_NODE_FINISH)
            }
        })
    }

    /**
     * 请求单播地址
     */
    private fun requestUnicastAddress() {
        Log.d(TAG, "Start requestUnicastAddress $device")
        // The device name is derived from the MAC with macToDn, the same conversion getDeviceName
        // uses for confirmProvisioner.
        MeshHttpAgent.requestUnicastAddress(orderId, BleUtils.macToDn(device.address), elementNumber,
            object : AgentCallback<JSONObject> {
                override fun onSuccess(response: JSONObject) {
                    Log.d(TAG, "requestUnicastAddress:$response")
                    // This local shadows the field, which is why the assignment below qualifies it
                    // with this@ProvisionConnectLayer; a missing result object or key gives null
                    // or blank and ends the flow.
                    val unicastAddress = response.optJSONObject("result")?.optString("unicastAddress")
                    if (unicastAddress.isNullOrBlank()) {
                        notifyError("requestUnicastAddress:单播地址为空")
                    } else {
                        Log.d(TAG, "requestUnicastAddress $unicastAddress")
                        this@ProvisionConnectLayer.unicastAddress = unicastAddress
                        changeStatus(Status.REQUEST_UNICAST_ADDRESS_FINISH)
                    }
                }

                override fun onFailure(message: String) {
                    notifyError("requestUnicastAddress:onFailure->$message")
                }
            })
    }

    /**
     * 设置单播地址
     */
    private fun setUnicastAddress() {
        Log.d(TAG, "Start setUnicastAddress $device")
        // Requires device.uuid to be non-null, and the address is given as the decimal Int parsed
        // from the server string.
        MeshHelper.setUnprovisionedNodeUnicastAddress(
            device.uuid!!,
            unicastAddress.toInt(),
            object : BooleanCallback() {
                override fun onResult(result: Boolean) {
                    Log.d(TAG, "setUnicastAddress:onResult->$result")
                    if (result) {
                        changeStatus(Status.SET_UNICAST_ADDRESS_FINISH)
                    } else {
                        // A false result is routed through onError so both failure paths end with
                        // the same notifyError message.
                        onError(CallbackMsg(100, "设置失败"))
                    }
                }

                override fun onError(callbackMsg: CallbackMsg) {
                    notifyError("setUnicastAddress:onFailure->$callbackMsg")
                }
            }
        )
    }

    /**
     * 开始配网
     */
    private fun provision() {
        Log.d(TAG, "Start provision $device")
        MeshHelper.deleteNode(device.address)// 删除之前的节点
        val oobInfo = AuthenticationOOBMethods.STATIC_OOB_AUTHENTICATION
        // This callback receives several results during one run, and its fields carry state
        // between them: randomProvisioner is set from the confirmProvisioner response and
        // deviceConfirmation on CONFIRMATION_RECEIVED, and both are read when RANDOM_RECEIVED
        // arrives. Expected order: INPUT_WAITING, confirmation sent, device confirmation received,
        // device random received, confirmDevice, provisioning data sent, then COMMON_SUCCESS.
        MeshHelper.startProvision(device, oobInfo, object : MapCallback() {
            var randomProvisioner = ""
            private var deviceConfirmation = ""
            override fun onResult(result: Map<String, Any>) {
                Log.d(TAG, "startProvision:onResult ->$result")
                // The code is read by parsing the text of result["code"]; a missing key yields
                // null, which is handled in the last branch, while other unmatched codes are
                // ignored.
                val code = result["code"]?.toString()?.toInt()
                if (code == MeshState.COMMON_SUCCESS.code) {
                    changeStatus(Status.PROVISION_FINISH)
                } else if (code == MeshState.PROVISIONING_AUTHENTICATION_INPUT_WAITING.code) {
                    // oob 验证 待输入
                    val confirmationInputs = result["data"]?.toString()
                    // Blank input data returns without an error, so the flow waits for another
                    // result or for the timeout.
                    if (confirmationInputs.isNullOrBlank()) {
                        return
                    }
                    MeshHttpAgent.confirmProvisioner(
                        pid, getDeviceName(), confirmationInputs,
                        object : AgentCallback<JSONObject> {
                            override fun onSuccess(response: JSONObject) {
                                Log.d(TAG, "$response")
                                val params = response.optJSONObject("result")
                                if (params == null) {
                                    notifyError("confirmProvisioner onSuccess param is null")
                                    return
                                }
                                randomProvisioner = params.optString("randomProvisioner") ?: ""
                                val confirmationProvisioner = params.optString("confirmationProvisioner")
                                Log.d(TAG, "randomProvisioner:$randomProvisioner,confirmationProvisioner:${confirmationProvisioner}")
                                // The server-computed confirmation and random are sent to the
                                // device; the device answers with
                                // PROVISIONING_CONFIRMATION_RECEIVED.
                                MeshHelper.sendProvisioningConfirmation(device.uuid!!, confirmationProvisioner, randomProvisioner)
                            }

                            override fun onFailure(message: String) {
                                notifyError("confirmProvisioner fail -> $message")
                            }
                        })
                } else if (code == MeshState.PROVISIONING_CONFIRMATION_RECEIVED.code) {
                    // Any?.toString() is used, so a missing data entry is kept as the text "null".
                    deviceConfirmation = result["data"].toString()
                    Log.d(TAG, "PROVISIONING_CONFIRMATION_RECEIVED:$deviceConfirmation")
                } else if (code == MeshState.PROVISIONING_RANDOM_RECEIVED.code) {
                    val randomDevice = result["data"].toString()
                    Log.d(TAG, "PROVISIONING_RANDOM_RECEIVED:$randomDevice")
                    // Sends the device random with the stored provisioner random and device
                    // confirmation; the response body is only logged, and success sends the
                    // provisioning data, whose completion arrives later as COMMON_SUCCESS.
                    MeshHttpAgent.confirmDevice(
                        randomDevice, randomProvisioner, deviceConfirmation,
                        object : AgentCallback<JSONObject> {
                            override fun onSuccess(response: JSONObject) {
                                Log.d(TAG, "$response<==confirmDevice==>")
                                MeshHelper.sendProvisioningData(device.uuid!!)
                            }

                            override fun onFailure(message: String) {
                                notifyError("confirmDevice fail -> $message")
                            }
                        })
                } else if (code == MeshState.PROVISION_FAILED.code) {
                    notifyError("配网失败:${result["data"]}")
                } else if (code == null) {
                    notifyError("startProvision -> unknown error")
                }
            }

            override fun onError(callbackMsg: CallbackMsg) {
                notifyError("startProvision:onFailure->$callbackMsg")
            }
        })
    }

    /**
     * 绑定应用key，到这里之前，配网流程就完成了
     */
    private fun bindApplicationKey() {
        Log.d(TAG, "Start bindApplicationKey $device")
        Log.d(TAG, "配网成功！")
        // The listener learns of success inside this callback, before the SUCCESS state is
        // reached.
        MeshHelper.bindApplicationKey(device.address, object : BooleanCallback() {
            override fun onError(callbackMsg: CallbackMsg) {
                super.onError(callbackMsg)
                notifyError("bindApplicationKey:onError：${callbackMsg.msg}")
            }

            override fun onResult(b: Boolean) {
                // notifyError returns Unit, so this line both reports the failure and leaves the
                // callback.
                if (!b) return notifyError("bindApplicationKey:onResult false")
                Log.d(TAG, "绑定AppKey成功：appKey==" + appKey)
                Log.d(TAG, "绑定AppKey成功：networkKey==" + networkKey)
                Log.d(TAG, "获取单个节点信息：" + MeshHelper.getNodeByIdentify(device.address))
                // Looked up by MAC after binding; if no node is found, the flow ends as an error
                // and nothing is reported as success.
                val provisionedMeshNode = MeshHelper.getNodeByIdentify(device.address)
                val nodeBean = NodeBean()
                Log.d(TAG, "getApplicationKeyByNetworkKey：" + MeshHelper.getApplicationKeyByNetworkKey(MeshHelper.getCurrentNetworkKeyStr() ?: "")[0])
                if (provisionedMeshNode == null) {
                    notifyError("provisionedMeshNode is null")
                    return
                }
                nodeBean.appKey = appKey
                Log.d(TAG, "getCurrentNetworkKeyStr：" + MeshHelper.getCurrentNetworkKeyStr())
                nodeBean.networkKey = MeshHelper.getCurrentNetworkKeyStr() ?: ""
                nodeBean.deviceUUID = provisionedMeshNode.uuid
                // The hyphen-free form is kept in uuid while deviceUUID keeps the node's original
                // text, for example "12ab-34cd" becomes "12ab34cd".
                nodeBean.uuid = provisionedMeshNode.uuid?.replace("-", "").orEmpty()
                nodeBean.name = device.name ?: BleUtils.toDeviceName(device.address)
                // Reported in lowercase hex without padding, so the decimal address 32 sent
                // earlier appears here as "20".
                nodeBean.unicastAddress = Integer.toHexString(provisionedMeshNode.unicastAddress)
                nodeBean.deviceKey = provisionedMeshNode.deviceKey
                // A fixed value assigned for every node, not read from the provisioned node.
                nodeBean.cid = "0712"
                nodeBean.vid = provisionedMeshNode.versionIdentifier.toInt()
                nodeBean.configComplete = false
                nodeBean.security = provisionedMeshNode.security
                nodeBean.pid = pid
                nodeBean.deviceName = BleUtils.toDeviceName(device.address)
                nodeBean.mac = device.address
                nodeBean.elements = provisionedMeshNode.elements

                // Skipped when stopProvision has already cleared the listener; deviceKey bytes are
                // converted to a hex string with HexUtil.
                eventListener?.provisionSuccess(
                    device, MeshProvisionResult(
                        networkKey = nodeBean.networkKey,
                        appKey = nodeBean.appKey,
                        deviceUUID = nodeBean.deviceUUID,
                        uuid = nodeBean.uuid.replace("-", ""),
                        name = nodeBean.name,
                        unicastAddress = nodeBean.unicastAddress,
                        deviceKey = HexUtil.bytes2HexStr(nodeBean.deviceKey),
                        configComplete = nodeBean.configComplete,
                        cid = nodeBean.cid,
                        vid = nodeBean.vid,
                        security = nodeBean.security,
                        deviceName = nodeBean.deviceName,
                        pid = nodeBean.pid,
                        elements = getElement(nodeBean.elements)
                    )
                )
                // Advances through BIND_APPLICATION_KEY_FINISH to SUCCESS, which ends the flow.
                changeStatus(Status.BIND_APPLICATION_KEY_FINISH)
            }
        })
    }

    /**
     * Builds one result element per map entry in the map's iteration order; the running counter,
     * not the key, gives the index, so two elements get indices 0 and 1, while descriptor comes
     * from each element.
     */
    private fun getElement(map: Map<Int, Element>): List<MeshProvisionResult.Element> {
        val l = mutableListOf<MeshProvisionResult.Element>()
        var locationDescriptor = 0
        map.entries.forEach {
            val value = it.value
            val index = locationDescriptor++
            val descriptor = it.value.locationDescriptor
            val models = mutableListOf<MeshProvisionResult.Element.Models>()
            value.meshModels.entries.forEach {
                // Model ids are given as unpadded hex text, for example 4096 becomes "1000".
                val modelId = Integer.toHexString(it.value.modelId)
                val boundAppKeyIndexes = it.value.boundAppKeyIndexes
                val subscribedAddresses = it.value.subscribedAddresses
                models.add(MeshProvisionResult.Element.Models(boundAppKeyIndexes, subscribedAddresses, modelId))
            }
            l.add(MeshProvisionResult.Element(models, index, descriptor))
        }
        return l
    }

    /**
     * Called by ThreadHelper after MelsaRel.provisionTimeout; if the flow has already ended,
     * notifyError only logs.
     */
    override fun run() {
        notifyError("add devices tiemout")
    }
}
