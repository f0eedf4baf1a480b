/*
 * Runs batch provisioning of beacon devices in two stages joined by queues. startProvision
 * resolves each requested device from cached data and puts it on preparationQueue, and
 * PreparationRunnable asks the server for that device's network resources. Each answer turns into
 * a ProvisionBean on configuredQueue. ConfiguredRunnable configures those beans one at a time, and
 * each configured bean then runs bindingDevice as a coroutine: import the mesh node, reconcile the
 * cloud history, bind to the cloud, upload versions. All outcomes go to the single shared
 * listener, and the inFlight counter tells the configure loop that answers are still on their way.
 */
package com.dravavia.beacon.model

import cn.com.dravavia.gnblelib.http.HttpHelper
import cn.com.dravavia.gnblelib.http.HttpProxy
import cn.com.dravavia.gnblelib.http.ICallBack
import cn.com.dravavia.gnblelib.utils.LocationUtils
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.log.GNSmartLog
import cn.com.dravavia.utils.toJson

import com.dravavia.beacon.GNBlinkScanResult
import com.dravavia.beacon.Log
import com.dravavia.beacon.bean.ConfigResourceBean
import com.dravavia.beacon.bean.GNBeaconConfirmDevices
import com.dravavia.beacon.bean.GNBeaconDeviceInfo
import com.dravavia.beacon.bean.GNBeaconNetBean
import com.dravavia.beacon.layer.GNBeaconModelLayer
import com.dravavia.beacon.utils.GNBeaconHelper
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.bean.MelsaRelNode
import com.dravavia.mesh.bean.MeshNodeSchema
import com.dravavia.scan.GNScanWrapper
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.callback.BooleanCallback

/**
 *  批量配网入口
 *
 *  预加载:逐个请求设备配网数据
 *  配置资源:收到配网数据后,逐个配置网络资源
 *  绑定数据回流:配置后进入设备绑定流程
 */
object GNBeaconBatchProvisionModel {
    private const val TAG = "BatchProvision"

    /**
     * Replaced on every startProvision call, so later batches redirect the reports of devices
     * still in progress from earlier batches.
     */
    private var listener: ProvisionListener? = null

    private val preparationQueue = ConcurrentLinkedQueue<GNBeaconDeviceInfo>()

    /**
     * One shared instance, so ThreadHelper.isDeath can be asked about the same identity hash code
     * on every call.
     */
    private val mPreparationRunnable = PreparationRunnable()

    // Devices taken from preparationQueue whose confirmDevice answer has not been handled yet.
    private val inFlight = AtomicInteger(0)

    /**
     * Holds devices that already have server-issued resources and wait for their turn in
     * ConfiguredRunnable.
     */
    internal val configuredQueue = ConcurrentLinkedQueue<ProvisionBean>()

    internal val mConfiguredRunnable = ConfiguredRunnable()

    /**
     * [devices] 元素按 toString() 查找设备缓存
     */
    fun startProvision(devices: List<Any>, listener: ProvisionListener) {
        // Each entry is looked up by toString() in GNBeaconHelper's cache first, then in the scan
        // cache under "fast_config" using the first result. An entry found in neither is reported
        // failed at once and never queued.
        this.listener = listener
        devices.forEach {
            val device = GNBeaconHelper.findCache(it.toString())
            if (device != null) {
                preparationQueue.offer(device)
            } else {
                Log.e(TAG, " data cache is invalid  ${ObjectTool.stringify(it)}")
                val list = GNScanWrapper.getScanCache(it.toString(), "fast_config")

                val deviceInfo = (list.firstOrNull() as GNBlinkScanResult?)?.getDevicesInfo()
                Log.e(TAG, "find scan cache " + deviceInfo?.deviceName)
                if (deviceInfo != null) {
                    preparationQueue.offer(deviceInfo)
                } else
                    listener.onFail(it.toString(), "缓存失效")
            }
        }

        // The worker is scheduled only when ThreadHelper.isDeath reports true for its identity
        // hash code, so repeated calls feed the running loop rather than starting another.
        if (ThreadHelper.isDeath(ObjectTool.getIdentityHashCode(mPreparationRunnable))) {
            Log.d(TAG, "startProvision:start mPreparationRunnable")
            ThreadHelper.schedule(mPreparationRunnable)
        }

        // The configure loop is started here as well, so it is already waiting when the first
        // config data arrives through the HTTP callback.
        if (ThreadHelper.isDeath(ObjectTool.getIdentityHashCode(mConfiguredRunnable))) {
            Log.d(TAG, "startProvision:start mConfiguredRunnable")
            ThreadHelper.schedule(mConfiguredRunnable)
        }
    }

