/*
 * Wraps a platform scanner chosen by SDK level and decides when a scan may start, stop or restart.
 * startScan checks location permission, a start rate limit and the current scan state before
 * handing a fresh callback to that scanner. isScanning counts a scan as lost once no result has
 * arrived for 10 s. A watchdog runs every 60 s and restarts a lost scan while a callback is held,
 * or cancels itself when none is. Bluetooth state events restart scanning 1 s after the adapter
 * turns on, and clear all state when it turns off.
 */
package com.dravavia.scan.layer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build

import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.eventbus.GnEventBus

import com.blankj.utilcode.util.PermissionUtils
import com.dravavia.scan.GNScanUtils
import com.dravavia.scan.Log
import com.dravavia.scan.bean.GNScanError
import com.dravavia.scan.callback.GNScanListener
import com.dravavia.scan.layer.imp.GNScannerImplLollipop
import com.dravavia.scan.layer.imp.GNScannerImplOreo

import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The init block registers its Bluetooth state observer with observeForever, and nothing here
 * removes it.
 */
internal class GNScanCompatLayer(private val listener: GNScanListener) : Runnable {
    companion object {
        private const val TAG = "GNScanCompatLayer"
        /**
         * A scan with no result for longer than this many milliseconds is treated as stopped.
         */
        private const val LAST_FIND_DEVICE_INTERVAL = 10000L
        /**
         * Used as both the watchdog's first delay and its period.
         */
        private const val MAX_SCANNED_INTERVAL = 60 * 1000L
    }

