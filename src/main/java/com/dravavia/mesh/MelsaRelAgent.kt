/*
 * Exposes Bluetooth mesh operations to JavaScript callers through one agent. Each public method
 * logs, checks its string arguments, turns bridge Doubles into Ints or hex text, and passes the
 * request to MeshUpProtocolLayer, or to MelsaRelProxyLayer, GnBle scanning or RegistryCenter. A
 * failed check either calls callFail on the MeshCallback or, for methods without a callback,
 * returns silently. Results come back later through the callback, or as events sent with
 * MeshUtils.sendEvent. The only shared state is orderId, so creatMeshNetWithOrderID must run
 * before device adds for them to target that network; scans are started and stopped under TAG.
 */
package com.dravavia.mesh

import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.VersionUtils
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.router.RegistryCenter

import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.mesh.bean.MeshBody
import com.dravavia.mesh.listener.MeshCallback
import com.dravavia.mesh.listener.callFail
import com.dravavia.mesh.listener.callSuccess
import com.dravavia.mesh.model.MelsaRelProxyLayer
import com.dravavia.mesh.model.MeshUpProtocolLayer
import com.dravavia.mesh.sdk.MelsaRelSchemaModel
import com.dravavia.mesh.utils.MeshUtils
import com.dravavia.scan.bean.GNScanError

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

class MelsaRelAgent {

    /**
     * Used both as the log tag and as the owner key for GnBle.startScan and stopScan, so
     * stopAddMeshDevice can end the scans started by the pid-based add methods.
     */
    private val TAG = "MelsaRelAgent"
    /** The order whose network was created last: devices are added to it. */
    private var orderId = ""

    /**
     * 创建 mesh network
     */
    fun creatMeshNetWithOrderID(oid: String?) {
        Log.d(TAG, "creatMeshNetWithOrderID")
        // Stored before the network is created so that later adds use it; a null order id becomes
        // the empty string both here and in the create call.
        orderId = oid ?: ""
        // The boolean result is ignored: whatever data comes back is tagged "mesh_init" and sent
        // as an event, so callers learn the outcome from the event payload rather than from a
        // return value.
        MeshUpProtocolLayer.createMeshNetWithOrderID(oid ?: "") {
                boolean, data ->
            data.type = "mesh_init"
            MeshUtils.sendEvent(data,"createMeshNetWithOrderID")
        }
    }


    /**
     *添加 pids 的设备
     */
    fun addMeshDeviceByPIdsWithVCode(vid:String,pids: List<Any>) {
        Log.d(TAG, "addMeshDeviceByPids")
        // Pids arrive from the bridge as numbers or text, so each is normalised through Double to
        // Int: 1234.0 or "1234" gives 1234, 12.7 gives 12, and "abc" gives null. The set holds
        // Int? and is matched against result.pid.
        val pidSet = pids.map { it.toString().toDoubleOrNull()?.toInt() }.toSet()
        // Lets only the first matching scan result start provisioning; the scan callback can still
        // fire for results already delivered after stopScan.
        var ab = AtomicBoolean(false)
        GnBle.startScan(TAG, object : GNBISScanCallback() {
            override fun onLeScan(result: GNBISScanResult) {
                // Once a device has been taken, every later result only stops the scan again and
                // is otherwise dropped, so at most one device is added per call.
                if (ab.get()) {
                    //阻止后续的扫描
                    GnBle.stopScan(TAG)
                    return
                } else {
                    // A result is taken only when its pid is in the requested set and the scan
                    // marks it as addable; it is added to the network of the last stored orderId.
                    if (pidSet.contains(result.pid) && result.canAddDevice) {
                        ab.set(true)
                        //满足要求
                        GnBle.stopScan(TAG)
                        MeshUpProtocolLayer.addMeshDevice(orderId, result.mac, result.pid.toString())
                    }
                }
            }

            // A scan that ends or fails without a match reports nothing through this method.
            override fun onStop() {}

            override fun onError(errorCode: GNScanError) {}

        })
    }

