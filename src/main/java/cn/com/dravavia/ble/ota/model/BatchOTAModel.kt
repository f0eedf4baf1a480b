/*
 * Runs firmware upgrades for a batch of devices one at a time, always choosing the queued device
 * with the strongest scanned signal. Devices wait in a map keyed by device name. A one-second
 * polling coroutine alternates between starting a scan and trying the next task whenever no
 * BasicOtaLayer is running. Scan results refresh each queued device's rssi. Events from the
 * running layer come back through onEvent, which forwards them to the caller's listener and starts
 * the next task after a second's pause.
 */
package cn.com.dravavia.ble.ota.model

import cn.com.dravavia.ble.ota.OtaLog
import cn.com.dravavia.ble.ota.basic.BasicOtaLayer
import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.bean.OTACode
import cn.com.dravavia.ble.ota.listener.OTAListener
import cn.com.dravavia.utils.ThreadHelper

import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.scan.ScanManager
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.scan.GNScanWrapper

import com.dravavia.bluetooth.bean.GNGattConnectScanCallback
import com.dravavia.bluetooth.bean.GNGattConnectScanResult
import com.dravavia.scan.bean.GNScanError

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * 批量升级队列
 */
object BatchOTAModel : OTAListener {

    /**
     * 执行任务的队列
     */
    internal var taskQueue: BasicOtaLayer? = null

    /**
     * Caller's listener; it is replaced on each putTaskInQueue and nulled by cancelOTA(), after
     * which onEvent forwards nothing.
     */
    private var eventListener: OTAListener? = null

    /**
     * devicesQueue 待执行的设备组
     */
    internal val devicesQueue = ConcurrentHashMap<String, FirmwareInfo>()

    /**
     * Id of the polling coroutine from ThreadHelper.launch; run() checks it so only one poller is
     * active at once.
     */
    private val runningId = AtomicInteger(0)

    /**
     * Reset when a batch is queued and before each follow-up task is started from onEvent.
     */
    internal var startTime = System.currentTimeMillis()

    /**
     * Reports TIMEOUT for every device still queued, but leaves them in the queue; scheduled when
     * the best rssi is too weak and cancelled once a strong enough device is found.
     */
    private val timeout = Runnable {
        val all = devicesQueue.values
        OtaLog.e(TAG, "timeout! ${all.size}")
        all.forEach {
            eventListener?.onEvent(it, OTACode.TIMEOUT, "")
        }
    }

    /**
     * Entries are keyed by deviceName, so a repeated name overwrites the earlier entry; returns
     * false only for an empty list, otherwise starts the poller.
     */
    @Synchronized
    fun putTaskInQueue(task: List<FirmwareInfo>, eventListener: OTAListener): Boolean {
        OtaLog.d(TAG, "putTaskInQueue=>${task.size}:$task")
        if (task.isEmpty()) {
            return false
        }
        this.eventListener = eventListener
        devicesQueue.putAll(task.map { it.deviceName to it })
        startTime = System.currentTimeMillis()
        linkMap()
        run()
        return true
    }

    /**
     * Removes only the queued entry and disconnects; a task already running in taskQueue is not
     * touched here.
     */
    fun cancelOTA(mac: String) {
        devicesQueue.remove(BleUtils.toDeviceName(mac))
        linkMap()
        GnBle.disconnected(mac)
    }

    /**
     * The listener is cleared first, so events raised by the cancelled layer are not forwarded;
     * onEvent's follow-up startNewTask then finds an empty queue.
     */
    fun cancelOTA() {
        OtaLog.d(TAG, "cancelOTA 取消OTA")
        eventListener = null
        devicesQueue.clear()
        linkMap()
        ScanManager.removeScan(TAG)
        taskQueue?.cancelOTA()
        taskQueue = null
    }

