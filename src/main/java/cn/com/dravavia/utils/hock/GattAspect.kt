/*
 * Wraps Android Bluetooth GATT calls and callbacks with AspectJ advice. Connect and disconnect
 * calls are only logged. A connection-state callback posts connected or disconnected events on
 * LiveEventBus, carrying the normalized MAC, and keeps a map of JalbeTroGatt wrappers in step
 * with those events. An RSSI-read callback posts a JSON event. Every advice does its side effects
 * first and then proceeds, so the original code always runs after the event is posted.
 */
package cn.com.dravavia.utils.hock

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.util.Log
import cn.com.dravavia.utils.hock.gatt.JalbeTroGatt
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.aspectj.lang.ProceedingJoinPoint
import org.aspectj.lang.annotation.Around
import org.aspectj.lang.annotation.Aspect
import org.json.JSONObject

@Aspect
class GattAspect {

    companion object {
        const val EVENT_GATT_CONNECTED = "GATT_CONNECTED_EVENT"
        const val EVENT_GATT_DISCONNECT = "GATT_DISCONNECT_EVENT"
        const val EVENT_ASPECT_GATT = "EVENT_ASPECT_GATT"
        /**
         * "call" pointcuts weave at call sites in woven code, while "execution" pointcuts weave
         * into the bodies of callback overrides.
         */
        private const val METHOD_CONNECT = "call(* android.bluetooth.BluetoothDevice.connectGatt(..))"
        private const val METHOD_DISCONNECT = "call(* android.bluetooth.BluetoothGatt.disconnect(..))"
        private const val METHOD_CONNECT_STATUS = "execution(* android.bluetooth.BluetoothGattCallback.onConnectionStateChange(..))"
        private const val METHOD_ON_READ_REMOTE_RSSI = "execution(* android.bluetooth.BluetoothGattCallback.onReadRemoteRssi(..))"
        private const val METHOD_GATT =
            "call(* android.util.Log.v(..))"
        private const val TAG = "GattAspect"

        /**
         * Keys are normalized MACs: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". Entries are added
         * on a successful connect and removed on a disconnect or a nonzero status.
         */
        private val gattMap: ConcurrentHashMap<String, JalbeTroGatt> = ConcurrentHashMap()

        /**
         * Callers must pass the normalized form, because a colon-separated address never matches a
         * key.
         */
        fun getGattByAddress(mac: String):JalbeTroGatt? {
            return gattMap[mac]
        }
    }


    @Around(METHOD_CONNECT)
    @Throws(Throwable::class)
    fun aspectMethodConnect(joinPoint: ProceedingJoinPoint): Any? {
        Log.v(TAG, "aspectMethodConnect:${joinPoint.`this`}")

        return joinPoint.proceed()
    }

    @Around(METHOD_DISCONNECT)
    @Throws(Throwable::class)
    fun aspectMethodDisconnect(joinPoint: ProceedingJoinPoint): Any? {
        Log.v(TAG, "aspectMethodDisconnect:${joinPoint.`this`}")

        return joinPoint.proceed()
    }

    @Around(METHOD_ON_READ_REMOTE_RSSI)
    @Throws(Throwable::class)
    fun aspectMethodOnReadRemoteRssi(joinPoint: ProceedingJoinPoint): Any? {
        Log.v(TAG, "aspectMethodOnReadRemoteRssi:${joinPoint.`this`}")

        // Arguments follow onReadRemoteRssi(gatt, rssi, status). If any of them is missing, no
        // event is posted.
        val gatt = joinPoint.args.getOrNull(0) as BluetoothGatt?
        val rssi = joinPoint.args.getOrNull(1)
        val status = joinPoint.args.getOrNull(2)

        if (status != null && rssi != null && gatt != null) {
            val data = JSONObject().apply {
                put("mac", gatt.device.address)
                put("status", status)
                put("rssi", rssi)
                put("method", "onReadRemoteRssi")
            }
            LiveEventBus.get(EVENT_ASPECT_GATT, JSONObject::class.java).post(data)
        }
        return joinPoint.proceed()
    }

    @Around(METHOD_CONNECT_STATUS)
    @Throws(Throwable::class)
    fun aspectMethodStatus(joinPoint: ProceedingJoinPoint): Any? {
        Log.v(TAG, "aspectMethodStatus:${joinPoint.`this`}")
        val gatt = joinPoint.args.getOrNull(0) as BluetoothGatt?
        val status = joinPoint.args.getOrNull(1)
        val newState = joinPoint.args.getOrNull(2)
        // Without a gatt there is nothing to track, but the callback still runs.
        if (gatt == null) return joinPoint.proceed()
        // A device with no address maps to the empty key.
        val macStr = gatt.device?.address?.toDeviceName()?:""
        // status 0 means success; any other status is treated as a disconnect
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A zero status with any other newState, such as connecting or disconnecting, changes
            // nothing.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    LiveEventBus.get(EVENT_GATT_CONNECTED, String::class.java).post(macStr)
                    gattMap[macStr] = JalbeTroGatt(gatt)
                    Log.d(
                        TAG, "onConnectionStateChange:" +
                                "----device($macStr) is connected."
                    )
                }
                BluetoothProfile.STATE_DISCONNECTED -> {

                    LiveEventBus.get(EVENT_GATT_DISCONNECT, String::class.java).post(macStr)

                    // remove returns null for a device that was never tracked, so release runs
                    // only on a stored wrapper.
                    gattMap.remove(macStr)?.release()
                    Log.d(
                        TAG, "onConnectionStateChange:" +
                                "----device($macStr) is disconnected."
                    )
                }
            }
        } else {
            // Any nonzero status counts as a disconnect whatever the newState is.
            LiveEventBus.get(EVENT_GATT_DISCONNECT, String::class.java).post(macStr)
            gattMap.remove(macStr)?.release()
            Log.d(
                TAG, "onConnectionStateChange----:" +
                        "device($macStr) Connection status is abnormal:$status"
            )
        }
        // Proceeding last means listeners and the map are updated before the app's own callback
        // runs.
        return joinPoint.proceed()
    }

    /**
     * A null address becomes "", and "a1:b2:c3:d4:e5:f6" becomes "A1B2C3D4E5F6". Locale.ROOT keeps
     * the uppercasing independent of the device locale.
     */
    private fun String?.toDeviceName(): String {
     return (this?.replace(":", "") ?: "").uppercase(Locale.ROOT)
    }
}
