/*
 * Sits in front of GNBeaconProtocolLayer: the discovery, identify, configure and stop calls are
 * logged and passed on, and the identify and configure callbacks are first wrapped by setTimeout.
 * Provisioning runs one device at a time. provisionDevices puts a GNBeaconProvisionModel into a
 * map keyed by device name. addDevice then starts a background coroutine that starts one model,
 * polls it until it is no longer valid, removes it and starts the next. The map, currentDevice and
 * mProvisionId are shared by callers and that coroutine, and cancelAddDevice removes entries and
 * stops them.
 */
package com.dravavia.beacon.layer

import cn.com.dravavia.utils.ThreadHelper
import com.dravavia.beacon.BeaconCallback
import com.dravavia.beacon.Log
import com.dravavia.beacon.bean.ConfigResourceBean
import com.dravavia.beacon.model.GNBeaconProvisionModel
import com.dravavia.beacon.model.ProvisionListener
import com.dravavia.beacon.protocol.GNBeaconCmd
import com.dravavia.bluetooth.utils.BleUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

object GNBeaconModelLayer {
    private val TAG = "GNBeaconModelLayer"
    /**
     * Created on first use, so the protocol layer is not built until some call needs it.
     */
    private val sdk by lazy { GNBeaconProtocolLayer() }
    /**
     * A ConcurrentHashMap because callers add to it while the coroutine removes from it; its
     * iteration order is not insertion order, so devices are not started in the order they were
     * queued.
     */
    private val mProvisionDeviceQueue = ConcurrentHashMap<String, GNBeaconProvisionModel>()
    /**
     * Id of the provisioning coroutine; -1 before any launch, checked with ThreadHelper.isDeath so
     * that only one loop runs at a time.
     */
    private var mProvisionId = -1
    /**
     * The model now being provisioned; the loop sets it and resets it to null when the map runs
     * empty.
     */
    private val currentDevice = AtomicReference<GNBeaconProvisionModel?>()
    internal fun provisionDevices(
        map: List<Any>,
        listener: ProvisionListener
    ) {
        Log.d(TAG, "provisionDevices => ${map.joinToString()}")
        map.forEach {
            // Each entry is turned to text with toString and then to a device name, so the list
            // may hold any type.
            val address = BleUtils.toDeviceName(it.toString())
            // An empty name is reported to the listener with an empty address and skipped; the
            // other entries still go on.
            if (address.isEmpty()) {
                Log.d(TAG, "provisionDevices:设备地址为空($address)")
                listener.onFail(address, "设备地址为空")
                return@forEach
            }
            val value = mProvisionDeviceQueue[address]
            // A name whose queued model is still valid is rejected, but a stale, invalid entry is
            // overwritten by a new model.
            if (value != null && value.isValid()) {
                Log.d(TAG, "provisionDevices:该设备正在添加($address)")
                listener.onFail(address, "该设备正在添加")
                return@forEach
            }
            mProvisionDeviceQueue[address] =
                GNBeaconProvisionModel(
                    address,
                    listener
                )
        }
        val current = currentDevice.get()
        if (current == null) {
            currentDevice.set(null)
        } else {
            // Clears a finished current model so the loop sees a free slot.
            if (!current.isValid()) {
                currentDevice.set(null)
            }
        }
        addDevice()
    }

    private fun addDevice() {
        // If a loop is still alive, it picks up the new entries, because it re-reads the map on
        // each pass.
        if (!ThreadHelper.isDeath(mProvisionId)) {
            return
        }
        Log.d(TAG, "addDevice:剩余长度(${mProvisionDeviceQueue.size})")
        mProvisionId = ThreadHelper.launch(Dispatchers.IO) {
            while (mProvisionDeviceQueue.isNotEmpty()) {
                val current = currentDevice.get()
                if (current != null) {
                    // A model that is no longer valid counts as done and leaves the map.
                    if (!current.isValid()) {
                        mProvisionDeviceQueue.remove(current.deviceName)
                        Log.d(TAG, "addDevice:remove(${current.deviceName})")
                    } else {
                        // Polls every 500 ms while the current device is still being provisioned.
                        delay(500)
                        continue
                    }
                }
                // Trace with {A, B}: A starts and is polled until invalid, then removed; B starts;
                // B is removed and the map is empty, so the loop ends.
                if (mProvisionDeviceQueue.iterator().hasNext()) {
                    val next = mProvisionDeviceQueue.iterator().next().value
                    next.start()
                    currentDevice.set(next)
                }
            }
            Log.d(TAG, "addDevice:完成所有添加")
            currentDevice.set(null)
        }
    }