    /**
     * Returns true only when a new layer was started; a running task or an empty queue gives
     * false.
     */
    @Synchronized
    internal fun startNewTask(): Boolean {
        OtaLog.d(TAG, "startNewTask: ${devicesQueue.size}")
        if (taskQueue?.isRunning() == true) {
            OtaLog.d(TAG, "执行队列满了,返回最新一个")
            return false
        }
        OtaLog.d(TAG, "queue size is ${devicesQueue.size}")
        // 取信号最强的设备
        val maxTask: Map.Entry<String, FirmwareInfo>? = devicesQueue.entries.maxByOrNull { it.value.rssi }
        val task: FirmwareInfo = maxTask?.value ?: run {
            OtaLog.d(TAG, "队列取完了")
            return false
        }
        OtaLog.d(TAG, "当前设备:$task")
        // An rssi of -100 or lower counts as too weak: -100 waits, -99 starts.
        if (task.rssi <= -100) {
            // A weak but already connected device ends the whole batch with DEVICE_IS_CONNECT.
            if (BleUtils.isConnected(task.deviceName)) {
                eventListener?.onEvent(task, OTACode.DEVICE_IS_CONNECT, "")
                cancelOTA()
                return false
            }
            // 信号过弱,20秒后超时
            if (ThreadHelper.isDeath(ThreadHelper.getId(timeout))) {
                OtaLog.e(TAG, "start timeout thread")
                ThreadHelper.schedule(timeout, 20 * 1000)
            }
            run()
            return false
        } else {
            ThreadHelper.cancel(ThreadHelper.getId(timeout))
        }
        taskQueue = BasicOtaLayer(task, this)
        taskQueue!!.startOTA()
        OtaLog.d(TAG, "放入任务到队列==${taskQueue?.info()}")
        //移除正在执行OTA的任务
        devicesQueue.remove(task.deviceName)
        linkMap()
        //移除扫描
        ScanManager.delayStopScan(TAG)
        return true
    }

    /**
     * Does nothing when the queue is empty or the poller is alive; the poller exits and removes
     * the scan once the queue drains.
     */
    private fun run() {
        if (devicesQueue.isEmpty()) {
            return
        }
        if (ThreadHelper.isActive(runningId.get())) {
            OtaLog.d(TAG, "守护进程运行中...")
            return
        }
        runningId.set(ThreadHelper.launch(Dispatchers.IO) {
            // 一次都没有执行OTA就取消了
            if (devicesQueue.isEmpty()) {
                ScanManager.removeScan(TAG)
                return@launch
            }
            delay(1000)
            while (true) {
                if (taskQueue?.isRunning() != true) {
                    if (!ScanManager.isScanning(TAG)) {
                        startScan()
                    } else {
                        startNewTask()
                    }
                }
                if (devicesQueue.isEmpty()) {
                    ScanManager.removeScan(TAG)
                    return@launch
                }
                delay(1000)
            }
        })
    }

    /**
     * Only devices already queued get their rssi updated, matched by the name from macToDn; other
     * results are ignored.
     */
    internal fun startScan() {
        OtaLog.d(TAG, "开始扫描!")
        GNScanWrapper.startScan(TAG, object : GNGattConnectScanCallback() {

            override fun onStop() {
                OtaLog.d(TAG, "停止扫描!")
            }

            override fun onLeScan(result: GNGattConnectScanResult) {
                if (result.deviceName.isEmpty()) {
                    return
                }
                val name = BleUtils.macToDn(result.deviceName)
                val rssi = result.rssi
                devicesQueue[name]?.let {
                    it.rssi = rssi
                    OtaLog.d(TAG, "更新Rssi:$name:$rssi")
                }
                if (devicesQueue.isEmpty()) {
                    OtaLog.d(TAG, "队列空了,停止扫描")
                    ScanManager.removeScan(TAG)
                }
            }

            override fun onError(errorCode: GNScanError) {
            }
        })
    }

    @Synchronized
    private fun linkMap() {
    }

    override fun onEvent(info: FirmwareInfo, event: OTACode, data: Any?) {
        OtaLog.d(TAG, "onEvent==>${info.deviceName} 发生了 $event 数据为$data")
        eventListener?.onEvent(info, event, data)
        // A completion or any code below 200 moves on to the next device after one second.
        if (event == OTACode.OTA_COMPLETE || event.code < 200) {
            ThreadHelper.launch(Dispatchers.IO) {
                delay(1000)
                startTime = System.currentTimeMillis()
                val startNewTask = startNewTask()
                OtaLog.d(TAG, "开始下一个任务==$startNewTask")
            }
        }
    }

    private const val TAG = "BatchOTAModel"
}