    /**
     *添加 pids 的设备
     */
    fun addMeshDeviceByPids(pids: List<Any>) {
        Log.d(TAG, "addMeshDeviceByPids")
        // Same normalisation as addMeshDeviceByPIdsWithVCode: 1234.0 and "1234" both become 1234,
        // while unparsable entries become null.
        val pidSet = pids.map { it.toString().toDoubleOrNull()?.toInt() }.toSet()
        // Same single-add guard as the other pid scan: the first addable match sets it, and later
        // results only re-stop the scan.
        var ab = AtomicBoolean(false)
        GnBle.startScan(TAG, object : GNBISScanCallback() {
            override fun onLeScan(result: GNBISScanResult) {
                if (ab.get()) {
                    //阻止后续的扫描
                    GnBle.stopScan(TAG)
                    return
                } else {
                    if (pidSet.contains(result.pid) && result.canAddDevice) {
                        ab.set(true)
                        //满足要求
                        GnBle.stopScan(TAG)
                        MeshUpProtocolLayer.addMeshDevice(orderId, result.mac, result.pid.toString())
                    }
                }
            }

            override fun onStop() {}

            override fun onError(errorCode: GNScanError) {}

        })


    }

    /**
     * Adds a known device by name without scanning, into the network of the stored orderId.
     */
    fun addMeshDeviceWithMac(dn: String?, pid: Double) {
        Log.d(TAG, "addMeshDeviceWithMac:dn=$dn,pid=$pid")
        val dn = dn ?: ""
        // An empty name is not provisioned; instead an "addMesh" event with code 100 is sent under
        // the name from MelsaRel.getMeshEventName(), so the failure reaches listeners of the add
        // events.
        if (dn.isNullOrEmpty()){
            MeshUtils.sendEvent(MeshBody(JSONObject().apply {
                put("code", 100)
            }, meshActionName = MelsaRel.getMeshEventName(), type = "addMesh"),
                "addMeshDeviceWithMac"
            )
            return
        }
        // The pid Double is truncated to an Int before becoming text: 1234.0 becomes "1234" and
        // 12.9 becomes "12".
        MeshUpProtocolLayer.addMeshDevice(orderId, dn, pid.toInt().toString())
    }

    fun stopAddMeshDevice() {
        Log.d(TAG, "stopAddMeshDevice")
        // Stops the pid scan first, so no further match can start a new provision, and then stops
        // any provision already running.
        GnBle.stopScan(TAG)
        MeshUpProtocolLayer.stopProvision()
    }

    fun sendWiFiPasswordToDevice(mac: String?, ssid: String?, pwd: String?, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "sendWiFiPasswordToDevice:mac=$mac ssid=$ssid\n")
        // Mac and SSID must be non-empty; a null password is sent as the empty string.
        if (mac.isNullOrEmpty() || ssid.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.sendWifiPasswordToDevice(mac, ssid, pwd ?: "", callback)
    }

    fun deleteMeshDevice(mac: String?) {
        Log.d(TAG, "deleteMeshDevice")
        // An empty mac returns without any event or callback.
        if (mac.isNullOrEmpty()) return
        MeshUpProtocolLayer.deleteMeshDevice("",mac,null)
    }

    fun getVersion(mac: String?, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "getVersion")
        if (mac.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        // The reply bytes are parsed by VersionUtils.parseVersion into a key-to-version map, and
        // each entry becomes {type, version} with the key turned into an Int; the callback gets
        // {"data": [...]} with code 200 and the mac.
        MeshUpProtocolLayer.sendMeshMessage(mac, 0, "10", "260F", { message ->
            val data = message.data
            Log.d(TAG, "getVersion:${HexUtil.bytes2HexStr(data)}")
            // A failed message settles the callback with its own message text and skips parsing.
            if (message.isFail) {
                Log.d(TAG, "getVersion-->callJS:${message}")
                callback.callFail(message.message)
                return@sendMeshMessage
            }
            val datas = JSONArray()
            VersionUtils.parseVersion(data).forEach {
                val type = it.key.toInt()
                val data = JSONObject().apply {
                    put("type", type)
                    put("version", it.value)
                }
                datas.put(data)
            }

            val body = JSONObject().apply {
                put("data", datas)
            }
            Log.d(TAG, "getVersion-->callJS:${body}")
            callback.call(true, MeshBody(body, 200, mac = mac))
        })
    }

