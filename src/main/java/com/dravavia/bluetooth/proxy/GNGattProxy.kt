/*
 * Drives one BLE GATT connection to a device: it reports link events to a ConnectCallback and runs
 * one queued operation at a time. connect opens the link and arms a timeout. Platform events come
 * through gattCallback into the GattCallback methods, which either update connectionState or
 * finish the pending operation. doAction stores an operation in message and starts it; the
 * matching result goes through callMessage, which clears message and hands status and data to the
 * package. close resets all of this state and also runs when the link drops, so until connect runs
 * again every operation fails at once.
 */
package com.dravavia.bluetooth.proxy

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper

import com.blankj.utilcode.util.Utils

import com.dravavia.bluetooth.BleConstant
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.callback.GattCallback
import com.dravavia.bluetooth.callback.GattWriteCallback
import com.dravavia.bluetooth.data.BasePackage
import com.dravavia.bluetooth.data.BytePackage
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.data.UUIDPackage
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleUtils

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * 系统 BluetoothGatt 连接管理器（没有 Mesh 连接的设备使用）
 *
 * GATT 同一时刻只能执行一个操作：上一个操作的回调未到之前 doAction 返回 false，由队列重试。
 */
@SuppressLint("MissingPermission")
internal class GNGattProxy(
    private val device: ConnectDevice,
    private val callback: ConnectCallback
) : GattProxy, GattCallback {

    private val tag = "GNGattProxy(${device.deviceName})"

    /**
     * Main-looper handler used only to post and cancel the connect timeout.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null before connect and after close; doAction checks it to decide whether an operation can
     * start.
     */
    private var gatt: BluetoothGatt? = null

    /**
     * Written both by calls into this class and from gattCallback, so each read sees the latest
     * value.
     */
    @Volatile
    private var connectionState = BluetoothProfile.STATE_DISCONNECTED

    /**
     * 等待回调的操作
     */
    private val message = AtomicReference<BasePackage?>(null)

    /**
     * 写入中的数据回调
     */
    private var writeCallback: GattWriteCallback? = null

    /**
     * Runs connectGattTimeOut ms after connect; a link that is CONNECTED by then is left alone,
     * otherwise the gatt is closed and GATT_TIMEOUT reported.
     */
    private val timeout = Runnable {
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            BleLog.d(tag, "connect timeout")
            close()
            callback.onConnectError(ConnectStatus.GATT_TIMEOUT)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            BleLog.d(tag, "onConnectionStateChange status($status) newState($newState)")
            // Drops events from a gatt that close or a newer connect has already replaced.
            if (g != gatt) return
            // A failing status counts as a disconnect, so a failed attempt ends in onConnectError
            // through setConnectionState.
            setConnectionState(if (status == BluetoothGatt.GATT_SUCCESS) newState else BluetoothProfile.STATE_DISCONNECTED)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = this@GNGattProxy.onServicesDiscovered(g, status)

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = this@GNGattProxy.onMtuChanged(status, mtu)

        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = onReadRssiSuccess(status, rssi)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            onReadSuccess(characteristic, status)

        // Routed through writeCallback, which carries the action of the write that was started.
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            this@GNGattProxy.onCharacteristicWrite(characteristic, status)

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            this@GNGattProxy.onDescriptorWrite(descriptor, status)

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            onChanged(characteristic)
    }

    /**
     * Both checks are needed: connect sets CONNECTING before a gatt exists, and close clears gatt
     * and state together.
     */
    override fun isConnected(): Boolean = connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null

    override fun connect() {
        BleLog.d(tag, "connect")
        val remote = BleUtils.getDeviceByAddress(device.getAddress())
        if (remote == null) {
            callback.onConnectError(ConnectStatus.GATT_ERROR)
            return
        }
        // Releases any earlier gatt and its timeout before the new attempt, so their events cannot
        // reach it.
        close()
        // CONNECTING lets setConnectionState tell a failed attempt (onConnectError) from a lost
        // link (onDisconnect).
        connectionState = BluetoothProfile.STATE_CONNECTING
        // autoConnect is false, so this is a direct attempt; its result arrives in
        // onConnectionStateChange.
        gatt = remote.connectGatt(Utils.getApp(), false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (gatt == null) {
            connectionState = BluetoothProfile.STATE_DISCONNECTED
            callback.onConnectError(ConnectStatus.GATT_ERROR)
            return
        }
        // A timeout of 0 or less arms nothing, and the attempt waits for the platform alone.
        if (device.connectGattTimeOut > 0) handler.postDelayed(timeout, device.connectGattTimeOut)
    }

    override fun disconnected() {
        BleLog.d(tag, "disconnected")
        // Only asks to disconnect; the state change that follows runs close and the callbacks
        // through setConnectionState.
        gatt?.disconnect()
    }

    override fun close() {
        // Any pending package is dropped here without being called back.
        handler.removeCallbacks(timeout)
        message.set(null)
        writeCallback = null
        connectionState = BluetoothProfile.STATE_DISCONNECTED
        gatt?.close()
        gatt = null
    }

    override fun doAction(message: BasePackage): Boolean {
        BleLog.d(tag, "doAction:message->${message.action}")
        when (message.action) {
            // CLOSE and DISCONNECT run at once, even while another operation waits, and never
            // occupy message.
            GattProxy.Action.CLOSE -> close()
            GattProxy.Action.DISCONNECT -> disconnected()
            else -> {
                val g = gatt
                // With no gatt the operation ends at once with status 133 and true removes it from
                // the queue.
                if (g == null) {
                    message.call(message.action, 133)
                    return true
                }
                // False while an earlier operation waits for its callback, so the queue retries
                // this one later.
                if (!this.message.compareAndSet(null, message)) return false
                val started = when (message.action) {
                    // A UUIDPackage names the characteristic to read, any other package reads
                    // UUID_READ_CHA; a missing service or characteristic counts as not started.
                    GattProxy.Action.READ -> characteristic(g, (message as? UUIDPackage)?.uuid ?: BleConstant.UUID_READ_CHA)
                        ?.let { g.readCharacteristic(it) } ?: false
                    GattProxy.Action.WRITE, GattProxy.Action.WRITE_NO_RESP -> write(g, message)
                    GattProxy.Action.NOTIFY -> enableNotify(g, BleConstant.UUID_NOTIFY)
                    GattProxy.Action.DISCOVER_SERVER -> g.discoverServices()
                    GattProxy.Action.READ_RSSI -> g.readRemoteRssi()
                    // Asks for an MTU of 517; the value granted comes back in onMtuChanged.
                    GattProxy.Action.READ_MTU -> g.requestMtu(517)
                    else -> false
                }
                // A start that fails frees message so the next operation can run.
                if (!started) {
                    this.message.set(null)
                    writeCallback = null
                    // 写入失败时保留在队列中重试，其它操作直接报错
                    if (message.action == GattProxy.Action.WRITE || message.action == GattProxy.Action.WRITE_NO_RESP) {
                        return false
                    }
                    message.call(message.action, 133)
                }
            }
        }
        return true
    }

    private fun characteristic(g: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic? =
        g.getService(BleConstant.UUID_SERVICE)?.getCharacteristic(uuid)

    private fun write(g: BluetoothGatt, pkg: BasePackage): Boolean {
        // A response is awaited only for WRITE with a BytePackage whose needResponse is set; WRITE
        // with any other package goes to UUID_WRITE_NO_RSP without one.
        val needResponse = pkg.action == GattProxy.Action.WRITE && pkg is BytePackage && pkg.needResponse
        val c = characteristic(g, if (needResponse) BleConstant.UUID_WRITE_CHA else BleConstant.UUID_WRITE_NO_RSP) ?: return false
        c.writeType = if (needResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        @Suppress("DEPRECATION")
        c.value = pkg.data
        // Set before writeCharacteristic so an early onCharacteristicWrite finds it; doAction
        // clears it if the write never starts.
        writeCallback = object : GattWriteCallback {
            override fun onWrite(status: Int) {
                callMessage(pkg.action, status)
            }
        }
        @Suppress("DEPRECATION")
        return g.writeCharacteristic(c)
    }

    /**
     * 打开通知通道的 CCCD，完成后在 onDescriptorWrite 中继续打开指示通道
     */
    private fun enableNotify(g: BluetoothGatt, uuid: UUID): Boolean {
        val c = characteristic(g, uuid) ?: return false
        val descriptor = c.getDescriptor(CCCD) ?: return false
        // Turns on local delivery to onCharacteristicChanged; the descriptor write below asks the
        // device to send.
        g.setCharacteristicNotification(c, true)
        @Suppress("DEPRECATION")
        descriptor.value = if (uuid == BleConstant.UUID_INDICATE) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        @Suppress("DEPRECATION")
        return g.writeDescriptor(descriptor)
    }

    private fun callMessage(action: GattProxy.Action, status: Int, data: Any = "") {
        val pkg = message.get() ?: return
        // A result is taken only for the pending action; the one exception is that a WRITE_NO_RESP
        // result also completes a pending WRITE.
        if (pkg.action != action && !(action == GattProxy.Action.WRITE_NO_RESP && pkg.action == GattProxy.Action.WRITE)) return
        // compareAndSet leaves alone a package that another thread has put there in the meantime.
        message.compareAndSet(pkg, null)
        pkg.call(pkg.action, status, data)
    }

    /**
     * Notifications bypass message and go straight to the ConnectCallback with the
     * characteristic's UUID and value.
     */
    override fun onChanged(characteristic: BluetoothGattCharacteristic) {
        @Suppress("DEPRECATION")
        callback.onReceiverData(characteristic.uuid, characteristic.value)
    }

    override fun onReadRssiSuccess(status: Int, rssi: Int) {
        callMessage(GattProxy.Action.READ_RSSI, status, rssi)
    }

    override fun onReadSuccess(characteristic: BluetoothGattCharacteristic, status: Int) {
        @Suppress("DEPRECATION")
        callMessage(GattProxy.Action.READ, status, characteristic.value ?: ByteArray(0))
    }

    override fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int) {
        // Cleared before the call so one write result is delivered only once.
        val c = writeCallback
        writeCallback = null
        c?.onWrite(status)
    }

    override fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int) {
        val g = gatt
        // After the notify channel's descriptor succeeds, the indicate channel is enabled next,
        // and NOTIFY stays pending until that second write's result.
        if (status == BluetoothGatt.GATT_SUCCESS && g != null && descriptor.characteristic.uuid == BleConstant.UUID_NOTIFY) {
            if (enableNotify(g, BleConstant.UUID_INDICATE)) return
            // The indicate channel could not be started, so NOTIFY ends with status 133.
            callMessage(GattProxy.Action.NOTIFY, 133)
            return
        }
        // The indicate write's status, or a failed notify write, ends NOTIFY.
        callMessage(GattProxy.Action.NOTIFY, status)
    }

    override fun onMtuChanged(status: Int, mtu: Int) {
        callMessage(GattProxy.Action.READ_MTU, status, mtu)
    }

    /**
     * 服务 0xFEB3 下的五个特征值都存在才算成功，否则返回 133
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val service = gatt.getService(BleConstant.UUID_SERVICE)
        val complete = status == BluetoothGatt.GATT_SUCCESS && service != null && listOf(
            BleConstant.UUID_READ_CHA, BleConstant.UUID_WRITE_CHA, BleConstant.UUID_INDICATE,
            BleConstant.UUID_WRITE_NO_RSP, BleConstant.UUID_NOTIFY
        ).all { service.getCharacteristic(it) != null }
        BleLog.d(tag, "onServicesDiscovered status($status) complete($complete)")
        // Reports 0 on success rather than the platform status, so a missing characteristic fails
        // even when discovery itself succeeded.
        callMessage(GattProxy.Action.DISCOVER_SERVER, if (complete) 0 else 133)
    }

    /**
     * CONNECTED cancels the timeout; DISCONNECTED closes first, then reports according to the
     * state before it.
     */
    override fun setConnectionState(state: Int) {
        val last = connectionState
        connectionState = state
        when {
            state == BluetoothProfile.STATE_CONNECTED -> {
                handler.removeCallbacks(timeout)
                callback.onConnected()
            }
            state == BluetoothProfile.STATE_DISCONNECTED -> {
                close()
                // From any other earlier state, e.g. one that close has already reset, nothing is
                // reported.
                if (last == BluetoothProfile.STATE_CONNECTED) callback.onDisconnect()
                else if (last == BluetoothProfile.STATE_CONNECTING) callback.onConnectError(ConnectStatus.GATT_ERROR)
            }
        }
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration descriptor; writing it turns
         * notification or indication on at the device.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