    /**
     * Takes the [devices] that still wait for their config data or their turn to be configured
     * out of the batch, ends their advertising, and reports each one taken out as failed.
     */
    fun cancelProvision(devices: List<Any?>) {
        devices.forEach {
            // The non-short-circuit `or` runs both removeAll calls, so a name is purged from both
            // queues. A device that is already being configured or bound is in neither queue: its
            // advertising is still stopped, but no failure is reported.
            val dn = BleUtils.toDeviceName(it.toString())
            val waiting = preparationQueue.removeAll { info -> info.deviceName == dn } or
                    configuredQueue.removeAll { bean -> bean.deviceName == dn }
            GNBeaconModelLayer.stopAdvertising(dn)
            if (waiting) doError(dn, "user stop config")
        }
    }

    class PreparationRunnable : Runnable {
        override fun run() {
            Log.d(TAG, "PreparationRunnable:start! size(${preparationQueue.size})")
            // The POST is asynchronous, so this loop drains the queue quickly. Each device then
            // counts in inFlight until its callback runs.
            while (preparationQueue.isNotEmpty()) {
                // The counter goes up before poll so there is no moment when the queue is empty
                // and inFlight is zero while a device is being handed over. Without that,
                // ConfiguredRunnable could see the batch as finished too early.
                inFlight.incrementAndGet()
                val info = preparationQueue.poll() ?: run {
                    // Another thread emptied the queue between isNotEmpty and poll, so the
                    // reservation is undone.
                    inFlight.decrementAndGet()
                    return
                }
                val deviceName = info.deviceName
                Log.d(TAG, "PreparationRunnable:requestProvisionData")
                val params = hashMapOf<String, Any?>(
                    "deviceName" to info.deviceName,
                    "productId" to info.productId,
                    "elementNum" to info.elementNumber,
                    "authcode" to info.auth,
                    "randomDevice" to info.random.lowercase(Locale.ROOT)
                )
                HttpProxy.getInstance().post(
                    "/v2/blemesh/confirmDevice",
                    params,
                    null,
                    object : ICallBack {
                        override fun onSuccess(result: String?) {
                            Log.d(TAG, "requestProvisionData success")
                            // An empty body, malformed JSON, a code other than 200, a missing
                            // result or status false each give one "请求配网数据失败" report for this
                            // device.
                            val bean = if (result.isNullOrEmpty()) null else try {
                                ObjectTool.gson.fromJson<GNBeaconNetBean<GNBeaconConfirmDevices>?>(
                                    result,
                                    object :
                                        TypeToken<GNBeaconNetBean<GNBeaconConfirmDevices>?>() {}.type
                                )
                            } catch (e: JsonSyntaxException) {
                                GNSmartLog.e("gson error", e)
                                null
                            }
                            val config = bean?.result
                            if (bean?.code != 200 || config == null || !config.status) {
                                inFlight.decrementAndGet()
                                doError(deviceName, "请求配网数据失败")
                                return
                            }
                            // The server's unicastAddress is narrowed with toInt(), and the two
                            // zero arguments are fixed for every device.
                            val resourceBean = with(config) {
                                ConfigResourceBean(
                                    netKey, appKey, unicastAddress.toInt(), 0, 0,
                                    deviceKey, randomProvisioner, deviceSecret
                                )
                            }
                            // The bean is queued before inFlight drops, so the configure loop
                            // never sees both the queue and the counter empty while this device is
                            // still pending.
                            configuredQueue.offer(ProvisionBean(info, resourceBean))
                            inFlight.decrementAndGet()
                            // Restarts the configure loop if it has already ended, for example
                            // when this answer came after it found everything empty.
                            if (ThreadHelper.isDeath(ObjectTool.getIdentityHashCode(mConfiguredRunnable))) {
                                ThreadHelper.schedule(mConfiguredRunnable)
                            }
                        }

                        override fun onFailure(msg: String?) {
                            Log.d(TAG, "requestProvisionData error $msg")
                            inFlight.decrementAndGet()
                            doError(deviceName, msg ?: "网络请求报错")
                        }
                    })
            }
        }
    }

