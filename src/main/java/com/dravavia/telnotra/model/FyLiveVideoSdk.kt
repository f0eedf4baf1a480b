/*
 * Wraps FySDKHelper calls for the user session, device provisioning, binding, property and service
 * control, sharing and OTA firmware, and returns every result through a GNCallback. Most methods
 * put their arguments into a map keyed by the server's parameter names, send it with
 * FySDKHelper.quest under an FyApi path, and turn the reply into a GNBody through getCallBack.
 * init and logout set isFirstLogin to true, and login passes it to refreshLogin and then clears
 * it. bindDevice and checkToken go further and poll on an IO coroutine before answering.
 */
package com.dravavia.telnotra.model

import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.callback.GNBody
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.listener.OnCompleteListener

import com.aliyun.iot.aep.sdk.framework.AApplication
import com.blankj.utilcode.util.Utils
import com.dravavia.telnotra.Log
import com.dravavia.telnotra.http.FyApi
import com.dravavia.telnotra.http.GNHttpAgent
import com.dravavia.telnotra.listener.OnEventListener
import com.dravavia.telnotra.sdk.FySDKHelper
import com.jeremyliao.liveeventbus.LiveEventBus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

import org.json.JSONObject

class FyLiveVideoSdk {
    private val TAG = javaClass.name;
    /**
     * Stays true from init or logout until the next login, so refreshLogin sees true only once per
     * session.
     */
    private var isFirstLogin = true;

    init {
        // observeForever has no lifecycle owner, so each constructed instance adds an observer
        // that lives as long as the process. A logout broadcast elsewhere then ends this SDK
        // session too, and its result is ignored by the empty callback.
        LiveEventBus.get("event_logout", String::class.java).observeForever {
            logout(GNCallback { })
        }
    }

    fun init() {
        // The cast needs Utils.getApp() to be an AApplication; any other application class throws
        // ClassCastException here.
        FySDKHelper.init(Utils.getApp() as AApplication);
        isFirstLogin = true
    }

    fun login(call: GNCallback<Boolean>) {
        FySDKHelper.refreshLogin(isFirstLogin, call)
        // The flag is cleared as soon as refreshLogin returns, not when its callback fires, so a
        // second login passes false even if the first one failed.
        isFirstLogin = false;
    }

    fun logout(call: GNCallback<Boolean>) {
        FySDKHelper.logout(call);
        isFirstLogin = true;
    }

    fun startAddDevice(
        linkType: Int,
        productKey: String,
        productEncryptKey: String,
        event: OnEventListener
    ) {
        // linkType moves from first to third position because FySDKHelper takes the arguments in a
        // different order.
        FySDKHelper.startAddDevice(productKey, productEncryptKey, linkType, event);
    }

    fun bindDevice(
        productKey: String,
        deviceName: String,
        token: String,
        call: GNCallback<JSONObject>
    ) {
        val map = HashMap<String, String>();
        map.put("productKey", productKey);
        map.put("deviceName", deviceName);
        map.put("token", token);

        FySDKHelper.quest(FyApi.BIND_DEVICE, map) { code: Int, result: JSONObject? ->
            Log.d(TAG, "绑定飞燕结果:code=$code;data=${result}")
            if (code.isSuccess() && result != null) {

                // The cached entry is keyed per device name and is removed only when the bind
                // request itself succeeds.
                MMKVHelper.remove("BIND_DEVICE_$deviceName")

                val iotId = result.optString("iotId")
                // Poll the bind status up to 10 times; report success either way
                ThreadHelper.launch(Dispatchers.IO) {
                    // The first status check runs only after a 500 ms delay, so ten rounds wait
                    // about 5 s plus request time before the fallback below.
                    repeat(10) {
                        delay(500)
                        val respStatus = GNHttpAgent.checkBindStatus(iotId);
                        // A null response maps to 404, which counts as not yet bound, so the loop
                        // keeps polling.
                        val statusCode = respStatus?.code ?: 404
                        Log.d("bindDevice", "查询结果:$statusCode")
                        if (statusCode == 200) {
                            GNBody(result, statusCode, "", "", "", "").call(call)
                            return@launch
                        }
                    }
                    GNBody(result, 200, "", "", "", "").call(call)
                }

            } else {
                // On failure the caller gets the server's code with an empty JSONObject, even when
                // result was non-null.
                GNBody(JSONObject(), code, "", "", "", "").call(call)
            }
        }
    }

