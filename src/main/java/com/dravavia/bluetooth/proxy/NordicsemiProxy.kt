/*
 * Wraps a BleMeshManager that must already be connected and exposes it as a GattProxy for one
 * device. connect() checks the link and starts a coroutine that passes the manager's connection
 * states on to the ConnectCallback. doAction() stores the incoming BasePackage in `message` and
 * sends it to the matching GATT operation. Each asynchronous result goes through callMessage,
 * which takes the stored package out and calls it with code 0 on success or 133 on failure. The
 * characteristics found by DISCOVER_SERVER must be present before writes or NOTIFY can use them,
 * and clearing `manager` makes every later operation report failure.
 */
package com.dravavia.bluetooth.proxy

import android.bluetooth.BluetoothGattCharacteristic

import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ThreadHelper

import com.dravavia.bluetooth.BleConstant
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.data.BasePackage
import com.dravavia.bluetooth.data.BytePackage
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.proxy.GattProxy.Action
import com.dravavia.gatt.Log

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

import no.nordicsemi.android.ble.ktx.stateAsFlow
import no.nordicsemi.android.ble.ktx.state.ConnectionState

import qk.sdk.mesh.meshsdk.mesh.BleMeshManager

/**
 * Nordic 连接管理器
 */
internal class NordicsemiProxy(
    m: BleMeshManager,
    private val config: ConnectDevice,
    private val callback: ConnectCallback
) : GattProxy {

    /**
     * Only a successful connect() sets this to true, so isConnected() returns false before that
     * even when the manager's link is up.
     */
    private var isInit = false
    private val TAG = "NordicsemiProxy(${config.deviceName})"

    /**
     * These stay null until internalDiscoverServer fills them; while the write characteristics are
     * null, both write paths return false.
     */
    private var mReadCharacteristic: BluetoothGattCharacteristic? = null
    private var mWriteCharacteristic: BluetoothGattCharacteristic? = null
    private var mIndicateCharacteristic: BluetoothGattCharacteristic? = null
    private var mWriteNoRspCharacteristic: BluetoothGattCharacteristic? = null
    private var mNotifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * This is cleared on a Disconnected state and in close(); after that, getManager() returns
     * null and reports an error to the pending package.
     */
    private val manager = AtomicReference(m)
    /**
     * This holds the package waiting for a result. callMessage takes it out with getAndSet, so
     * only the first report for a package reaches it.
     */
    private val message = AtomicReference<BasePackage?>(null)
    /**
     * This holds the state-collecting coroutine. Each connect() replaces it and close() cancels
     * it, so at most one collector runs per proxy.
     */
    private val stateJob = AtomicReference<Job?>(null)

    init {
        Log.d(TAG, "create proxy manager($manager) connect(${internalIsConnected()})")
    }

    override fun isConnected(): Boolean {
        val result = isInit && internalIsConnected()
        Log.d(TAG, "isConnected($result)")
        return result
    }

    private fun internalIsConnected(): Boolean {
        return getManager()?.isConnected ?: false
    }

    override fun connect() {
        Log.d(TAG, "connect ${internalIsConnected()}")
        // Here connect() does not open a link; it only adopts one the manager already holds, and a
        // missing link is reported as GATT_ERROR.
        if (!internalIsConnected()) {
            Log.d(TAG, "连接失败")
            callback.onConnectError(ConnectStatus.GATT_ERROR)
            return
        }
        isInit = true
        ThreadHelper.launch(Dispatchers.IO) {
            val job = currentCoroutineContext()[Job]
            // The job that was collecting before is cancelled so that two collectors never report
            // the same state change twice.
            stateJob.getAndSet(job)?.cancel()
            val mgr = getManager() ?: return@launch
            mgr.stateAsFlow()?.collect(object : FlowCollector<ConnectionState>{
                override suspend fun emit(value: ConnectionState) {
                    Log.d(TAG, value.toString())
                    when(value) {
                        is ConnectionState.Connecting -> callback.onConnected()
                        is ConnectionState.Initializing,
                        is ConnectionState.Ready,
                        is ConnectionState.Disconnecting -> {}
                        is ConnectionState.Disconnected -> {
                            callback.onDisconnect()
                            // Dropping the manager makes later actions fail through getManager,
                            // and cancelling the job ends the collect that is running this code.
                            manager.set(null)
                            job?.cancel()
                        }
                    }
                }
            })
        }
        // This runs right after the launch, before collection begins, so onConnected can also fire
        // a second time when a Connecting state arrives.
        callback.onConnected()
    }

    override fun disconnected() {
        Log.d(TAG, "disconnected")
        getManager()?.disconnect()
    }

    override fun close() {
        Log.d(TAG, "close")
        getManager()?.callClose()
        manager.set(null)
        stateJob.getAndSet(null)?.cancel()
    }

    override fun doAction(message: BasePackage): Boolean {
        Log.d(TAG, "doAction:message->${message.action}")
        // A stored message with a callback still waits for its answer, so this one stays queued.
        if (this.message.get()?.callback != null) return false
        // The package is stored before dispatch so that getManager() can report a missing manager
        // to it.
        this.message.set(message)
        when (message.action) {
            Action.CLOSE -> close()
            Action.READ -> TODO()
            Action.WRITE -> {
                if (message is BytePackage) {
                    // needResponse picks between the WRITE_TYPE_DEFAULT and WRITE_TYPE_NO_RESPONSE
                    // paths; the Boolean returned only says whether the write was queued.
                    return if (message.needResponse) {
                        internalWrite(message.data)
                    } else {
                        internalWriteNoResp(message.data)
                    }
                }
            }
            Action.WRITE_NO_RESP -> return internalWriteNoResp(message.data)
            Action.NOTIFY -> internalSetNotify()
            Action.DISCOVER_SERVER -> internalDiscoverServer()
            Action.READ_RSSI -> internalReadRssi()
            Action.READ_MTU -> internalReadMtu()
            Action.DISCONNECT -> disconnected()
        }
        // A return of true means the action was started; its result arrives later through the
        // package's call.
        return true
    }

    /**
     * 读取MTU
     */
    private fun internalReadMtu() {
        val mgr = getManager(Action.READ_MTU) ?: return
        // MTU 已大于默认值 23 时直接返回，否则请求 517
        val mtu = mgr.callGetMtu()
        // For example, a current MTU of 185 is reported as is, while 23 triggers a request whose
        // negotiated value, for example 247, is reported with code 0.
        if (mtu > 23) {
            callMessage(Action.READ_MTU, 0, mtu)
        } else {
            mgr.callRequestMtu(517).with { device, mtu ->
                callMessage(Action.READ_MTU, 0, mtu)
            }.fail { _, _ -> callMessageError(Action.READ_MTU) }.enqueue()
        }
    }

    /**
     * 读取当前连接的Rssi
     */
    private fun internalReadRssi() {
        val mgr = getManager(Action.READ_RSSI) ?: return
        // On success the RSSI value becomes the package's data with code 0; any failure reports
        // code 133.
        mgr.callReadRssi().with { device, rssi ->
            callMessage(Action.READ_RSSI, 0, rssi)
        }.fail { _, _ -> callMessageError(Action.READ_RSSI) }.enqueue()
    }

    /**
     * 写入数据
     */
    private fun internalWrite(data: ByteArray): Boolean {
        val mgr = getManager() ?: return false
        // isConnected() also requires isInit, so writes are refused until connect() has succeeded.
        if (!isConnected() || mWriteCharacteristic == null) return false
        mgr.callWriteCharacteristic(mWriteCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            .enqueue()
        return true
    }

    /**
     * 写入数据(无响应)
     */
    private fun internalWriteNoResp(data: ByteArray): Boolean {
        val mgr = getManager() ?: return false
        if (!isConnected() || mWriteNoRspCharacteristic == null) return false
        mgr.callWriteCharacteristic(mWriteNoRspCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .enqueue()
        return true
    }

    /**
     * 获取服务及特征
     */
    private fun internalDiscoverServer() {
        val mgr = getManager() ?: return
        // If the service is missing, or any of the five characteristics is missing, execution
        // reaches the 133 report at the end. For example, four found and notify missing gives
        // hasInitProperty false.
        mgr.getServices(BleConstant.UUID_SERVICE).apply {
            Log.d(TAG, "getServices: has character ${this?.characteristics?.size ?: 0}")
            this?.characteristics?.forEach {
                Log.d(TAG, it.uuid.toString())
            }
            this?.let {
                mReadCharacteristic = it.getCharacteristic(BleConstant.UUID_READ_CHA)
                mWriteCharacteristic = it.getCharacteristic(BleConstant.UUID_WRITE_CHA)
                mIndicateCharacteristic = it.getCharacteristic(BleConstant.UUID_INDICATE)
                mWriteNoRspCharacteristic = it.getCharacteristic(BleConstant.UUID_WRITE_NO_RSP)
                mNotifyCharacteristic = it.getCharacteristic(BleConstant.UUID_NOTIFY)
                val hasInitProperty = mReadCharacteristic != null &&
                        mWriteCharacteristic != null &&
                        mIndicateCharacteristic != null &&
                        mWriteNoRspCharacteristic != null &&
                        mNotifyCharacteristic != null
                Log.d(TAG, "getServices: mReadCharacteristic(${mReadCharacteristic != null});" +
                        "mWriteCharacteristic(${mWriteCharacteristic != null});" +
                        "mIndicateCharacteristic(${mIndicateCharacteristic != null});" +
                        "mWriteNoRspCharacteristic(${mWriteNoRspCharacteristic != null});" +
                        "mNotifyCharacteristic(${mNotifyCharacteristic != null});")
                if (hasInitProperty) {
                    callMessage(Action.DISCOVER_SERVER, 0)
                    // The early return keeps a success from being followed by the failure report
                    // below.
                    return
                }
            }
        }
        callMessage(Action.DISCOVER_SERVER, 133)
    }

    /**
     * 打开通知
     */
    private fun internalSetNotify() {
        // 监听通知通道变化
        getManager()?.callSetNotificationCallback(mNotifyCharacteristic)?.with { device, data ->
            Log.d(TAG, "onNotification: ${data.value?.let { NumberHelper.toHexString(it) }}")
            callback.onReceiverData(BleConstant.UUID_NOTIFY, data.value)
        }
        // 监听指示通道变化
        getManager()?.callSetIndicationCallback(mIndicateCharacteristic)?.with { device, data ->
            Log.d(TAG, "onIndication: ${data.value?.let { NumberHelper.toHexString(it) }}")
            callback.onReceiverData(BleConstant.UUID_INDICATE, data.value)
        }
        ThreadHelper.launch(Dispatchers.IO) {
            try {
                // 开启通知和指示
                getManager()?.callEnableNotifications(mNotifyCharacteristic)?.await()
                getManager()?.callEnableIndications(mIndicateCharacteristic)?.await()
                callMessage(Action.NOTIFY, 0)
            } catch (e: Exception) {
                Log.d(TAG, e)
                callMessage(Action.NOTIFY, 133)
            }
        }
    }

    private fun getManager(action: Action? = null): BleMeshManager? {
        val m = manager.get()
        // If an action is given, the error is reported for it; otherwise the stored package's own
        // action is used.
        if (m == null) {
            Log.e(TAG, "manager is null")
            if (action == null) {
                message.get()?.action?.let { callMessageError(it) }
            } else {
                callMessageError(action)
            }
        }
        return m
    }

    private fun callMessageSuccess(action: Action, data: Any? = "") {
        callMessage(action, 0, data)
    }

    private fun callMessageError(action: Action, data: Any? = "") {
        // 133 is the failure code and 0 the success code throughout this class.
        callMessage(action, 133, data)
    }

    private fun callMessage(action: Action, code: Int, data: Any? = "") {
        // If data is null, "" is passed instead. When no package is stored, the result is dropped.
        message.getAndSet(null)?.call(action, code, data ?: "")
    }
}