    class ConfiguredRunnable : Runnable {

        /**
         * Acts as a gate so only one configResource call is outstanding. It is set before each
         * call and cleared from that call's callback.
         */
        internal val pending = AtomicBoolean(false)
        override fun run() {
            Log.d(TAG, "ConfiguredRunnable:start! size(${configuredQueue.size})")
            // Keeps polling while preparation still holds devices, because their config data
            // arrives later through the HTTP callback; the loop ends once both queues are empty
            // and no confirmDevice answer is still awaited.
            while (preparationQueue.isNotEmpty() || inFlight.get() > 0 || configuredQueue.isNotEmpty()) {
                // While the gate is closed, the loop polls every 100 ms instead of taking the next
                // bean.
                if (pending.get()) {
                    Log.d(TAG, "ConfiguredRunnable wait")
                    Thread.sleep(100)
                    continue
                }
                val bean = configuredQueue.poll()
                if (null == bean) {
                    Log.d(TAG, "ConfiguredRunnable is empty size(${configuredQueue.size})")
                    Thread.sleep(100)
                    continue
                }
                Log.d(TAG, "start config ${bean.deviceName}")
                pending.set(true)
                val startTs = System.currentTimeMillis()
                GNBeaconModelLayer.configResource(
                    bean.mDeviceInfo.deviceName,
                    bean.mConfigResourceBean
                ) { code, response ->
                    Log.d(
                        TAG,
                        "configResource(${bean.deviceName}):code($code), response($response),"
                    )
                    // After a successful response has been stored through setConfigResponse,
                    // isValid is false, so a later callback for the same bean returns here without
                    // touching the gate again.
                    if (!bean.isValid()) {
                        Log.d(TAG, "重复回调")
                        return@configResource
                    }
                    val consume = System.currentTimeMillis() - startTs
                    Log.d(TAG, "configResource(${bean.deviceName}): consume $consume ms ")
                    // A call that takes longer than 3000 ms restarts scanning and keeps the gate
                    // closed 2000 ms more. For example, a 3500 ms call holds back the next device
                    // about 2 s more, while a 2000 ms call releases it at once.
                    if (consume > 3000) {
                        Log.e(TAG, "warning! config resource need sleep")
                        GNScanWrapper.restart()
                        ThreadHelper.launch(Dispatchers.IO) {
                            delay(2000)
                            pending.set(false)
                        }
                    } else
                        pending.set(false)

                    if (code != 200 || response == null) {
                        // 配网失败 保存缓存
                        Log.d(TAG, "配网失败:放回缓存")
                        // On failure the device info is written back to the helper cache, so a
                        // later startProvision with the same key can find it again.
                        GNBeaconHelper.saveCache(bean.mDeviceInfo)
                        doError(bean.mDeviceInfo.deviceName, "配网失败:configResource ${response?.optString("message")}")
                        return@configResource
                    }
                    // Binding is started only after the first successful response is stored, so
                    // each bean is bound at most once.
                    if (bean.setConfigResponse(response)) {
                        ThreadHelper.launch {
                            bindingDevice(bean)
                        }
                    } else {
                        Log.e(TAG, "configResource:非法状态")
                    }
                }
            }
        }
    }