    fun toggleProvision(
        productKey: String,
        ssid: String,
        password: String,
        timeout: String
    ) {
        // A non-numeric timeout such as "abc" falls back to 60, and "30" gives 30.
        FySDKHelper.toggleProvision(ssid, password, timeout.toIntOrNull() ?: 60)
    }

    fun stopAddDevice() {
        // Ends the device discovery started through startAddDevice.
        FySDKHelper.stopDiscovery()
    }

    fun getDeviceToken(
        productKey: String, deviceName: String, timeout: String, call: GNCallback<JSONObject>
    ) {
        // The timeout string is parsed the same way as in toggleProvision, with 60 as the
        // fallback.
        FySDKHelper.getDeviceToken(productKey, deviceName, timeout.toIntOrNull() ?: 60, call)
    }

    fun unbindDevice(iotId: String, call: GNCallback<JSONObject>) {

        val map = HashMap<String, String>();
        map.put("iotId", iotId);
        FySDKHelper.quest(FyApi.UNBIND_DEVICE, map, getCallBack(call))
    }

    fun setProperties(
        iotId: String,
        items: HashMap<String, Any>,
        call: GNCallback<JSONObject>
    ) {
        val map = HashMap<String, Any>();
        map.put("iotId", iotId);
        // The caller's items map is nested under "items" instead of being merged into the top
        // level.
        map.put("items", items);
        FySDKHelper.quest(FyApi.SET_PROPERTIES, map, getCallBack(call))
    }

    fun getProperties(iotId: String, call: GNCallback<JSONObject>) {
        val map = HashMap<String, Any>();
        map.put("iotId", iotId);
        FySDKHelper.quest(FyApi.GET_PROPERTIES, map, getCallBack(call))
    }


    fun invokeService(
        iotId: String,
        serviceIdentifier: String,
        items: HashMap<String, Any>,
        call: GNCallback<JSONObject>
    ) {

        val map = HashMap<String, Any>();
        map.put("iotId", iotId);
        map.put("identifier", serviceIdentifier);
        // The service arguments travel nested under "args", and the service name is sent as
        // "identifier".
        map.put("args", items);

        FySDKHelper.quest(FyApi.INVOKE_SERVICES, map, getCallBack(call))
    }

    fun shareDevices(iots: ArrayList<Any>, targetIdentityId: String, call: GNCallback<JSONObject>) {

        val iotIds = HashMap<String, Any>()
        iotIds.put("iotIdList", iots)
        iotIds.put("targetIdentityId", targetIdentityId)
        FySDKHelper.quest(FyApi.SHARE_DEVICES, iotIds, getCallBack(call))

    }

    fun queryIdentity(opType: Int, phone: String, callRn: GNCallback<JSONObject>) {
        // Both values are strings, so hashMapOf infers HashMap<String, String> and opType is sent
        // in text form.
        val map = hashMapOf(
            "phone" to phone,
            "opType" to opType.toString()
        )

        FySDKHelper.quest(FyApi.USER_QUERY, map, getCallBack(callRn))
    }

    fun getBindListByDev(
        iotId: String,
        pageNo: Int,
        pageSize: Int,
        owned: Int,
        callRn: GNCallback<JSONObject>
    ) {
        // Mixing String and Int values makes hashMapOf infer HashMap<String, Any>, so the paging
        // numbers stay numeric.
        val map = hashMapOf(
            "iotId" to iotId,
            "pageNo" to pageNo,
            "pageSize" to pageSize,
            "owned" to owned
        )

        FySDKHelper.quest(FyApi.LIST_BINDING_BY_DEV, map, getCallBack(callRn))
    }

    fun unbindByManager(
        targetIdentityId: String,
        iotIdList: ArrayList<Any>,
        callRn: GNCallback<JSONObject>
    ) {
        val map = hashMapOf(
            "targetIdentityId" to targetIdentityId,
            "iotIdList" to iotIdList
        )

        FySDKHelper.quest(FyApi.UNBIND_BY_MANAGER, map, getCallBack(callRn))
    }


