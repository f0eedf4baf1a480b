/*
 * Serializes GATT operations for one device through a single queue drained by one coroutine. Each
 * public request is wrapped as a package, offered to a concurrent queue, and then the drain loop
 * is started. The loop peeks at the head, waits until 30 ms after the previous attempt, runs the
 * action on the main thread through the proxy, and removes the package only when the proxy accepts
 * it. The loop ends when the queue is empty, or when the proxy reports disconnected, in which case
 * all pending packages are dropped.
 */
package com.dravavia.bluetooth.queue

import cn.com.dravavia.utils.launch

import com.dravavia.bluetooth.callback.BaseOptionCallback
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.callback.GattCompleteCallback
import com.dravavia.bluetooth.callback.GattMtuCallback
import com.dravavia.bluetooth.callback.GattNotifyCallback
import com.dravavia.bluetooth.callback.GattReadCallback
import com.dravavia.bluetooth.callback.GattReadRssiCallback
import com.dravavia.bluetooth.callback.OptionCallback
import com.dravavia.bluetooth.data.BasePackage
import com.dravavia.bluetooth.data.BytePackage
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.proxy.GNGattProxy
import com.dravavia.bluetooth.proxy.GattProxy
import com.dravavia.bluetooth.proxy.NordicsemiProxy
import com.dravavia.bluetooth.utils.BleLog

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class GattQueueLayer(
    device: ConnectDevice,
    private val callback: ConnectCallback
) {
    private val tag = "GattNode"
    /**
     * True while a drain loop owns the queue; compareAndSet keeps it to one loop at a time.
     */
    private val messageRunning = AtomicBoolean(false)
    private val messageQueue = ConcurrentLinkedQueue<BasePackage>()
    /**
     * Chosen once on first use: the Nordicsemi proxy when the device has a mesh manager, otherwise
     * the GN proxy.
     */
    private val proxy: GattProxy by lazy {
        device.getBleMeshManager()?.let {
            return@lazy NordicsemiProxy(it, device, callback)
        }
        return@lazy GNGattProxy(device, callback)
    }

    /**
     * Called after every enqueue; it returns at once when a loop is already running, since that
     * loop will reach the new package.
     */
    private fun run() {
        //防止重复执行此方法，
        if (!messageRunning.compareAndSet(false, true)) {
            BleLog.log(tag, "queue is starting")
            return
        }
        launch(Dispatchers.IO) {
            var targetTime = System.currentTimeMillis()
            while (true) {
                BleLog.log(
                    tag,
                    "queue start: size  size " + messageQueue.size + ",pending " + false
                )
                when {
                    messageQueue.isEmpty() -> {
                        // Releasing the flag and then checking again handles a package offered
                        // after isEmpty, while the flag was still true. The loop continues only if
                        // the queue is non-empty and it can take the flag back.
                        messageRunning.set(false)
                        if (messageQueue.isEmpty() || !messageRunning.compareAndSet(false, true)) break
                    }
                    !proxy.isConnected() -> {
                        BleLog.log(tag, "devices is disconnected clear queue")
                        // Dropped packages are not handed to their callbacks here.
                        messageQueue.clear()
                        messageRunning.set(false)
                        break
                    }
                    else -> {
                        messageQueue.peek()?.let {
                            //执行任务
                            val waitTime = targetTime - System.currentTimeMillis()
                            // This is negative or zero when the last attempt was over 30 ms ago.
                            // For example, with targetTime at t0+30 and the current time at t0+10,
                            // it waits 20 ms.
                            delay(waitTime)
                            withContext(Dispatchers.Main) {
                                val result = proxy.doAction(it)
                                if (result) {
                                    BleLog.log(tag, "do ${it.action} success")
                                    messageQueue.poll()
                                } else {
                                    BleLog.log(tag, "device is busy wait....")
                                }
                            }
                            // Set after each attempt, whether it succeeded or failed.
                            targetTime =
                                System.currentTimeMillis() + 30
                        } ?: delay(30)
                    }
                }
            }
        }
    }

    /**
     * Integer math runs before toLong, so a size of 512 gives 500.
     */
    private fun getWaitingTime(size: Int) = (size * 1000 / 1024).toLong()

    fun connect() {
        proxy.connect()
    }

    fun isConnected(): Boolean {
        return proxy.isConnected()
    }

    fun disconnected() {
        proxy.disconnected()
    }

    fun readRssi(callback: GattReadRssiCallback) {
        // An error answer carries "" instead of a value, which is passed on as 0.
        putInQueue(GattProxy.Action.READ_RSSI) { status, data -> callback.onRead(status, data as? Int ?: 0) }
    }

    fun read(callback: GattReadCallback) {
        // Data that is not a ByteArray is passed on as an empty array.
        putInQueue(GattProxy.Action.READ) { status, data -> callback.onRead(status, data as? ByteArray ?: byteArrayOf()) }
    }

    fun reedMtu(callback: GattMtuCallback) {
        putInQueue(GattProxy.Action.READ_MTU) { status, data -> callback.onMtuChanged(status, data as? Int ?: 0) }
    }

    /**
     * 发送byte数据
     */
    fun write(data: ByteArray, needResponse: Boolean = false) {
        // Writes carry no callback, so the caller gets no result.
        putInQueue(BytePackage(GattProxy.Action.WRITE, data, needResponse))
    }

    private fun putInQueue(action: GattProxy.Action, callback: BaseOptionCallback? = null) {
        // The callback is wrapped in an OptionCallback only when it is non-null.
        putInQueue(BasePackage(action = action, callback = callback?.let { OptionCallback(it) }))
    }


    private fun putInQueue(pkg: BasePackage) {
        messageQueue.offer(pkg)
        BleLog.toLog(tag, "putInQueue ${pkg.action}")
        run()
    }

    fun clearMessageQueue() {
        // A running loop is not stopped here; it ends at its next empty check.
        messageQueue.clear()
    }

    fun setNotify(callback: GattNotifyCallback) {
        putInQueue(GattProxy.Action.NOTIFY) { status, _ -> callback.onNotify(status) }
    }

    fun discoverServer(callback: GattCompleteCallback) {
        putInQueue(GattProxy.Action.DISCOVER_SERVER) { status, _ -> callback.onNotify(status) }
    }

    fun close() {
        proxy.close()
    }

    fun removeDisconnect() {
        // Removes every queued DISCONNECT package, matching against a copied set.
        messageQueue.removeAll(messageQueue.filter { it.action == GattProxy.Action.DISCONNECT }.toSet())
    }
}
