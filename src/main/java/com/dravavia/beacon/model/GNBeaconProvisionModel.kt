/*
 * Provisions one device through a linear state machine in which each step finishes by calling
 * doNext and any failure calls doError. The device is found in a cache, or a scan is started and
 * the cache is polled until it appears. Its fields are then posted to the server, the returned
 * keys are sent to the device, and a one-node mesh schema is imported. The status, the timestamps
 * and the device and config fields are shared across callbacks that run on different threads.
 * start schedules this object as a 15-second timeout, and finish later cancels a task by this
 * object's identity hash code.
 */
package com.dravavia.beacon.model

import cn.com.dravavia.gnblelib.http.HttpProxy
import cn.com.dravavia.gnblelib.http.ICallBack
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.constant.TimeConstants
import com.blankj.utilcode.util.TimeUtils
import com.dravavia.beacon.Log
import com.dravavia.beacon.bean.ConfigResourceBean
import com.dravavia.beacon.bean.GNBeaconConfirmDevices
import com.dravavia.beacon.bean.GNBeaconDeviceInfo
import com.dravavia.beacon.bean.GNBeaconNetBean
import com.dravavia.beacon.layer.GNBeaconModelLayer
import com.dravavia.beacon.utils.GNBeaconHelper
import com.dravavia.mesh.bean.MelsaRelNode
import com.dravavia.mesh.bean.MeshNodeSchema
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.json.JSONObject
import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.callback.BooleanCallback

