/*
 * Bridges JavaScript calls into one mesh agent. Each method turns nullable bridge values
 * (ReadableArray, ReadableMap, strings) into Kotlin lists, maps or defaults and forwards them.
 * Promise-taking methods wrap their promise with getCall, which times the call, posts a success or
 * failure event, logs the elapsed time and resolves the promise with the response. Within this
 * module a promise is only resolved, never rejected. The verification-code add runs a BLE scan
 * that feeds a match into addMeshDeviceWithMac, and stopAddMeshDevice ends both that scan and the
 * agent's add process.
 */
package com.melsarel

import cn.com.dravavia.utils.JsonConvert
import cn.com.dravavia.utils.eventbus.GNUserEventMessage
import cn.com.dravavia.utils.log.GNSmartLog
import cn.com.dravavia.utils.toJson

import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.TimeUtils
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.mesh.MelsaRelAgent
import com.dravavia.mesh.listener.MeshCallback

import org.json.JSONObject

/**
 * The annotation name, getName and the package's module lookup all read NAME, so a module
 * registered here is always found under the same name.
 */
@ReactModule(name = MelsarelModule.NAME)
class MelsarelModule(reactContext: ReactApplicationContext) :
  NativeMelsarelSpec(reactContext) {

  /**
   * One agent per module instance. Every bridge method delegates to it, so any state it keeps is
   * shared across all calls from JavaScript.
   */
  private val agent = MelsaRelAgent()
  override fun createMeshNetWithOrderID(oid: String?) {
    // A null order ID is sent to the agent as an empty string rather than as null.
    agent.creatMeshNetWithOrderID(oid ?: "")
  }

  override fun addMeshDeviceByPIdsWithVCode(vCode: String?, pid: ReadableArray) {
    // The scan is started and stopped under the same "MelsarelModule" tag; the two strings must stay
    // equal or the scan is not stopped on a match.
    GnBle.startScan("MelsarelModule", object : GNBISScanCallback() {
      // The list is computed once, when the callback object is created. Each entry is stringified
      // and parsed as a double, then truncated to Int. For example, 12.0 gives "12.0", then 12. An
      // entry that does not parse, such as "abc", becomes -1.
      val pidList = pid.toArrayList().map { it.toString().toDoubleOrNull()?.toInt() ?: -1 }
      override fun onLeScan(result: GNBISScanResult) {
        // A device is taken only if both its code equals vCode and its pid is in the requested
        // list.
        if (result.code == vCode && pidList.contains(result.pid)) {
          GnBle.stopScan("MelsarelModule")
          // The scan is stopped first, then the match goes through the same path a JavaScript
          // caller uses. The Int pid is widened back to Double to fit that signature.
          this@MelsarelModule.addMeshDeviceWithMac(result.mac, result.pid.toDouble())
        }
      }
    })
  }

  override fun addMeshDeviceByPids(pids: ReadableArray?) {
    // A null array becomes an empty list, through the private toList helper below.
    agent.addMeshDeviceByPids(pids.toList())
  }

  override fun addMeshDeviceWithMac(dn: String?, pid: Double) {
    agent.addMeshDeviceWithMac(dn, pid)
  }

  override fun stopAddMeshDevice() {
    // Stops the BLE scan started by addMeshDeviceByPIdsWithVCode before stopping the agent's own
    // add process, so one call ends both ways of adding.
    GnBle.stopScan("MelsarelModule")
    agent.stopAddMeshDevice()
  }

  override fun sendWiFiPasswordToDevice(
    mac: String?,
    ssid: String?,
    pwd: String?,
    promise: Promise,
  ) {
    // The name given to getCall only labels the elapsed-time log line for this call.
    agent.sendWiFiPasswordToDevice(mac, ssid, pwd, getCall("sendWiFiPasswordToDevice", promise))
  }

  override fun deleteMeshDevice(mac: String?) {
    agent.deleteMeshDevice(mac)
  }

  override fun getVersion(mac: String?, promise: Promise) {
    agent.getVersion(mac, getCall("getVersion", promise))
  }

  override fun existUserConfig(mac: String?, promise: Promise) {
    agent.existUserConfig(mac, getCall("existUserConfig", promise))
  }

  override fun connectMeshDevice(proxyRssi: Double) {
    // The agent gets a two-argument callback whose arguments are discarded, so JavaScript receives
    // no result from this call.
    agent.connectMeshDevice { _, _ -> }
  }

  override fun connectMeshDeviceWithMac(mac: String?, promise: Promise) {
    // The mac is passed to the agent as the device name for a proxy connection. Logs use the
    // agent's method name, not this one.
    agent.connectProxyWithDeviceName(mac, getCall("connectProxyWithDeviceName", promise))
  }

  override fun disConnectMeshDevice() {
    agent.disConnectMeshDevice()
  }

  override fun groupAddDeviceWithType(
    mac: String?,
    groupAddress: Double,
    element: String?,
    isMaster: Double,
    type: Double,
    promise: Promise,
  ) {
    agent.groupAddDeviceWithType(
      mac, groupAddress, element, isMaster, type,
      getCall("groupAddDeviceWithType", promise)
    )
  }

  override fun isConnected(): Boolean {
    // Asks the agent with an empty mac instead of a specific device. isConnectedWithMac below
    // passes the caller's mac.
    return agent.isConnected("")
  }

  override fun isConnectedWithMac(mac: String?): Boolean {
    return agent.isConnected(mac)
  }

  override fun showDeviceControlPanel(mac: String?) {
  }

  override fun nodeAddressWithMac(mac: String?, elementID: String?): String {
    // Whatever the agent returns is turned into its string form before crossing the bridge.
    return agent.nodeAddressWithMac(mac, elementID).toString()
  }

  override fun sendMeshMessage(mac: String?, opcode: String?, message: String?, timeout: Double) {
    agent.sendMeshMessage(mac, opcode, message, timeout)
  }

  override fun setDeviceProperties(mac: String?, properties: ReadableMap?, promise: Promise) {
    // A null map becomes an empty HashMap inline, which is the same result the toMap helper gives.
    agent.setDeviceProperties(mac, properties?.toHashMap() ?: HashMap(), getCall("setDeviceProperties", promise))
  }

  override fun setSingleFireSwitchDeviceProperties(
    mac: String?,
    properties: ReadableMap?,
    promise: Promise,
  ) {
    // Unlike setDeviceProperties, a null map here reaches the agent as null rather than as an
    // empty map.
    agent.setSingleFireSwitchDeviceProperties(
      mac, properties?.toHashMap(),
      getCall("setSingleFireSwitchDeviceProperties", promise)
    )
  }

  override fun getDeviceProperties(mac: String?, properties: ReadableMap?, promise: Promise) {
    // Null properties become an empty map through toMap, as in the other map-taking methods below.
    agent.getDeviceProperties(mac, properties.toMap(), getCall("getDeviceProperties", promise))
  }

  override fun syncDeviceOnline(mac: String?, promise: Promise) {
    agent.syncDeviceOnline(mac, getCall("syncDeviceOnline", promise))
  }

  override fun setDeviceScene(
    mac: String?,
    element: String?,
    sceneDic: ReadableMap?,
    promise: Promise,
  ) {
    agent.setDeviceScene(mac, element, sceneDic.toMap(), getCall("setDeviceScene", promise))
  }

  override fun setSceneToDevice(
    mac: String?,
    elementID: String?,
    sceneID: Double,
    properties: ReadableArray?,
    promise: Promise,
  ) {
    // Calls the agent without a timeout argument. setDeviceSceneWithTimeout uses the same agent
    // method and adds one.
    agent.setSceneToDevice(
      mac, elementID, sceneID, properties.toList(),
      getCall("setSceneToDevice", promise)
    )
  }

  override fun setDeviceSceneWithTimeout(
    mac: String?,
    elementID: String?,
    sceneID: Double,
    properties: ReadableArray?,
    timeout: Double,
    promise: Promise,
  ) {
    // The timeout arrives in seconds and is sent in milliseconds. It is scaled before toInt, so 2.5
    // becomes 2500. Logs use the same name as the variant without a timeout.
    agent.setSceneToDevice(
      mac, elementID, sceneID, properties.toList(),
      getCall("setSceneToDevice", promise), (timeout * 1000).toInt()
    )
  }

  override fun deleteSceneWithDevice(
    mac: String?,
    address: String?,
    elementID: String?,
    sceneID: Double,
    promise: Promise,
  ) {
    // The same agent method as deleteDeviceSceneWithTimeout, called without the trailing timeout.
    agent.deleteSceneWithDevice(
      mac, address, elementID, sceneID,
      getCall("deleteSceneWithDevice", promise)
    )
  }

  override fun deleteDeviceSceneWithTimeout(
    mac: String?,
    address: String?,
    elementID: String?,
    sceneID: Double,
    timeout: Double,
    promise: Promise,
  ) {
    // The timeout is converted the same way as above, so 1.9 seconds becomes 1900 ms.
    agent.deleteSceneWithDevice(
      mac, address, elementID, sceneID, getCall("deleteSceneWithDevice", promise),
      (timeout * 1000).toInt()
    )
  }

  override fun sendSceneMessage(address: String?, sid: String?) {
    agent.sendSceneMessage(address, sid)
  }

  override fun invokeService(
    mac: String?,
    elementID: String?,
    identifier: String?,
    params: ReadableMap?,
    promise: Promise,
  ) {
    agent.invokeService(
      mac, elementID, identifier, params.toMap(),
      getCall("invokeService", promise)
    )
  }

  override fun getDeviceVersion(mac: String?, promise: Promise) {
    agent.getDeviceVersion(mac, getCall("getDeviceVersion", promise))
  }

  override fun setGroupsToDevice(
    mac: String?,
    elementID: String?,
    groups: ReadableArray?,
    promise: Promise,
  ) {
    // A null groups array reaches the agent as an empty list.
    agent.setGroupsToDevice(mac, elementID, groups.toList(), getCall("setGroupsToDevice", promise))
  }

  override fun addGroupWithType(
    mac: String?,
    address: Double,
    elementID: String?,
    isMaster: Double,
    type: Double,
    promise: Promise,
  ) {
    agent.addGroupWithType(
      mac, address, elementID, isMaster, type,
      getCall("addGroupWithType", promise)
    )
  }

  override fun groupAddElement(
    mac: String?,
    address: Double,
    elementID: String?,
    isMaster: Double,
    promise: Promise,
  ) {
    agent.groupAddElement(mac, address, elementID, isMaster, getCall("groupAddElement", promise))
  }

  override fun groupAddDevice(
    mac: String?,
    address: Double,
    elementID: String?,
    isMaster: Boolean,
    promise: Promise,
  ) {
    agent.groupAddDevice(mac, address, elementID, isMaster, getCall("groupAddDevice", promise))
  }

  override fun groupDeleteDevice(
    mac: String?,
    address: Double,
    elementID: String?,
    promise: Promise,
  ) {
    agent.groupDeleteDevice(mac, address, elementID, getCall("groupDeleteDevice", promise))
  }

  override fun groupAddDeviceWithTimeout(
    mac: String?,
    address: Double,
    elementID: String?,
    isMaster: Boolean,
    timeout: Double,
    promise: Promise,
  ) {
    // The seconds-to-milliseconds scaling is applied before truncation, so 0.75 s becomes 750 ms.
    // Logs use the plain groupAddDevice name.
    agent.groupAddDevice(
      mac, address, elementID, isMaster, getCall("groupAddDevice", promise),
      (timeout * 1000).toInt()
    )
  }

  override fun groupDeleteDeviceWithTimeout(
    mac: String?,
    address: Double,
    elementID: String?,
    timeout: Double,
    promise: Promise,
  ) {
    // Same conversion for deletion: 3 seconds gives 3000 ms. Logs share the groupDeleteDevice
    // name.
    agent.groupDeleteDevice(
      mac, address, elementID, getCall("groupDeleteDevice", promise),
      (timeout * 1000).toInt()
    )
  }

  override fun addGroup(mac: String?, address: Double, elementID: String?, promise: Promise) {
    agent.addGroup(mac, address, elementID, getCall("addGroup", promise))
  }

  override fun removeGroup(mac: String?, address: Double, elementID: String?) {
    agent.removeGroup(mac, address, elementID)
  }

  override fun resetGroupSetting(address: Double, promise: Promise) {
    agent.resetGroupSetting(address, getCall("resetGroupSetting", promise))
  }

  override fun resetDeviceGroupSetting(mac: String?, promise: Promise) {
    agent.resetDeviceGroupSetting(mac, getCall("resetDeviceGroupSetting", promise))
  }

  override fun sendGroupMessage(
    mac: String?,
    address: Double,
    properties: ReadableMap?,
    promise: Promise,
  ) {
    // The address is truncated to Int, so 49153.9 becomes 49153. The mac parameter is not
    // forwarded, and a fixed "12" string is passed in its place among the arguments.
    agent.sendGroupMessage(address.toInt(), "12", properties.toMap(), getCall("sendGroupMessage", promise))
  }

  override fun getGroupMessage(
    mac: String?,
    address: Double,
    properties: ReadableMap?,
    promise: Promise,
  ) {
    // Unlike sendGroupMessage, this passes the mac and keeps the address as a Double.
    agent.getGroupMessage(mac, address, properties.toMap(), getCall("getGroupMessage", promise))
  }

  override fun setRulesToExecuter(
    executerMac: String?,
    executerElementID: String?,
    trigger: String?,
    triggerElementID: String?,
    promise: Promise,
  ) {
    // The rule methods from here on label their getCall with "promise", so their log lines carry
    // that word rather than the method name.
    agent.setRulesToExecuter(
      executerMac,
      executerElementID,
      trigger,
      triggerElementID,
      getCall("promise", promise)
    )
  }

  override fun setRulesToSceneSwitch(
    mac: String?,
    elementID: String?,
    click: String?,
    sceneID: String?,
    positions: ReadableArray?,
    promise: Promise,
  ) {
    agent.setRulesToSceneSwitch(
      mac, elementID, click, sceneID, positions.toList(),
      getCall("setRulesToSceneSwitch", promise)
    )
  }

  override fun addEventRuleWithIdentifier(
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    event: String?,
    eventValue: String?,
    promise: Promise,
  ) {
    // The rule map and the trigger fields are forwarded in the agent's order: executor mac,
    // element, rule, then the trigger mac, element, event and value.
    agent.addEventRuleWithIdentifier(
      mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, event, eventValue, getCall("promise", promise)
    )
  }

  override fun modifyEventRuleWithIdentifier(
    rid: String?,
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    event: String?,
    eventValue: String?,
    promise: Promise,
  ) {
    agent.modifyEventRuleWithIdentifier(
      rid, mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, event, eventValue, getCall("promise", promise)
    )

  }

  override fun addEventRuleWithRid(
    rid: String?,
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    event: String?,
    eventValue: String?,
    promise: Promise,
  ) {
    agent.addEventRuleWithRid(
      rid, mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, event, eventValue, getCall("promise", promise)
    )
  }

  override fun addPropertiesRuleWithRid(
    rid: String?,
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    properties: ReadableMap?,
    promise: Promise,
  ) {
    // Properties-based rules pass a second map, the trigger properties, in place of the event and
    // event value pair.
    agent.addPropertiesRuleWithRid(
      rid, mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, properties.toMap(), getCall("promise", promise)
    )
  }

  override fun addEventRuleWithDevice(
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    eventID: String?,
    eventValue: String?,
    promise: Promise,
  ) {
    agent.addEventRuleWithDevice(
      mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, eventID, eventValue, getCall("promise", promise)
    )
  }

  override fun addPropertiesRuleWithDevice(
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    properties: ReadableMap?,
    promise: Promise,
  ) {
    agent.addPropertiesRuleWithDevice(
      mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, properties.toMap(), getCall("promise", promise)
    )
  }

  override fun modifyEventRuleWithDevice(
    rid: String?,
    mac: String?,
    elementID: String?,
    rule: ReadableMap?,
    triggerMac: String?,
    triggerElementID: String?,
    eventID: String?,
    eventValue: String?,
    promise: Promise,
  ) {
    agent.modifyEventRuleWithDevice(
      rid, mac, elementID, rule.toMap(),
      triggerMac, triggerElementID, eventID, eventValue, getCall("promise", promise)
    )
  }

  override fun modifyPropertiesRuleWithDevice(
    rId: String?,
    executorMac: String?,
    executorElementId: String?,
    executorRule: ReadableMap?,
    triggerMac: String?,
    triggerElementId: String?,
    properties: ReadableMap?,
    promise: Promise,
  ) {
    agent.modifyPropertiesRuleWithDevice(
      rId, executorMac, executorElementId, executorRule.toMap(),
      triggerMac, triggerElementId, properties.toMap(), getCall("promise", promise)
    )
  }

  override fun enableRuleWithDevice(
    ruleID: String?,
    mac: String?,
    elementID: String?,
    enable: Double,
    promise: Promise,
  ) {
    // The enable flag stays a Double, exactly as JavaScript sent it.
    agent.enableRuleWithDevice(
      ruleID, mac, elementID, enable,
      getCall("enableRuleWithDevice", promise)
    )
  }

  override fun removeRuleWithDevice(
    ruleID: String?,
    mac: String?,
    elementID: String?,
    promise: Promise,
  ) {
    agent.removeRuleWithDevice(ruleID, mac, elementID, getCall("removeRuleWithDevice", promise))
  }

  override fun requestMeshPath(
    path: String?,
    params: ReadableMap?,
    config: ReadableMap?,
    promise: Promise,
  ) {
    // Both params and config fall back to empty maps when null, so the agent never sees a null map
    // from here.
    agent.requestMeshPath(path, params.toMap(), config.toMap(), getCall("requestMeshPath", promise))
  }

  /**
   * The start time is captured when the bridge method builds the callback, which happens just
   * before the agent call. The measured span therefore covers the whole agent round trip. The let
   * block only serves to return the MeshCallback as the expression body.
   */
  private fun getCall(name: String, promise: Promise): MeshCallback<JSONObject> = let {
    val startTime = System.currentTimeMillis()
    MeshCallback { ignoreError, data ->
      val consumeTime = TimeUtils.getTimeSpanByNow(startTime, TimeConstants.MSEC) * -1
      // A non-200 code counts as a failure only when ignoreError is false. With ignoreError set,
      // any code takes the success branch and records the timing event.
      if (!ignoreError && data.code != 200) {
        GNUserEventMessage("gnevent_develope_meshsend_failed").sendWithMessage(data.message)
      } else {
        GNUserEventMessage("gnevent_develope_meshsend_success").send()
        GNUserEventMessage("gnevent_develope_mesh_callback_time").sendWithConsumeTime(consumeTime)
      }
      // The log line always runs, on success and on failure, with the name given by the caller.
      GNSmartLog.d("[mesh]", "MelsarelModule $name 耗时:$consumeTime")
      // The promise is resolved on both branches, so JavaScript must inspect the returned code to
      // detect failure. The data is serialised to JSON and then converted into a React-compatible
      // value.
      promise.resolve(JsonConvert.jsonToReact(data.toJson()))
    }
  }

  /**
   * A null array becomes a new empty ArrayList. Otherwise the bridge's own ArrayList conversion is
   * used.
   */
  private fun ReadableArray?.toList(): List<Any> {
    return this?.toArrayList() ?: ArrayList()
  }

  /**
   * A null map becomes a new empty HashMap, so agent methods taking maps always receive a non-null
   * value.
   */
  private fun ReadableMap?.toMap(): HashMap<String, Any> {
    return this?.toHashMap() ?: HashMap()
  }

  companion object {
    /**
     * This name must match the module name JavaScript asks for. MelsarelPackage creates the module
     * only when asked for this exact string.
     */
    const val NAME = "Melsarel"
  }

  override fun getName(): String {
    return NAME
  }


}