    private val nextLayer by lazy {
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O
        ) {
            GNScannerImplOreo()
        } else {
            GNScannerImplLollipop()
        }
    }
    /**
     * The scan is believed active; reset clears this, and so does the staleness check in
     * isScanning.
     */
    private val mIsScanning = AtomicBoolean(false)
    /**
     * Makes a second startScan return early while an earlier one is between its checks and the
     * platform start call.
     */
    private val mStartScan = AtomicBoolean(false)
    /**
     * Times of the five most recent starts, oldest at index 0. Example: after starts at t, t+5,
     * t+10, t+15 and t+20 s, a start at t+25 s is refused (25 < 30), but one at t+30 s is allowed.
     */
    private val scanRecord = LongArray(5)
    /**
     * Set at each start and each result; reset sets it to 0, which isScanning then reads as long
     * stale.
     */
    private val mLastScannedDevice = AtomicLong(0)
    /**
     * The callback of the current scan, kept so that the same object can be passed to stopScan;
     * the watchdog treats non-null as "a scan should be running".
     */
    private val scannerCallback = AtomicReference<ScanCallback>()

    init {
        //监听系统蓝牙状态改变
        GnEventBus.observeForever<Int>("BLUETOOTH_ACTION_STATE_CHANGED") {
            Log.d(TAG, "蓝牙状态改变$it")
            when (it) {
                BluetoothAdapter.STATE_ON -> {
                    Log.d(TAG, "蓝牙状态改变:开 --> 自启动")
                    //过1s再自启动
                    ThreadHelper.launch {
                        withContext(Dispatchers.IO) {
                            delay(1000)
                        }
                        restart()
                    }
                }

                BluetoothAdapter.STATE_OFF -> {
                    // Clearing the start history lets the first start after Bluetooth returns skip
                    // the rate limit.
                    Arrays.fill(scanRecord, 0)
                    reset()
                }
            }
        }
    }

    fun startScan() {
        // Schedules the watchdog only when it is not already running under this instance's id.
        if (ThreadHelper.isDeath(getRunningId())) {
            Log.d(TAG, "启动守护进程")
            ThreadHelper.scheduleAtFixedRate(this, MAX_SCANNED_INTERVAL, MAX_SCANNED_INTERVAL)
        }
        if (!PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Log.e(TAG, "start scan fail NO_PERMISSION")
            listener.onScanFailed(GNScanError.SCAN_FAILED_NO_PERMISSION)
            reset()
            return
        }

        // Uses the peek so that a refused start does not use up a slot in scanRecord.
        if (!peekCanScan()) {
            Log.d(TAG, "startScan fail scanning too frequently")
            listener.onScanFailed(GNScanError.SCAN_FAILED_SCANNING_TOO_FREQUENTLY)
            reset()
            return
        }

        if (isScanning()) {
            Log.d(TAG, "scanner is open")
            return
        }

        if (mStartScan.get()) {
            Log.d(TAG, "is starting,waiting")
            return
        }

        //开始启动扫描
        mStartScan.set(true)
        Log.d(TAG, "start scan ====== ")

        mIsScanning.set(true)
        recordScan()

        //记录扫描时间
        mLastScannedDevice.set(System.currentTimeMillis())

        // A new callback is built for every start and stored before the platform scan begins.
        val callback = getScannerCallback().apply {
            scannerCallback.set(this)
        }

        nextLayer.startScan(callback)

        mStartScan.set(false)
    }

    /**
     * Has side effects: an unavailable adapter resets all state, and results older than 10 s clear
     * mIsScanning.
     */
    fun isScanning(): Boolean {
        if (!checkAdapter()) {
            Log.d(TAG, "ble scanner is running? false")
            reset()
            return false
        }
        //获取上一次扫描到的蓝牙信息
        val lastFindDeviceInterval = System.currentTimeMillis() - mLastScannedDevice.get()
        if (lastFindDeviceInterval > LAST_FIND_DEVICE_INTERVAL) {
            Log.d(TAG, "last find device is ${lastFindDeviceInterval / 1000}s ago")
            mIsScanning.set(false)
        }
        //是否开启扫描
        Log.d(TAG, "ble scanner is running? $mIsScanning")
        return mIsScanning.get()
    }

    /**
     * Takes a slot in the same start rate limit without starting a scan, and returns false when
     * the limit is reached.
     */
    fun startThirdScan(): Boolean {
        return recordScan()
    }

    fun stopScan() {
        // The platform scan must be stopped with the same callback object that started it.
        scannerCallback.get()?.apply { nextLayer.stopScan(this) }
        reset()
        listener.onStop()
    }

    private fun checkAdapter(): Boolean {
        val adapter = GNScanUtils.getBluetoothAdapter()
        return adapter != null && adapter.isEnabled && adapter.bluetoothLeScanner != null
    }

    //扫描时间记录
    @Synchronized
    private fun recordScan(): Boolean {
        // Refuses when the oldest of the five recorded starts is under 30 s old; otherwise shifts
        // the times left and appends now.
        val now = System.currentTimeMillis()
        if (now - scanRecord[0] < 30000) {
            return false
        }
        for (i in 0 until scanRecord.size - 1) {
            scanRecord[i] = scanRecord[i + 1]
        }
        scanRecord[scanRecord.size - 1] = now
        return true
    }

    @Synchronized
    private fun peekCanScan(): Boolean {
        val now = System.currentTimeMillis()
        return now - scanRecord[0] >= 30000
    }

    private fun getRunningId(): Int {
        return ThreadHelper.getId(this)
    }

    private fun getScannerCallback(): ScanCallback {
        Log.d(TAG, "构建新的callback")
        return object : ScanCallback() {
            override fun onScanFailed(errorCode: Int) {
                Log.d("Scan Failed", "Error Code: $errorCode")
                // stopScan calls listener.onStop, so the listener gets onStop before this
                // onScanFailed.
                stopScan()
                listener.onScanFailed(GNScanError.findError(errorCode))
            }

            override fun onBatchScanResults(results: List<ScanResult>) {
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                //记录上一次查询到设备时间
                mLastScannedDevice.set(System.currentTimeMillis())
                // Delivers each result off the platform callback thread.
                ThreadHelper.runIO {
                    listener.onLeScan(result)
                }
            }
        }
    }

    /**
     * Clears local state only and does not stop the platform scan.
     */
    private fun reset() {
        mIsScanning.set(false)
        mStartScan.set(false)
        mLastScannedDevice.set(0)
        scannerCallback.set(null)
    }

    fun restart() {
        Log.d(TAG, "scan restart")
        if (isScanning()) {
            Log.d(TAG, "don't need restart scan")
            return
        }
        if (checkAdapter() && peekCanScan()) {
            // Stops the old callback and clears the flag so that startScan passes its isScanning
            // check.
            scannerCallback.get()?.apply { nextLayer.stopScan(this) }
            mIsScanning.set(false)
            startScan()
        } else {
            Log.d(TAG, "restart fail device can't scan")
        }
    }

    /**
     * Watchdog tick, run on the fixed schedule set up in startScan.
     */
    override fun run() {
        if (scannerCallback.get() != null) {
            restart()
        } else {
            // When no scan is active, the watchdog cancels itself. The next startScan schedules it
            // again.
            ThreadHelper.cancel(getRunningId())
        }
    }
}
