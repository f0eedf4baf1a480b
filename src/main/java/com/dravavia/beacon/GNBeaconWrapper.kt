/*
 * Connects app-level beacon requests to the model layer and to the event bus. Provisioning goes to
 * GNBeaconBatchProvisionModel, while discovery, identification and stopping go to
 * GNBeaconModelLayer. Provisioning outcomes and discovery callbacks become JSONObjects that carry
 * mac, deviceName, type and code. These pass through sendEvent2RN, which wraps them in EventData
 * and posts them on LiveEventBus under the default event key. addDevices stops the running
 * DEVICES_INFO discovery before provisioning starts.
 */
package com.dravavia.beacon

import cn.com.dravavia.gnblelib.utils.LocationUtils
import cn.com.dravavia.utils.GnUtils
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ObjectTool

import com.dravavia.beacon.layer.GNBeaconModelLayer
import com.dravavia.beacon.model.GNBeaconBatchProvisionModel
import com.dravavia.beacon.model.ProvisionListener
import com.dravavia.beacon.protocol.GNBeaconCmd
import com.jeremyliao.liveeventbus.LiveEventBus

import org.json.JSONObject

object GNBeaconWrapper {

    private const val TAG: String = "GNBeaconWrapper";

    /**
     * All discovery, identification and scan-stop calls are delegated to this layer.
     */
    private val nextLayer = GNBeaconModelLayer;
    fun addDevices(dns: List<Any>) {
        Log.d(TAG, "addDevices --> $dns");
        // An empty list is logged and ignored, so no provisioning starts.
        if (dns.isEmpty()) {
            Log.d(TAG, "addDevices fail");
            return;
        }
        // Stops the running DEVICES_INFO discovery first; unSubscribe ignores its arguments, so
        // the empty strings have no effect.
        unSubscribe("", "")
        GNBeaconBatchProvisionModel.startProvision(dns, object : ProvisionListener {
            // Success is reported as type bindCloud with code 200, and result is parsed into a
            // JSONObject; a result that is not valid JSON makes the JSONObject constructor throw
            // here.
            override fun onSuccess(dn: String, pid: Int, result: String) {
                val json = JSONObject();
                json.put("mac", dn);
                json.put("deviceName", dn);
                json.put("pid", pid);
                json.put("type", "bindCloud");
                json.put("code", 200);
                json.put("result", JSONObject(result));
                sendEvent2RN(json);
            }

            // Failure is reported as type addDevice with code 100 and pid 0; the message text is
            // not forwarded.
            override fun onFail(dn: String, message: String) {
                val json = JSONObject();
                json.put("mac", dn);
                json.put("deviceName", dn);
                json.put("pid", 0);
                json.put("type", "addDevice");
                json.put("code", 100);
                sendEvent2RN(json);
            }

            // Intermediate events keep the type supplied by the provision model and always carry
            // code 200.
            override fun onEvent(dn: String, event: JSONObject, type: String) {
                val json = JSONObject();
                json.put("mac", dn);
                json.put("deviceName", dn);
                json.put("result", event);
                json.put("type", type);
                json.put("code", 200);
                sendEvent2RN(json);
            }

        })
    }

    /**
     * Unregisters location updates, then cancels the same list in both the provision model and the
     * model layer.
     */
    fun cancelAddDevices(dns: List<Any?>) {
        LocationUtils.unregister()
        GNBeaconBatchProvisionModel.cancelProvision(dns)
        nextLayer.cancelAddDevice(dns);
    }

    /**************地图扫描相关************/
    /**
     * 根据dn/productId 查询一次附近宏灯信息
     */
    fun exploreDevice(dn: String, duration: Double, degree: Double) {
        // Double arguments are truncated toward zero by toInt, so 2.9 becomes 2; null means no
        // callback is attached.
        nextLayer.discovery(dn, duration.toInt(), degree.toInt(), null);
    }

    fun exploreProductId(pid: String, duration: Double, degree: Double) {
        // The pid string is converted by NumberHelper.toIntWithSecurity with 0xFFFF as second
        // argument, the same value used elsewhere here when pid is null.
        nextLayer.discovery(NumberHelper.toIntWithSecurity(pid, 0xFFFF), duration.toInt(), degree.toInt(), null);
    }

    /****
     * 查询宏灯在哪里
     */
    fun resolveDevice(dn: String, duration: Double, degree: Double) {
        nextLayer.identifyDevice(dn, duration.toInt(), degree.toInt(), null);
    }

    fun resolveProductId(pid: String?, errRange: Double, runtime: Int, duration: Double, degree: Double) {
        // A null pid becomes 0xFFFF and errRange is truncated to Int; note the argument order here
        // is duration, degree, errRange, runtime, pid.
        nextLayer.identifyGroup(duration.toInt(), degree.toInt(), errRange.toInt(), runtime, if (pid != null) NumberHelper.toIntWithSecurity(pid, 0xFFFF) else 0xFFFF, null);
    }

    /**
     * Bus envelope in which only message varies; every construction in this file keeps the default
     * type and event.
     */
    private data class EventData(
        val message: JSONObject,
        val type: String = "LANBLE_WLINK_MESSAGE",
        val event: String = "gn_wlink_event"
    )

    /**
     * 订阅蓝牙信号
     */
    fun subscribeDiscover(dn: String?, pid: String?) {
        /**
         * These branches only log, when dn is empty or when dn is set but pid is empty; they do
         * not affect the discovery choice below.
         */
        if (!dn.isNullOrEmpty()) {
            if (pid.isNullOrEmpty()) {
                Log.d(TAG, "subscribeDiscover:clear cache")
            }
        } else {
            Log.d(TAG, "subscribeDiscover:clear cache")
        }
        /**
         * Computed even when dn is set and it goes unused; for example, a null pid gives 0xFFFF.
         */
        val pidValue = if (pid != null) NumberHelper.toIntWithSecurity(pid, 0xFFFF) else 0xFFFF
        /**
         * A non-empty dn takes precedence; pidValue is used only when dn is null or empty.
         */
        if (!dn.isNullOrEmpty()) {
            // Discovery by device name with arguments 0 and 9; each callback with non-null data is
            // forwarded to the bus, and the code is ignored.
            nextLayer.discovery(
                dn,
                0,
                9,
            ) { code, data ->
                if (data != null) {
                    sendEvent2RN(data);
                }
            }
        } else {
            // Same discovery keyed by the numeric pid instead of a device name.
            nextLayer.discovery(
                pidValue,
                0,
                9
            ) { code, data ->
                if (data != null) {
                    sendEvent2RN(data);
                }
            }
        }
    }

    /**
     * 停止扫描
     */
    fun unSubscribe(dn: String?, pid: String?) {
        // Both parameters are ignored; only DEVICES_INFO discovery is stopped.
        nextLayer.stopDiscovery(GNBeaconCmd.DEVICES_INFO)
    }

    internal fun sendEvent2RN(message: JSONObject) {
        Log.d(TAG, "sendEvent2RN --> $message");
        // The EventData is turned into JSON by ObjectTool.asJson and posted as a JSONObject on the
        // default event key.
        val eventData = ObjectTool.asJson(EventData(message))
        LiveEventBus.get(GnUtils.getDefaultEventKey(),JSONObject::class.java).post(eventData)
    }

    fun stopScan(tag: String) {
        // tag is ignored; the layer's scan is stopped unconditionally.
        nextLayer.stopScan()
    }
}