    /**
     * Each step depends on the one before it: the imported node feeds the "addDevice" event and
     * the cloud bind, and the bind returns the iotId used for the version upload. The first
     * failing step reports one error and ends binding for this device.
     */
    internal suspend fun bindingDevice(bean: ProvisionBean) = withContext(Dispatchers.IO) {
        Log.d(TAG, "bindingDevice(${bean.deviceName}):start!")
        Log.d(TAG, "1. refreshNode")
        val node = refreshNode(bean)
        node ?: run {
            doError(bean.deviceName, "导入节点失败")
            return@withContext
        }
        doEvent(bean, node.toMeshProvisionResult().toJson(), "addDevice")

        Log.d(TAG, "2. clear devices cache")
        val state = clearCache(bean)
        if (!state) {
            Log.d(TAG, "clear cache fail")
            doError(bean.deviceName, "clear cache fail")
            return@withContext
        }

        Log.d(TAG, "3. binding devices")
        val bindingResult = bindingCloud(bean, node)
        if (bindingResult == null) {
            Log.d(TAG, "binding cloud error")
            // 绑定失败
            doError(bean.deviceName, "binding cloud error")
            return@withContext
        }

        Log.d(TAG, "4. upload device version ")
        uploadVersion(bean.deviceVersion, bindingResult.optString("iotId", ""))

        doSuccess(bean, bindingResult)
    }

    /**
     * 导入节点
     */
    internal suspend fun refreshNode(bean: ProvisionBean): MelsaRelNode? =
        suspendCancellableCoroutine { coroutine ->
            with(bean.mDeviceInfo) {
                val name = deviceName
                val resource = bean.mConfigResourceBean
                // Builds a 32-hex-digit id in 8-4-4-4-12 form: "1207b1", the product id as 4 bytes
                // of hex, the device name's bytes reversed, then "020200". With a 12-hex-digit
                // name that gives 6+8+12+6 = 32 digits. The dashes are inserted left to right, so
                // each offset counts the dashes already added.
                val bz = with(ArrayTool) {
                    with(NumberHelper) {
                        StringBuilder("1207b1")
                            .append(productId.toByteArray(4)?.toHexString())
                            .append(deviceName.hex2ByteArray().reversedArray().toHexString())
                            .append("020200")
                            .insert(8, "-")
                            .insert(13, "-")
                            .insert(18, "-")
                            .insert(23, "-")
                            .toString()
                    }
                }
                // Takes the two bytes NumberHelper gives for the unicast address and hex-encodes
                // them in reversed order.
                val unicast = with(ArrayTool) {
                    with(NumberHelper) {
                        resource.unicastAddress.toByteArray(2).reversedArray()
                            .toHexString()
                    }
                }
                // The id is passed both without dashes and with them, and the device name fills
                // two fields.
                val node = MelsaRelNode(
                    unicast, resource.deviceKey,
                    bz.replace("-", ""), bz,
                    name, name, elementNumber, productId
                )
                val data = MeshNodeSchema(mutableListOf(node))
                val jsonData = ObjectTool.stringify(data)
                Log.d(TAG, "refreshNode:meshNode($name)")
                // The coroutine resumes with the node only when the import reports success. On
                // failure it resumes with null, which bindingDevice reports as "导入节点失败".
                MeshHelper.importMeshNetwork(
                    jsonData,
                    object : BooleanCallback() {
                        override fun onResult(success: Boolean) {
                            Log.d(TAG, "refreshNode:onResult($success)")
                            if (success) {
                                coroutine.resume(node)
                            } else coroutine.resume(null)
                        }
                    })
            }

        }

