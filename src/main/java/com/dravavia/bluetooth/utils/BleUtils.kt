/*
 * Static helpers around the platform Bluetooth adapter and manager. They convert between
 * colon-separated MAC addresses and the compact uppercase form dn, and look up devices among those
 * connected over GATT. They also report adapter and app state, judge whether the phone is low
 * performance from its API level and free memory, and parse raw advertisement bytes into a
 * ScanRecord by reflection.
 */
package com.dravavia.bluetooth.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.os.Build

import cn.com.dravavia.utils.toJson

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.Utils

object BleUtils {

    private const val TAG = "BleUtils"

    const val ET_CONNECTABLE_MASK = 0x01
    const val ET_LEGACY_MASK = 0x10


    private fun getManager(): BluetoothManager? {
        return Utils.getApp().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
    }

    private fun getAdapter(): BluetoothAdapter? {
        return BluetoothAdapter.getDefaultAdapter()
    }


    @JvmStatic
    fun isBackground() = !AppUtils.isAppForeground()



    @JvmStatic
    fun dnToMac(dn: String): String {

        if (dn.contains(":")) return dn.uppercase()

        if (dn.length < 2) return ""
        var mac = dn.substring(0, 2)

        var index = 2

        while (index < dn.length) {

            val end = minOf(index + 2, dn.length)

            mac += ":" + dn.substring(index, end)

            index = end
        }
        return mac.uppercase()
    }


    fun macToDn(mac: String?): String = when {
        mac.isNullOrBlank() -> ""
        else -> mac.replace(":", "").uppercase()
    }


    @JvmStatic
    fun getDeviceByAddress(address: String): BluetoothDevice? {
        return try {
            // getRemoteDevice throws IllegalArgumentException for an address it rejects, which is
            // mapped to null.
            getAdapter()?.getRemoteDevice(dnToMac(address))
        } catch (e: IllegalArgumentException) {
            null
        }
    }


    @JvmStatic
    fun getConnectDevices(profile: Int = BluetoothProfile.GATT): List<BluetoothDevice> {
        return getManager()?.getConnectedDevices(profile) ?: emptyList()

    }


    @JvmStatic
    fun isConnected(address: String): Boolean {
        // Compares addresses case-sensitively against GATT-connected devices; return@forEach ends
        // only the current lambda call, so every device is visited.
        val devices = getConnectDevices()
        var findDevice: BluetoothDevice? = null
        devices.forEach {
            if (it.address == address) {
                findDevice = it
                return@forEach
            }
        }
        if (null == findDevice) return false
        return true
    }


    @JvmStatic
    fun disconnectSystemBle(mac: String) {
        val devices = getConnectDevices()
        var findDevice: BluetoothDevice? = null
        // Matches ignoring case and only logs when the device is found.
        devices.forEach {
            if (it.address.equals(mac, ignoreCase = true)) {
                findDevice = it
                return@forEach
            }
        }
        if (null == findDevice) return
        BleLog.log(TAG, "找到该设备$mac")

    }


    @JvmStatic
    fun bleIsEnable() = getAdapter()?.isEnabled ?: false

    const val LOW_PERFORMANCE_MEMORY = 1024 * 1024 * 1024





    @JvmStatic
    fun isLowPerformanceModule(): Boolean {
        // Low performance means below API 28 or at most 1 GiB (1073741824 bytes) of available
        // memory.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P || getAvailMemory() <= LOW_PERFORMANCE_MEMORY
    }

    private fun getAvailMemory(): Long {// 获取android当前可用内存大小
        val manager = Utils.getApp().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        //通过getMemoryInfo获取系统的内存信息，例如可用内存和总内存。此方法将信息存储到MemoryInfo的实例中
        manager.getMemoryInfo(memoryInfo)
        //可用内存大小(availableBytes)
        BleLog.log(TAG, "设备信息:" + memoryInfo.toJson())
        return memoryInfo.availMem
    }


    @SuppressLint("NewApi")
    @JvmStatic
    fun scanRecordFromBytes(record: ByteArray): ScanRecord? {
        var result: ScanRecord? = null
        try {
            // ScanRecord.parseFromBytes is not in the public SDK, so it is called by reflection; a
            // reflection failure prints the stack trace and returns null.
            result = ReflectUtils
                    .reflect(ScanRecord::class.java)
                    .method("parseFromBytes", record)
                    .get()
        } catch (e: ReflectUtils.ReflectException) {
            e.printStackTrace()
        }
        return result
    }


    fun getDeviceInfo(): String {
        // Returns an empty string when there is no adapter, otherwise "name(address)".
        with(getAdapter() ?: return "") {
            return name + "(" + address + ")"
        }

    }

    fun String?.toDeviceName(): String {
        // Same conversion as macToDn: colons removed and letters uppercased, with null or blank
        // giving an empty string.
        return macToDn(this)
    }

    // Plain form for callers that write BleUtils.toDeviceName(mac).
    @JvmName("toDeviceNameOf") fun toDeviceName(mac: String?): String = macToDn(mac)

}