    fun cancelShare(recordList: ArrayList<Any>, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "recordIdList" to recordList
        )
        FySDKHelper.quest(FyApi.SHARE_CANCEL, map, getCallBack(callRn))
    }

    fun confirmShare(recordIdList: ArrayList<Any>, agree: Int, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "recordIdList" to recordIdList,
            "agree" to agree
        )

        FySDKHelper.quest(FyApi.SHARE_CONFIRM, map, getCallBack(callRn))
    }

    fun querySharedDevice(pageNo: Int, pageSize: Int, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "pageNo" to pageNo,
            "pageSize" to pageSize
        )

        FySDKHelper.quest(FyApi.SHARE_GET_SHARE_DEVICES_LIST, map, getCallBack(callRn))
    }

    fun getShareNoticeList(pageNo: Int, pageSize: Int, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "pageNo" to pageNo,
            "pageSize" to pageSize
        )

        FySDKHelper.quest(FyApi.SHARE_GET_NOTICE_LIST, map, getCallBack(callRn))
    }


    fun getOTAFirmware(iotId: String, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "iotId" to iotId
        )

        FySDKHelper.quest(FyApi.OTA_GET_FIRMWARE, map, getCallBack(callRn))
    }


    fun startOTA(devices: ArrayList<Any>, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "devices" to devices
        )

        FySDKHelper.quest(FyApi.OTA_START, map, getCallBack(callRn))
    }

    /**
     * Sends a single progress query, and nothing here repeats it.
     */
    fun getOTAProgress(iotId: String, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "iotId" to iotId
        )

        FySDKHelper.quest(FyApi.OTA_GET_PROGRESS, map, getCallBack(callRn))
    }

    fun cancelOTA(iotId: String, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "iotId" to iotId
        )

        FySDKHelper.quest(FyApi.OTA_CANCEL, map, getCallBack(callRn))
    }


    fun checkToken(token: String, deviceName: String, productKey: String, callRn: GNCallback<JSONObject>) {
        val map = hashMapOf(
            "token" to token,
            "deviceName" to deviceName,
            "productKey" to productKey
        )

        // This is an absolute deadline in epoch milliseconds, 30 000 ms from now, and not a
        // duration.
        var time = System.currentTimeMillis() + 30 * 1000

        checkToken(map, callRn, time)
    }

    /**
     * Retries itself until the code is 200 or the deadline passes, waiting 1000 ms between rounds,
     * which allows about 30 attempts inside the 30 s window. Success reports 200 and a timeout
     * reports 100. Both replies carry an empty JSONObject, so the server's result never reaches
     * callRn.
     */
    fun checkToken(param: Map<String, Any>, callRn: GNCallback<JSONObject>, timeout:Long) {
        FySDKHelper.quest(FyApi.TOKEN_CHECK, param) { code: Int, result: JSONObject? ->
            Log.d(TAG, "code:$code|data:$result")
            if(!code.isSuccess()) {
                //如果时间没到
                if(System.currentTimeMillis() < timeout) {
                    ThreadHelper.launch(Dispatchers.IO) {
                        delay(1000)
                        checkToken(param, callRn, timeout)
                    }
                } else {
                    GNBody(JSONObject(), 100, "", "", "", "").call(callRn)
                }
            } else {
                GNBody(JSONObject(), 200, "", "", "", "").call(callRn)
            }
        }
    }


    /**
     * This is a generic passthrough for endpoints that have no dedicated method, and the caller
     * supplies both the path and the API version.
     */
    fun request(
        path: String, version: String,
        param: HashMap<String, Any>, call: GNCallback<JSONObject>
    ) {
        FySDKHelper.quest(path, version, param, getCallBack(call))
    }

    /**
     * Adapts the SDK's OnCompleteListener to GNCallback by passing code and data through unchanged
     * and filling the four remaining GNBody fields with empty strings.
     */
    private fun getCallBack(call: GNCallback<JSONObject>): OnCompleteListener<JSONObject> {
        return OnCompleteListener { code, data ->
            GNBody(data, code, "", "", "", "").call(call)
        }
    }

    /**
     * Only exactly 200 counts as success, so a code such as 201 fails. As a member extension it
     * can be used only inside this class.
     */
    fun Int.isSuccess() = this == 200

}