    fun cancelAddDevice(dns: List<Any?>) {
        Log.d(TAG, "cancelAddDevice => ${dns.joinToString()}")
        dns.forEach {
            val address = BleUtils.toDeviceName(it.toString())
            // remove returns the model only if the name was queued, so unknown names are ignored
            // and only real entries are stopped.
            mProvisionDeviceQueue.remove(address)?.stopConfig()
        }
    }


    /**
     * brief 搜索设备
     *
     * param pid      产品ID
     * param duration 搜索时间
     * param degree   场强
     * param callback 蓝牙回调处理
     */
    fun discovery(
        pid: Int,
        duration: Int,
        degree: Int,
        callback: BeaconCallback?
    ) {
        Log.d(TAG, "discovery:pid($pid) duration($duration) degree($degree) ")
        sdk.discovery(pid, duration, degree, callback)
    }


    /**
     * brief 搜索设备
     *
     * param dn       设备名称
     * param duration 搜索时间
     * param degree   场强
     * param callback 蓝牙回调处理
     */
    fun discovery(
        dn: String,
        duration: Int,
        degree: Int,
        callback: BeaconCallback?
    ) {
        Log.d(TAG, "discovery:dn($dn) duration($duration) degree($degree) ")
        sdk.discovery(dn, duration, degree, callback)
    }

    /**
     * brief 识别设备
     *
     * param duration      超时时间
     * param degree        场强范围
     * param pid           产品ID
     * param callback      应用层回调
     */
    fun identifyGroup(
        duration: Int,
        degree: Int,
        limit: Int,
        runtime: Int,
        pid: Int,
        callback: BeaconCallback?
    ) {
        Log.d(
            TAG,
            "identifyGroup:duration($duration) degree($degree) limit($limit) runtime($runtime) pid($pid) "
        )
        // The 3000 ms timer starts when the wrapper is built, just before the request is sent.
        sdk.identifyGroup(duration, degree, limit, runtime, pid, setTimeout(3000, callback))
    }

    /**
     * brief 识别设备
     *
     * param deviceName    设备名称
     * param duration      超时时间
     * param degree        场强范围
     * param callback      应用层回调
     */
    fun identifyDevice(
        deviceName: String,
        duration: Int,
        degree: Int,
        callback: BeaconCallback?
    ) {
        Log.d(
            TAG,
            "identifyGroup:duration($duration) degree($degree) deviceName($deviceName) "
        )
        sdk.identifyDevice(deviceName, duration, degree, setTimeout(3000, callback))
    }


    /**
     * brief 配置资源
     *
     * param deviceName  设备名称
     * param resource    资源配置
     * param callback    应用层回调
     */
    fun configResource(
        deviceName: String,
        resource: ConfigResourceBean,
        callback: BeaconCallback
    ) {
        Log.d(TAG, "configResource:deviceName($deviceName) resource($resource) ")
        // Resource configuration gets a longer 5000 ms timeout.
        sdk.configResource(deviceName, resource, setTimeout(5000, callback))
    }

    /**
     * brief 停止搜索
     *
     * param cmd 要停止的搜索命令
     */
    fun stopDiscovery(cmd: GNBeaconCmd) {
        Log.d(TAG, "stopDiscovery:tag($cmd)")
        sdk.stopDiscovery(cmd)
    }

    /**
     * brief 停止广播
     *
     * param deviceName 设备物理地址
     */
    fun stopAdvertising(deviceName: String) {
        Log.d(TAG, "stopAdvertising:deviceName($deviceName)")
        sdk.stopAdvertising(deviceName)
    }

    // Wraps the callback: if no answer arrives within the timeout, it is called once with 101 "timeout"
    private fun setTimeout(timeout: Long, callback: BeaconCallback?): BeaconCallback {
        // Shared by the timer and the wrapper; once set to null after a timeout, later responses
        // are dropped.
        var reallyCall: BeaconCallback? = callback
        val callLock = Any()
        val timeoutId = ThreadHelper.launch(Dispatchers.IO) {
            delay(timeout)
            Log.d(TAG, "timeout")
            synchronized(callLock) {
                // Checked under the lock, so a response that cancelled the timer first is not
                // followed by a timeout.
                if (!isActive) return@launch
                reallyCall?.call(101, JSONObject().put("message", "timeout"))
                reallyCall = null
            }
        }
        // Each response cancels the timer and is passed on, so several responses before the
        // timeout all reach the caller. For example, with 3000 ms a reply at 1200 ms is passed on
        // and no 101 follows; with no reply, 101 comes at 3000 ms and later replies are ignored.
        return BeaconCallback { given0, given1 ->
            ThreadHelper.cancel(timeoutId)
            synchronized(callLock) {
                reallyCall?.call(given0, given1)
            }
        }
    }

    fun stopScan() {
        // Stops only the DEVICES_INFO search, not other discovery commands.
        sdk.stopDiscovery(GNBeaconCmd.DEVICES_INFO)
    }

}