class GNBeaconProvisionModel(
    val deviceName: String,
    private val listener: ProvisionListener
) : Runnable {

    /**
     * Declaration order matters because isValid and doNext compare by ordinal: everything up to
     * FINISH counts as live, while SUCCESS and ERROR are terminal.
     */
    private enum class Status {
        IDLE,               // 未开始
        START,              // 开始
        FIND_DEVICE,        // 查找设备
        REQUEST_RESOURCE,   // 请求配网数据
        CONFIG_RESOURCE,    // 开始配网
        REFRESH_NODE,       // 刷新节点
        FINISH,             // 结束
        SUCCESS,            // 成功
        ERROR;              // 错误

        fun next(): Status {
            // The ordinal is clamped at ERROR, so REFRESH_NODE.next() is FINISH and ERROR.next()
            // stays ERROR.
            val next = (ordinal + 1).coerceAtMost(ERROR.ordinal)
            return values()[next]
        }
    }

    private val TAG = "GNBeaconProvisionModel($deviceName)"
    private val mStatus = AtomicReference(Status.IDLE)
    /**
     * Holds the time of the last transition and is used only to log how long each step took.
     */
    private val beforeActionTime = AtomicLong(0L)

    private var mDeviceInfo: GNBeaconDeviceInfo? = null
    private var mConfigResourceBean: ConfigResourceBean? = null
    private var mConfigResponse: JSONObject = JSONObject()
    private var startTime = System.currentTimeMillis()

    fun start() {
        Log.d(TAG, "设备开始配网")
        if (mStatus.get() > Status.START) {
            Log.d(TAG, "设备已开始配网")
            return
        }
        // After 15000 ms this runnable's run reports "timeout" through doError, which does nothing
        // if the flow has already reached SUCCESS or ERROR.
        ThreadHelper.schedule(this, 15 * 1000)
        ThreadHelper.launch {
            startTime = System.currentTimeMillis()
            beforeActionTime.set(startTime)
            doAction(Status.START)
        }
    }

    // 判断配网流程是否结束
    @Synchronized
    fun isValid(): Boolean {
        Log.d(TAG, "now status is $mStatus")
        // FINISH still counts as running; only SUCCESS and ERROR make this false.
        return mStatus.get() <= Status.FINISH
    }

    // 中止配网流程
    fun stopConfig() {
        Log.d(TAG, "stopConfig")
        // Routed through doError, so the listener gets onFail only if the flow had not already
        // ended. The cached data is cleared afterwards.
        doError("user stop config")
        mDeviceInfo = null
        mConfigResourceBean = null
        mConfigResponse = JSONObject()
    }

    private fun doAction(newStatus: Status) {
        Log.w(
            TAG,
            "doAction $mStatus -> $newStatus 耗时:${-TimeUtils.getTimeSpanByNow(beforeActionTime.get(), TimeConstants.MSEC)}ms"
        )
        // Once the flow is terminal, no further transition happens, including a second ERROR.
        if (!isValid()) {
            return
        }
        // The timestamp is reset before the status changes, so the next transition's log measures
        // the step that starts here.
        beforeActionTime.set(System.currentTimeMillis())
        mStatus.set(newStatus)
        when (mStatus.get()) {
            Status.IDLE -> {}
            Status.START -> doNext()
            Status.FIND_DEVICE -> findDevices()
            Status.REQUEST_RESOURCE -> requestProvisionData()
            Status.CONFIG_RESOURCE -> configResource()
            Status.REFRESH_NODE -> refreshNode()
            // FINISH, SUCCESS and ERROR all stop advertising and cancel the timeout through
            // finish.
            Status.FINISH, Status.SUCCESS, Status.ERROR -> finish()
            null -> doError("状态错误")
        }
    }

    private fun doNext() {
        // Advances exactly one step, and only while the status is before FINISH.
        if (mStatus.get() >= Status.FINISH) {
            Log.d(TAG, "阻断业务流程;流程已结束")
            return
        }
        doAction(mStatus.get().next())
    }

    private fun findDevices() {
        Log.d(TAG, "findDevices")
        val find = GNBeaconHelper.findCache(deviceName)
        if (find == null) {
            // if device not in cache,then start a scan and wait
            GNBeaconModelLayer.discovery(
                0xffff, 10 * 1000,
                9,
                null
            )
            // Polls every 100 ms on the IO dispatcher while the flow is valid, so a timeout or
            // stopConfig ends the loop. It also returns after the first cache hit.
            ThreadHelper.launch(Dispatchers.IO) {
                while (isValid()) {
                    // to check whether cache has device or not
                    val find = GNBeaconHelper.findCache(deviceName)
                    if (find != null) {
                        Log.d(TAG, "find device $find")
                        // A random value of "0000" ends the flow with the already-provisioned
                        // error instead of continuing.
                        if (find.random == "0000") {
                            doError("设备已配网")
                        } else {
                            mDeviceInfo = find
                            doNext()
                        }
                        return@launch
                    }
                    delay(100)
                }
            }
        } else {
            // if device in cache,then do next
            if (find.random == "0000") {
                doError("设备已配网")
                return
            }
            mDeviceInfo = find
            doNext()
        }
    }

    private fun requestProvisionData() {
        Log.d(TAG, "requestProvisionData")
        val info = mDeviceInfo
        if (info == null) {
            doError("设备数据错误")
            return
        }
        // The map keys are the server's field names, and the random value is lowercased before
        // sending.
        val params = hashMapOf(
            "deviceName" to info.deviceName,
            "productId" to info.productId,
            "elementNum" to info.elementNumber,
            "authcode" to info.auth,
            "randomDevice" to info.random.lowercase()
        )
        HttpProxy.getInstance().post("/v2/blemesh/confirmDevice", params, null, object :
            ICallBack {
            override fun onSuccess(result: String?) {
                Log.d(TAG, "requestProvisionData success $result")
                val jsonObj: GNBeaconNetBean<GNBeaconConfirmDevices>? = if (result.isNullOrEmpty()){
                    null
                }else{
                    try {
                        ObjectTool.gson.fromJson(
                            result,
                            object : TypeToken<GNBeaconNetBean<GNBeaconConfirmDevices>>() {}.type
                        )
                    } catch (e: JsonSyntaxException) {
                        GNSmartLog.e("gson error",e)
                        null
                    }
                }
                val bean = jsonObj?.result
                // The step fails on an empty or unparsable body, a code other than 200, a missing
                // result, or a false status.
                if (jsonObj == null || jsonObj.code != 200 || bean == null || !bean.status) {
                    doError("请求配网数据失败")
                    return
                }
                mConfigResourceBean = ConfigResourceBean(
                    bean.netKey,
                    bean.appKey,
                    bean.unicastAddress.toInt(),
                    0,
                    0,
                    bean.deviceKey,
                    bean.randomProvisioner,
                    bean.deviceSecret
                )
                doNext()
            }

            override fun onFailure(msg: String?) {
                Log.d(TAG, "requestProvisionData error $msg")
                doError(msg ?: "网络请求报错")
            }
        })
    }

    private fun configResource() {
        Log.d(TAG, "configResource $mConfigResourceBean")
        val bean = mConfigResourceBean
        if (bean == null) {
            doError("配网数据错误")
            return
        }
        GNBeaconModelLayer.configResource(
            deviceName,
            bean
        ) { code, response ->
            Log.d(TAG, "configResource:code($code), response($response),")
            // Only code 200 with a non-null response continues. On failure, the response's
            // "message" field, if present, is added to the error text.
            if (code != 200 || response == null) {
                doError("配网失败:configResource ${response?.optString("message")}")
                return@configResource
            }
            // 成功才继续，失败直接抛错误；
            mConfigResponse = response
            doNext()
        }
    }

    private fun refreshNode() {
        Log.d(TAG, "refreshNode $mConfigResponse")
        val resourceBean = mConfigResourceBean;
        if (resourceBean == null) {
            doError("设备数据错误");
            return;
        }
        // The UUID is the fixed prefix, then productId as 4 bytes in hex, then deviceName's hex
        // bytes in reverse order, then the fixed suffix. For example, "AABBCCDDEEFF" contributes
        // its bytes as FF EE DD CC BB AA. Each insert shifts later positions by one, so inserts at
        // 8, 13, 18 and 23 yield an 8-4-4-4-12 layout when the whole string is 32 characters long.
        val uuid = StringBuilder("1207b1" + mDeviceInfo?.productId?.let {
            ArrayTool.toByteArray(
                it,
                4
            )
        }?.let { NumberHelper.toHexString(it) } + NumberHelper.toHexString(NumberHelper.hex2ByteArray(deviceName).reversedArray()) + "020200")
            .insert(8, "-")
            .insert(13, "-")
            .insert(18, "-")
            .insert(23, "-")
            .toString();
        // The unicast address is two bytes in the reverse of ArrayTool's order. uuid drops the
        // dashes while deviceUuid keeps them. Without device info, elementCount falls back to 1
        // and productId to 0.
        val meshNode = MelsaRelNode(
            unicastAddress = NumberHelper.toHexString(
                ArrayTool.toByteArray(
                    resourceBean.unicastAddress,
                    2
                ).reversedArray()
            ),
            deviceKey = resourceBean.deviceKey,
            uuid = uuid.replace("-", ""),
            deviceUuid = uuid,
            macAddress = deviceName,
            name = deviceName,
            elementCount = mDeviceInfo?.elementNumber ?: 1,
            productId = mDeviceInfo?.productId ?: 0
        );
        val meshNodes = ArrayList<MelsaRelNode>();
        meshNodes.add(meshNode);
        val meshSchema = MeshNodeSchema(meshNodes);
        val schemaStr: String = ObjectTool.stringify(meshSchema);
        Log.d(TAG, "refreshNode:meshNode($schemaStr)")
        // Success passes the serialized provision result to doSuccess; any other result fails the
        // flow.
        MeshHelper.importMeshNetwork(schemaStr, object : BooleanCallback() {
            override fun onResult(isSuccess: Boolean) {
                Log.d(TAG, "refreshNode:onResult($isSuccess)")
                if (isSuccess) {
                    doSuccess(ObjectTool.stringify(meshNode.toMeshProvisionResult()))
                } else {
                    doError("导入节点失败");
                }
            }
        });
    }

    // 状态回调
    @Synchronized
    private fun doError(message: String) {
        // doError and doSuccess share this object's monitor, so their isValid check and terminal
        // transition cannot interleave. The status becomes ERROR, and finish runs, before onFail
        // is called, so any later error or success only logs.
        Log.e(TAG, "provision error with $message")
        if (isValid()) {
            doAction(Status.ERROR)
            listener.onFail(deviceName, message)
        }else{
            Log.d(TAG, "流程已结束:$mStatus")
        }
    }

    /**
     * Records SUCCESS, which runs finish, and then reports the device name, the product id (0 if
     * unknown) and the node string to the listener.
     */
    @Synchronized
    private fun doSuccess(node: String) {
        Log.e(TAG, "provision success!! --- $node")
        if (isValid()) {
            doAction(Status.SUCCESS)
            listener.onSuccess(deviceName, mDeviceInfo?.productId ?: 0, node)
        }else{
            Log.d(TAG, "流程已结束:$mStatus")
        }
    }

    private fun finish() {
        Log.e(TAG, "finish ------ 耗时:${System.currentTimeMillis() - startTime}ms")
        // Advertising for this device is stopped on every terminal path, whether success, error or
        // timeout.
        GNBeaconModelLayer.stopAdvertising(deviceName)
        ThreadHelper.cancel(ObjectTool.getIdentityHashCode(this))
    }

    // 超时
    override fun run() {
        // Called by the scheduled timeout and ignored by doError once the flow is terminal.
        doError("timeout")
    }
}