    fun existUserConfig(mac: String?, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "existUserConfig:mac=$mac")
        val mac = mac ?: ""
        if (mac.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        // On success the reply is read by position: the byte at index 2 is reported as "exist",
        // and bytes 3 and 4 (subArray end index 5 is exclusive) are combined into the "checkValue"
        // integer.
        MeshUpProtocolLayer.sendMeshMessage(mac, 0, "10", "2F0F", {
            if (it.isFail) {
                callback.callFail(it.message)
                return@sendMeshMessage
            }
            Log.d(TAG, "existUserConfig:${HexUtil.bytes2HexStr(it.data)}")
            val body = JSONObject().apply {
                put("exist", it.data[2])
                put("checkValue", DigitalUtils.byteArrayToInt(ArrayUtils.subArray(it.data, 3, 5)))
            }
            Log.d(TAG, "existUserConfig:${body}")
            callback.call(true, MeshBody(body, 200, mac = mac))
        })
    }


    fun connectMeshDevice(callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "connectMeshDevice")
        // Connects with an empty address and true as the second flag; connectProxyWithDeviceName
        // uses the same call with a given address and false.
        MeshUpProtocolLayer.connectMeshNetwork("",true,callback)
    }

    fun disConnectMeshDevice() {
        Log.d(TAG, "disConnectMeshDevice")
        MeshUpProtocolLayer.disConnectMeshDevice()
    }

    fun groupAddDeviceWithType(
        mac: String?,
        groupAddress: Double,
        element: String?,
        isMaster: Double,
        type: Double,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(
            TAG,
            "groupAddDeviceWithType:mac=$mac,groupAddress=$groupAddress,element=$element,isMaster=$isMaster,type=$type"
        )
        // The element must be non-empty because it resolves the target element address below.
        if (mac.isNullOrEmpty() || element.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        // The element is turned into a decimal address with Integer.parseInt, so a non-numeric
        // value throws NumberFormatException. The same address is used as the destination and,
        // truncated to its low byte, inside the payload.
        val address = Integer.parseInt(MeshUpProtocolLayer.getElement(element))
        // Packs the kind and role into one byte: the type is shifted left two bits and the low two
        // bits of isMaster are added. For example type 3 and isMaster 1 give 12 + 1 = 13, sent as
        // the hex of byte 13. Sums above 255 keep only their low 8 bits.
        val type = HexUtil.byte2HexStr((type.toInt() shl 2).plus(isMaster.toInt() and 0b00000011).toByte())
        // The payload is "1C0F", then the element address byte, then the group address from
        // HexUtil.converAddress, then the packed type byte, sent with opcode "11".
        MeshUpProtocolLayer.sendMeshMessage(
            mac,
            address,
            "11",
            StringBuffer()
                .append("1C0F")
                .append(HexUtil.byte2HexStr(address.toByte()))
                .append(HexUtil.converAddress(groupAddress.toInt()))
                .append(type)
                .toString(),
            {
                // The result is forwarded as is: success and the message's own MeshBody.
                callback.call(it.isSuccess, it.getMeshBody())
                //mesh网络返回
            }
        )
    }

    fun isConnected(mac: String?): Boolean {
        Log.d(TAG, "isConnected")
        // A null mac is checked as the empty string.
        return MeshUpProtocolLayer.isConnected(mac ?: "")
    }

    fun nodeAddressWithMac(mac: String?, elementID: String?): Double {
        Log.d(TAG, "nodeAddressWithMac")
        // Returns a Double for the bridge; an empty or null mac gives 0.0 without asking the
        // protocol layer.
        return if (mac.isNullOrEmpty()) 0.0 else MeshUpProtocolLayer.getNodeAddress(mac, elementID).toDouble()
    }

    fun sendMeshMessage(mac: String?, opcode: String?, message: String?, timeout: Double) {
        Log.d(TAG, "sendMeshMessage:mac=$mac,opcode=$opcode,message=$message,timeout=$timeout")
        // A missing mac or opcode returns silently, because this method has no callback to fail.
        // An empty message is sent as "". A timeout of 2.5 becomes 2500 ms.
        if (checkParam(mac, opcode)) return
        // The message (hex attribute types and values) goes with the vendor opcode to the node's
        // first element; the timeout arrives in seconds (none: 5 s). Nothing is returned: the
        // answer reaches JS as every device answer does, parsed into a "propertie" event.
        MeshUpProtocolLayer.sendMeshMessage(mac!!, 0, opcode!!, message ?: "", {
            Log.d(TAG, "sendMeshMessage:$it")
            // Only successful answers are parsed; a failure or timeout is only logged.
            if (it.isSuccess) MeshUpProtocolLayer.nextLayer.parseReceiverData(it)
        }, timeoutMillis = if (timeout > 0) (timeout * 1000).toLong() else 5000L)
    }

    fun setDeviceProperties(mac: String?, properties:HashMap<String,Any>, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "setDeviceProperties")
        // Each property method requires a non-empty mac. The map is passed on unchanged, so the
        // protocol layer decides which properties are valid.
        if (mac.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.setDeviceProperties(mac,properties,callback)
    }

    fun setSingleFireSwitchDeviceProperties(
        mac: String?,
        properties:HashMap<String,Any>?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "setSingleFireSwitchDeviceProperties")
        // Unlike setDeviceProperties, the properties map is nullable here, and a null map fails
        // the call.
        if (mac.isNullOrEmpty() || properties == null) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.setSingleFireSwitchDeviceProperties(mac,properties,callback)
    }

    fun getDeviceProperties(
        mac: String?,
        properties:HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "getDeviceProperties:")
        if (mac.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.getDeviceProperties(mac,properties, callback)
    }

    fun syncDeviceOnline(mac: String?, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "syncDeviceOnline:$mac")
        val mac = mac ?:""
        if (mac.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        // The online check is a property read of "Position" only; the callback receives the same
        // answer that getDeviceProperties would give.
        val properties: HashMap<String,Any> = hashMapOf("Position" to  0)
        MeshUpProtocolLayer.getDeviceProperties(mac,properties,callback)
    }

    fun setDeviceScene(
        mac: String?,
        element: String?,
        sceneDic: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "setDeviceScene")
        // Mac and element must both be present; the scene map is passed on unchanged.
        if (mac.isNullOrEmpty() || element.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.setDeviceScene(mac, element, sceneDic, callback)
    }

    fun setSceneToDevice(
        mac: String?,
        elementId: String?,
        sceneID: Double,
        properties: List<Any?>,
        callback: MeshCallback<JSONObject>,
        timeout: Int = 5000,
    ) {
        Log.d(TAG, "setSceneToDevice:$mac,elementId=${elementId},sceneID=${sceneID},properties=${properties}")
        if (mac.isNullOrEmpty() || elementId.isNullOrEmpty()) {
            callback.callFail()
            return
        }
        // The timeout is in milliseconds (default 5000) and goes to the protocol layer together
        // with the raw scene ID Double.
        MeshUpProtocolLayer.setSceneToDevice(mac, elementId, sceneID, properties, timeout, callback)
    }

    fun deleteSceneWithDevice(
        mac: String?,
        address: String?,
        elementId: String?,
        sceneID: Double,
        callback: MeshCallback<JSONObject>,
        timeout: Int = 5000
    ) {
        Log.d(TAG, "deleteSceneWithDevice:$mac,elementId=$elementId,sceneID=$sceneID,address=$address")
        // No arguments are checked here; nullable values go straight to the protocol layer.
        MeshUpProtocolLayer.deleteSceneWithDevice(mac, address, elementId, sceneID, timeout, callback)
    }

    fun sendSceneMessage(address: String?, sid: String?) {
        Log.d(TAG, "sendSceneMessage:" + address + "," + sid)
        // An empty address or scene id returns silently, because there is no callback to report
        // it.
        if (address.isNullOrEmpty() || sid.isNullOrEmpty()) return
        MeshUpProtocolLayer.sendSceneMessage(address, sid)
    }

    fun invokeService(
        mac: String?,
        elementID: String?,
        identifier: String?,
        params: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "invokeService")
        if (checkParam(mac, elementID, identifier)) {
            callback.callFail()
            return
        }
        // The params map is wrapped as a JSONObject; the mac, element and identifier are all
        // checked as non-empty first.
        MeshUpProtocolLayer.invokeService(mac!!, elementID!!, identifier!!, JSONObject(params), callback)
    }

    fun getDeviceVersion(mac: String?, callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "getDeviceVersion")
        // Same request and result as getVersion.
        getVersion(mac, callback)
    }

    fun setGroupsToDevice(
        mac: String?,
        elementID: String?,
        groups: List<Any?>?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "setGroupsToDevice: mac=${mac};groups=${groups};elementID=${elementID}")
        // Only mac and elementID are checked, so groups must be non-null when this is called, or
        // the `!!` below throws.
        if (checkParam(mac, elementID)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.setGroupsToDevice(
            mac!!,
            elementID!!,
            groups!!,
            callback
        )
    }

    fun addGroupWithType(
        mac: String?,
        address: Double,
        elementID: String?,
        isMaster: Double,
        type: Double,
        promise: MeshCallback<JSONObject>
    ) {
        Log.d(
            TAG,
            "addGroupWithType: mac=${mac};address=${address};isMaster=${isMaster};type=${type};elementID=${elementID}"
        )
        // The address, isMaster and type Doubles are passed on without conversion, unlike
        // groupAddElement, which converts them to Int.
        if (checkParam(elementID, mac)) {
            promise.callFail()
            return
        }
        MeshUpProtocolLayer.addGroupWithType(mac!!, elementID!!, address, isMaster, type, promise)
    }

    fun groupAddElement(
        mac: String?,
        address: Double,
        elementId: String?,
        isMaster: Double,
        callback: MeshCallback<JSONObject>,
        timeout: Int = 5000,
    ) {
        Log.d(
            TAG,
            "groupAddElement: mac=${mac};address=${address};isMaster=${isMaster};elementID=${elementId}"
        )
        // Only the mac is required; a null element becomes "". The address and isMaster Doubles
        // are truncated to Int, for example 49153.0 becomes 49153.
        if (checkParam(mac)) {
            callback.callFail()
            return
        }
        val elementId = elementId ?: ""
        MeshUpProtocolLayer.groupAddElement(mac!!, elementId, address.toInt(), isMaster.toInt() ,timeout, callback)
    }

    fun groupAddDevice(
        mac: String?,
        address: Double,
        elementID: String?,
        isMaster: Boolean,
        callback: MeshCallback<JSONObject>,
        timeout: Int = 5000
    ) {
        Log.d(
            TAG,
            "groupAddDevice:mac=${mac};address=${address};isMaster=${isMaster};elementID=${elementID}"
        )
        // The Boolean role becomes 1.0 or 0.0, so this shares the checks and conversion of
        // groupAddElement.
        groupAddElement(mac, address, elementID, if (isMaster) 1.0 else 0.0, callback, timeout)
    }

    fun groupDeleteDevice(
        mac: String?,
        address: Double,
        elementID: String?,
        callback: MeshCallback<JSONObject>,
        timeout: Int = 5000
    ) {
        Log.d(TAG, "groupDeleteDevice:mac=${mac};address=${address};elementID=${elementID}")
        // Only the mac is required; a null element becomes "" and the group address is truncated
        // to Int.
        if (checkParam(mac)) {
            callback.callFail()
            return
        }
        val elementID = elementID ?: ""
        MeshUpProtocolLayer.groupDeleteDevice(mac!!, elementID, address.toInt(),timeout, callback)
    }

    fun addGroup(
        mac: String?,
        address: Double,
        elementID: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "addGroup:mac=${mac};address=${address};elementID=${elementID}")
        // Same rules as groupDeleteDevice: the mac is required, the element defaults to "", and
        // the address is truncated to Int.
        if (checkParam(mac)) {
            callback.callFail()
            return
        }
        val elementID = elementID ?: ""
        MeshUpProtocolLayer.deviceAddGroup(mac!!, elementID, address.toInt(), callback)
    }

    fun removeGroup(mac: String?, address: Double, elementID: String?) {
        Log.d(TAG, "removeGroup")
        // The group is removed by its address as four upper-case hex digits, zero-padded: 49152.0
        // gives "C000" and 1.0 gives "0001". Mac and element are not used.
        MelsaRelProxyLayer.removeGroup(String.format("%04X", address.toInt()))
    }

    fun resetGroupSetting(address: Double,callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "resetGroupSetting")
        MeshUpProtocolLayer.resetGroupSetting(address.toInt())
        // Success is reported as soon as the call returns; no device answer is awaited here.
        callback.callSuccess()
    }

    fun resetDeviceGroupSetting(mac: String?,callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "resetDeviceGroupSetting")
        if (checkParam(mac)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.resetDeviceGroupSetting(mac!!)
        // As in resetGroupSetting, success only means the reset was issued.
        callback.callSuccess()
    }

    fun sendGroupMessage(
        address: Int,
        opcode: String,
        properties: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "sendGroupMessage:address=${address};properties=${properties}")
        // The properties and opcode go to the group address, and success is reported at once. Any
        // device replies do not come through this callback.
        MeshUpProtocolLayer.sendGroupMessage(address, properties, opcode)
        callback.callSuccess()
    }

    fun getGroupMessage(
        mac: String?,
        address: Double,
        properties: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "sendGroupMessage:mac=${mac};address=${address};properties=${properties}")
        // Uses the same group send with opcode "10". The callback only confirms that the request
        // was sent; no value comes back through it.
        MeshUpProtocolLayer.sendGroupMessage(address.toInt(), properties, "10")
        callback.callSuccess()
    }

    fun setRulesToExecuter(
        executerMac: String?,
        executerElementID: String?,
        trigger: String?,
        triggerElementID: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "setRulesToExecuter")
        // No layer builds a rule from an executer and a trigger alone: the promise settles as failed.
        callback.callFail()
    }


    fun setRulesToSceneSwitch(
        mac: String?,
        elementID: String?,
        click: String?,
        sceneID: String?,
        positions: List<Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "setRulesToSceneSwitch:mac=${mac};elementID=${elementID};sceneID=${sceneID}")
        // The mac, click and scene id are required, the element defaults to "", and the positions
        // list is passed on unchanged.
        if (checkParam(mac, click, sceneID)) {
            callback.callFail()
            return
        }
        val elementID = elementID ?: ""
        MeshUpProtocolLayer.setRulesToSceneSwitch(
            mac!!,
            elementID,
            click!!,
            sceneID!!,
            positions,
            callback
        )
    }

    fun addEventRuleWithIdentifier(
        mac: String?,
        elementID: String?,
        rule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementID: String?,
        event: String?,
        eventValue: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "addEventRuleWithIdentifier")
        // The event name is resolved to its id through MelsaRelSchemaModel.getEventId, and the
        // rule is then created by addEventRuleWithDevice, which checks its own required arguments
        // again.
        if (checkParam(mac, triggerMac, event)) {
            callback.callFail()
            return
        }
        addEventRuleWithDevice(mac, elementID, rule, triggerMac, triggerElementID,
            MelsaRelSchemaModel.getEventId(event!!), eventValue, callback)
    }

    fun modifyEventRuleWithIdentifier(
        rid: String?,
        mac: String?,
        elementID: String?,
        rule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementID: String?,
        event: String?,
        eventValue: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "modifyEventRuleWithIdentifier")
        if (checkParam(mac, triggerMac, event)) {
            callback.callFail()
            return
        }
        // A null rid becomes "-1", the value the add paths use for a new rule. The final false is
        // what every modify method here passes, while every add method passes true.
        MeshUpProtocolLayer.modifyEventRuleWithDevice(
            rid ?: "-1",
            mac!!,
            elementID ?: "",
            rule,
            triggerMac!!,
            triggerElementID ?: "",
            MelsaRelSchemaModel.getEventId(event!!),
            eventValue ?: "",
            callback,
            false
        )
    }

    fun addEventRuleWithRid(
        rid: String?,
        executorMac: String?,
        executorElementId: String?,
        executorRule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementId: String?,
        triggerEventID: String?,
        triggerEventValue: String?,
        callback: MeshCallback<JSONObject>,
    ) {
        Log.d(TAG, "addEventRuleWithRid")
        // Unlike addEventRuleWithDevice, the rid is required, because the rule is stored under the
        // id the caller supplies.
        if (checkParam(rid, executorMac, triggerMac, triggerEventID)) {
            callback.callFail()
            return
        }
        // As addEventRuleWithDevice, under the rid given.
        MeshUpProtocolLayer.modifyEventRuleWithDevice(
            rid!!,
            executorMac!!,
            executorElementId ?: "",
            executorRule,
            triggerMac!!,
            triggerElementId ?: "",
            triggerEventID!!,
            triggerEventValue ?: "",
            callback,
            true
        )
    }

    //事件 触发属性控制
    fun addPropertiesRuleWithRid(
        rid: String?,
        executorMac: String?,
        executorElementId: String?,
        rule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementID: String?,
        properties: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "addPropertiesRuleWithRid")
        // The rid, executor mac and trigger mac are required; the trigger properties map is passed
        // on unchanged, with true marking an add.
        if (checkParam(rid, executorMac, triggerMac)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.modifyPropertiesRuleWithDevice(
            rid!!,
            executorMac!!,
            executorElementId ?: "",
            rule,
            triggerMac!!,
            triggerElementID ?: "",
            properties,
            callback,
            true
        )
    }

    fun addEventRuleWithDevice(
        executorMac: String?,
        executorElementId: String?,
        executorRule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementId: String?,
        triggerEventID: String?,
        triggerEventValue: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "addEventRuleWithDevice")
        // New event rules always use rid "-1" and the add flag true; empty element ids become ""
        // and an empty event value becomes "".
        if (checkParam(executorMac, triggerMac, triggerEventID)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.modifyEventRuleWithDevice(
            "-1",
            executorMac!!,
            executorElementId ?: "",
            executorRule,
            triggerMac!!,
            triggerElementId ?: "",
            triggerEventID!!,
            triggerEventValue ?: "",
            callback,
            true
        )
    }

    fun addPropertiesRuleWithDevice(
        mac: String?,
        elementID: String?,
        rule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementID: String?,
        properties: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "addPropertiesRuleWithDevice")
        // This check repeats part of addPropertiesRuleWithRid's check; that method also requires
        // the rid, which is never empty here.
        if (checkParam(mac, triggerMac)) {
            callback.callFail()
            return
        }
        // created under rid "-1" as addEventRuleWithDevice
        addPropertiesRuleWithRid("-1", mac, elementID, rule, triggerMac, triggerElementID, properties, callback)
    }


    fun modifyEventRuleWithDevice(
        rid: String?,
        mac: String?,
        elementID: String?,
        rule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementID: String?,
        eventID: String?,
        eventValue: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "modifyEventRuleWithDevice")
        // All of rid, mac, trigger mac and event id are required; element ids and the event value
        // default to "".
        if (checkParam(rid, mac, triggerMac, eventID)) {
            callback.callFail()
            return
        }
        // As modifyEventRuleWithIdentifier, with the event id given.
        MeshUpProtocolLayer.modifyEventRuleWithDevice(
            rid!!,
            mac!!,
            elementID ?: "",
            rule,
            triggerMac!!,
            triggerElementID ?: "",
            eventID!!,
            eventValue ?: "",
            callback,
            false
        )
    }

    fun modifyPropertiesRuleWithDevice(
        rid: String?,
        executorMac: String?,
        executorElementId: String?,
        executorRule: HashMap<String,Any>,
        triggerMac: String?,
        triggerElementId: String?,
        properties: HashMap<String,Any>,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "modifyPropertiesRuleWithDevice")
        // Mirrors addPropertiesRuleWithRid but with the modify flag false, so the given rid names
        // an existing rule.
        if (checkParam(rid, executorMac, triggerMac)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.modifyPropertiesRuleWithDevice(
            rid!!,
            executorMac!!,
            executorElementId ?: "",
            executorRule,
            triggerMac!!,
            triggerElementId ?: "",
            properties,
            callback,
            false
        )
    }

    fun enableRuleWithDevice(
        ruleID: String?,
        mac: String?,
        elementID: String?,
        enable: Double,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "enableRuleWithDevice")
        // Mac and rule id are required. Note that the layer takes mac first and then the rule id,
        // the reverse of this method's order. The enable Double is truncated, so 1.0 gives 1 and
        // 0.0 gives 0.
        if (checkParam(mac, ruleID)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.enableRuleWithDevice(
            mac!!,
            ruleID!!,
            elementID ?: "",
            enable.toInt(),
            callback
        )
    }

    fun removeRuleWithDevice(
        ruleID: String?,
        mac: String?,
        elementID: String?,
        callback: MeshCallback<JSONObject>
    ) {
        Log.d(TAG, "removeRuleWithDevice")
        // Same argument order as enableRuleWithDevice: mac, then rule id, then the element
        // defaulting to "".
        if (checkParam(mac, ruleID)) {
            callback.callFail()
            return
        }
        MeshUpProtocolLayer.removeRuleWithDevice(
            mac!!,
            ruleID!!,
            elementID ?: "",
            callback
        )
    }

    fun requestMeshPath(path:String?,params:HashMap<String,Any>,config:HashMap<String,Any>,callback: MeshCallback<JSONObject>) {
        Log.d(TAG, "requestMeshPath")
        // The path must be non-null, or `!!` throws. The reply is destructured as code, result and
        // an ignored third part, and success means code 200.
        RegistryCenter.request(path!!,params,config){ (code, result, _) ->
            if (result != null) {
                // A null result is replaced by an empty JSONObject, so the callback always
                // receives a body carrying the reply code.
                callback.call(code == 200,MeshBody(result,code,mac = "",type = ""))
            } else {
                callback.call(code == 200,MeshBody(JSONObject(),code,mac = "",type = ""))
            }
        }
    }

    fun disconnectAll(){
        // Same call as disConnectMeshDevice, without logging.
        MeshUpProtocolLayer.disConnectMeshDevice()
    }

    fun resetMeshDevice(address: String?,callback: GNCallback<Boolean>) {
        // An empty address is reported through the GNCallback as false with value false, without
        // calling the protocol layer.
        if (address.isNullOrEmpty()){
            callback.callGNCallback(false, false)
            return
        }
        MeshUpProtocolLayer.resetMeshDevice(address,callback)
    }

    fun connectProxyWithDeviceName(address: String?,callback: MeshCallback<JSONObject>){
        Log.d(TAG, "connectProxyWithDeviceName:$address")
        if (address.isNullOrEmpty()){
            callback.callFail()
            return
        }
        // Connects through the named proxy device, passing false where connectMeshDevice passes
        // true.
        MeshUpProtocolLayer.connectMeshNetwork(address,false,callback)
    }

    /**
     * Returns true when any argument is null or empty, so callers treat true as "reject". With no
     * arguments it returns false; checking stops at the first missing value.
     */
    private fun checkParam(vararg param: String?): Boolean {
        for (p in param) {
            if (p.isNullOrEmpty()) {
                return true
            }
        }
        return false
    }
}