    internal suspend fun clearCache(bean: ProvisionBean): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "clearCache:DN(${bean.deviceName})!")
        val pid = bean.mDeviceInfo.productId
        val dn = bean.mDeviceInfo.deviceName
        var response =
            HttpHelper.get("/v1/devices/history/$pid/$dn?sessionId=1")
        if (!response.isSuccess) {
            Log.d(TAG, "get device cache fail")
            return@withContext false
        }
        val json = JSONObject(response.result)
        // Compares the cloud ownership flag (1 or 0) with the "cache" value of the config
        // response, which defaults to 0. For example, owned=true and cache=1 keeps the history,
        // while owned=true and cache=0 deletes it.
        val belongCurrentUser = if (json.optBoolean("belongCurrentUser", false)) 1 else 0
        if (belongCurrentUser == bean.cache) {
            Log.d(TAG, "device is belong current user")
            return@withContext true
        }
        Log.d(TAG, " clear cloud cache")
        // The result of the DELETE decides whether binding goes on.
        response = HttpHelper.delete("/v1/devices/history/$pid/$dn")
        return@withContext response.isSuccess
    }

    /**
     *  请求后台绑定
     */
    internal suspend fun bindingCloud(bean: ProvisionBean, meshNode: MelsaRelNode): JSONObject? =
        withContext(Dispatchers.IO) {
            Log.d(TAG, "bindingCloud:DN(${bean.deviceName})!")
            val subJson = meshNode.toMeshProvisionResult().toJson()
            subJson.put("blacklisted", false)
            val location = LocationUtils.getLocation()
            if (location != null) {
                subJson.put("latitude", location.latitude)
                subJson.put("longitude", location.longitude)
            }
            subJson.put("nodeType", 0)
            subJson.put("security", "secure")
            subJson.put("vid", "0000")
            val jsonObject = JSONObject()
            jsonObject.put("globalProductId", bean.mDeviceInfo.productId)
            jsonObject.put("deviceName", bean.mDeviceInfo.deviceName)
            jsonObject.put("bindData", subJson)
            val jsonArray = JSONArray().put(jsonObject)
            val body = JSONObject().put("devices", jsonArray)
            val response = HttpHelper.post("/v2/devices", body.toString())
            Log.d(TAG, "bindingCloud:${response.data}")
            // Only the first element of the response array is used. A failed or empty response
            // gives null, which the caller reports as a binding error.
            return@withContext if (response.isSuccess && response.result.isNotEmpty()) {
                JSONArray(response.result).optJSONObject(0)
            } else null
        }

    /**
     * Runs without being awaited, so an upload failure does not change the success that doSuccess
     * reports right after. Nothing is sent when no iotId came back.
     */
    internal fun uploadVersion(version: JSONArray, iotId: String) {
        if (iotId.isEmpty()) return
        ThreadHelper.launch(Dispatchers.IO) {
            val obj = JSONObject().put("versions", version)
            HttpHelper.post("/v1/ota/devices/${iotId}/version", obj.toString())
        }
    }

    /**
     * Both reports are skipped silently when no listener has been set.
     */
    fun doError(deviceName: String, message: String) {
        Log.e(TAG, "=============== provision error with $message deviceName($deviceName)")
        listener?.onFail(deviceName, message)
    }

    internal fun doSuccess(bean: ProvisionBean, result: JSONObject) {
        Log.e(TAG, "=============== provision success!! --- ${bean.deviceName}:$result")
        listener?.onSuccess(bean.mDeviceInfo.deviceName, bean.mDeviceInfo.productId, result.toString())
    }

    internal fun doEvent(bean: ProvisionBean, result: JSONObject, type: String) {
        Log.e(TAG, "=============== provision do event !! --- ${bean.deviceName}:$result")
        listener?.onEvent(bean.mDeviceInfo.deviceName, result, type)
    }

    /**
     * 待配网的设备信息
     */
    data class ProvisionBean(
        val mDeviceInfo: GNBeaconDeviceInfo,
        val mConfigResourceBean: ConfigResourceBean
    ) {
        private var mConfigResponse: JSONObject? = null
        private val isValid = AtomicBoolean(true)

        /**
         * Only the first call stores the response and returns true. Every later call returns false
         * and keeps the first response.
         */
        fun setConfigResponse(response: JSONObject): Boolean {
            if (!isValid.get()) return isValid.get()
            isValid.set(false)
            mConfigResponse = response
            return true
        }

        /**
         * Reads 0 until a response is stored, and also when the response has no "cache" value.
         */
        val cache: Int
            get() = mConfigResponse?.optInt("cache") ?: 0

        val deviceName: String
            get() = mDeviceInfo.deviceName

        fun isValid() = isValid.get()

        /**
         * Gives an empty array before a response is stored or when it has no "version" array.
         */
        val deviceVersion: JSONArray
            get() = mConfigResponse?.optJSONArray("version") ?: JSONArray()

    }

}
