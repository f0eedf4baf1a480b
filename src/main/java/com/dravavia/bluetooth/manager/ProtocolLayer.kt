/*
 * Drives one device from scan to an authenticated BLE link and then carries its framed, optionally
 * encrypted traffic. Every status change goes through the synchronized process, whose when branch
 * starts the next step. Results from the scan wrapper, from GattQueueLayer (which calls back into
 * this class as its ConnectCallback) and from the HTTP API re-enter process, so the chain runs
 * scan, GATT connect, service discovery, MTU, notify, cloud random, cipher check and success.
 * Outgoing data is split into frames by unpacking, and incoming frames are decrypted and
 * reassembled per message id before they reach the registered callbacks.
 */
package com.dravavia.bluetooth.manager

import cn.com.dravavia.ble.ota.bean.RandomBean
import cn.com.dravavia.ble.ota.http.OTAHttpApi
import cn.com.dravavia.utils.AesUtil
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ObjectTool
import cn.com.dravavia.utils.ThreadHelper
import com.alibaba.fastjson.JSON
import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.bean.GNGattConnectScanCallback
import com.dravavia.bluetooth.bean.GNGattConnectScanResult
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.callback.GattConnectCallback
import com.dravavia.bluetooth.callback.GattMtuCallback
import com.dravavia.bluetooth.callback.GattReadCallback
import com.dravavia.bluetooth.callback.GattReadRssiCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.queue.GattQueueLayer
import com.dravavia.bluetooth.scan.GNBISScanCallback
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.scan.GNScanWrapper
import com.dravavia.scan.bean.GNScanError
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * 协议处理
 */
internal class ProtocolLayer(d: ConnectDevice) : ConnectCallback {

    /**
     * Declaration order is the protocol order. process, isConnecting, isAuthenticating, the scan
     * callbacks and the MTU and notify handlers compare these constants with <, > and ranges, so
     * adding or moving a constant shifts every one of those checks. ERROR and DISCONNECTED come
     * last, so process never drops them.
     */
    private enum class Status(private val desc: String) {
        IDLE("空闲"),
        START("开始"),
        SCANNING("开始扫描"),
        SCANNED("已扫描到设备"),
        CONNECT_START("GATT物理层开始连接"),
        CONNECTED("GATT物理层已连接"),
        DISCOVER_SERVER_SUCCESS("获取所有服务"),
        GET_MTU_SUCCESS("获取mtu"),
        SET_NOTIFY_SUCCESS("设置监听"),
        CONNECT_END("GATT物理层完成连接"),
        AUTHENTICATE_START("开始鉴权"),
        GET_RANDOM_SUCCESS("从云端获取random"),
        SET_RANDOM_SUCCESS("下发random到设备"),
        CHECK_CIPHER_SUCCESS("验证设备返回的cipher"),
        AUTHENTICATE_END("鉴权结束"),
        SUCCESS("连接成功"),
        ERROR("连接失败"),
        DISCONNECTED("已断开")
    }

    /**
     * The identity hash tells apart instances with the same device name in logs. The same string
     * is the owner key passed to GNScanWrapper.startScan and stopScan.
     */
    private val tag: String =
        "ProtocolLayer(" + d.deviceName + ")[" + ObjectTool.getIdentityHashCode(this) + "]"

    private val device = d.copy()

    /**
     * Passing this makes the queue layer report connect, error, disconnect and incoming data
     * through the ConnectCallback overrides below.
     */
    private val nextLayer = GattQueueLayer(device, this)

    /**
     * random comes from the cloud in internalGetRandom and is kept for the life of this instance,
     * so a later authentication skips the request. bleKey comes from confirmDevice. Both are
     * passed to AesUtil for every encrypted frame, in and out.
     */
    private var random = ""
    private var bleKey = ""

    /**
     * Stays -1 until an MTU read succeeds. It then holds the MTU rounded down to a multiple of 16
     * and is the per-frame payload budget in unpacking.
     */
    private var payloadSize = -1

    /**
     * 连接回调
     * key type
     */
    private val callbacks = ConcurrentHashMap<String, ConnectCallback>()


    /**
     * 设备连接状态
     */
    private val deviceStatus = AtomicReference(Status.IDLE)

    /**
     * Holds partial incoming messages keyed by message id, the low four bits of header byte 0, so
     * at most 16 can be in progress at once.
     */
    private val packData = ConcurrentHashMap<Byte, PackData>()


    /**
     * Picks one of two scan callbacks by device.isReady(). In both, a result matches when
     * BleUtils.macToDn of its name equals device.deviceName. Results are ignored once status is
     * past SCANNING, so only the first match advances the flow.
     */
    fun startScan() {

        if (device.isReady()) {

            GNScanWrapper.startScan(tag, object : GNGattConnectScanCallback() {
                /**
                 * 扫描停止
                 */
                override fun onStop() {
                    BleLog.log(tag, "scan onStop")
                    // A stop while still SCANNING means no match arrived before the timeout set in
                    // internalScan. After a match the status has moved on, and the stop is silent.
                    if (isScanning()) {
                        onConnectError(ConnectStatus.SCAN_NOT_FIND)
                    }
                }

                /**
                 * 扫描出错
                 */
                override fun onError(errorCode: GNScanError) {
                    if (isConnected()) return
                    onConnectError(ConnectStatus.SCAN_ERROR)
                }

                /**
                 * 扫描回调
                 */
                override fun onLeScan(result: GNGattConnectScanResult) {

                    if (deviceStatus.get() > Status.SCANNING) return

                    val dn = result.deviceName
                    if (BleUtils.macToDn(dn) != device.deviceName) return
                    // process(SCANNED) chains into CONNECT_START and nextLayer.connect() within
                    // the same call, before the scan is stopped.
                    process(Status.SCANNED)

                    GNScanWrapper.stopScan(tag)

                }
            })

        } else {
            GNScanWrapper.startScan(tag, object : GNBISScanCallback() {
                override fun onStop() {
                    BleLog.log(tag, "scan onStop")
                    if (isScanning()) {
                        onConnectError(ConnectStatus.SCAN_NOT_FIND)
                    }
                }

                override fun onError(errorCode: GNScanError) {
                    if (isConnected()) return
                    onConnectError(ConnectStatus.SCAN_ERROR)
                }

                override fun onLeScan(result: GNBISScanResult) {
                    if (deviceStatus.get() > Status.SCANNING) return
                    val dn = result.devicename
                    if (BleUtils.macToDn(dn) != device.deviceName) return

                    // With a known pid the device is connected at once. Otherwise canConnect is
                    // checked against the advertised reset flag, and a positive advertised pid is
                    // adopted. A result with pid 0 or less leaves the scan running for a later
                    // advertisement.
                    if (device.pid > 0) {
                        process(Status.SCANNED)
                        GNScanWrapper.stopScan(tag)
                        return
                    }

                    if (!device.canConnect(result.isReset)) {
                        BleLog.log(tag, "设备不可以连接  $result")
                        process(Status.ERROR, "设备不可以连接")
                        GNScanWrapper.stopScan(tag)
                        return
                    }

                    val pid = result.pid

                    if (pid > 0) {
                        process(Status.SCANNED)
                        GNScanWrapper.stopScan(tag)
                        device.pid = pid
                    }
                }

            })

        }


    }

    /**
     * 设备状态改变
     */
    @Synchronized
    private fun process(action: Status, data: Any? = "") {
        // Inside CONNECTED..AUTHENTICATE_END, an action at or before the current status is
        // dropped, so late or repeated callbacks cannot rewind the flow; outside that window any
        // change is taken. Example: at GET_MTU_SUCCESS a second CONNECTED is ignored, while ERROR
        // passes. The lock is reentrant, so branches that call process again (SCANNED to
        // CONNECT_START, or CHECK_CIPHER_SUCCESS through AUTHENTICATE_END to SUCCESS) finish
        // within one outer call.
        BleLog.log(tag, "设备状态改变 ${deviceStatus.get()} to $action")

        val last = deviceStatus.get()
        if (last in Status.CONNECTED..Status.AUTHENTICATE_END) {
            if (action <= deviceStatus.get()) {
                BleLog.d(tag, "流程已完成 请勿倒置")
                return
            }
        }

        deviceStatus.set(action)


        // IDLE, SCANNING and CONNECT_END have no branch and only record the status.
        when (action) {
            Status.START -> internalScan()

            Status.SCANNED -> process(Status.CONNECT_START)


            Status.CONNECT_START -> internalConnect()

            Status.CONNECTED -> internalDiscoverServer()

            Status.DISCOVER_SERVER_SUCCESS -> internalGetMtu()

            Status.GET_MTU_SUCCESS -> internalSetNotify()

            Status.SET_NOTIFY_SUCCESS -> internalFinishConnect()


            Status.AUTHENTICATE_START -> internalGetRandom()

            Status.GET_RANDOM_SUCCESS -> internalSendRandom()

            // Only onReceiverData sends this action, passing the bytes after the 4-byte header as
            // data. A null here throws.
            Status.SET_RANDOM_SUCCESS -> internalCheckCipher((data as ByteArray?)!!)

            Status.CHECK_CIPHER_SUCCESS -> process(Status.AUTHENTICATE_END)

            Status.AUTHENTICATE_END -> process(Status.SUCCESS)


            Status.SUCCESS -> internalConnectSuccess()

            Status.ERROR -> internalError()

            Status.DISCONNECTED -> internalDisconnected()
            else -> {}
        }
    }

    private fun internalFinishConnect() {
        BleLog.d(tag, "完成物理层连接")


        // Keeps a second authentication from starting if the notify step completes again while one
        // is running or already done.
        if (!isAuthenticating() && !isConnected()) {
            process(Status.AUTHENTICATE_START, "开始鉴权")
        } else {
            BleLog.d(tag, "流程重复,禁止继续")
        }
    }

    /**
     * 连接设备
     */
    fun connect(type: String, callback: ConnectCallback) {
        // The callback is registered before any check, so a caller arriving mid-connect still gets
        // the final onConnected or onConnectError. If the queue layer is still connected while the
        // status says otherwise, its queue is cleared and the caller is told connected right away,
        // without authentication and without changing deviceStatus.
        BleLog.log(tag, "connect 开始连接:type==$type status=$deviceStatus")
        // 如果已经连接 无需处理
        addCallback(type, callback)
        if (isConnected()) {
            BleLog.log(tag, "connect 已连接 直接返回")
            // GattConnectCallback instances get the device-name overload as well as the plain one.
            // Every fan-out in this class follows that pattern.
            if (callback is GattConnectCallback) {
                callback.onConnected(device.deviceName)
            }
            callback.onConnected()
            return
        }
        if (isConnecting()) {
            BleLog.log(tag, "connect 正在连接中 已添加callback")
            return
        }
        // 理论上不会出现代理层已连接但是状态为断开的情况,如果出现直接清除已连接队列
        if (nextLayer.isConnected()) {
            BleLog.log(tag, "connect 代理层还连着在,清除已连接队列")
            nextLayer.removeDisconnect()

            if (callback is GattConnectCallback) {
                callback.onConnected(device.deviceName)
            }
            callback.onConnected()

        } else {
            // 扫描设备
            process(Status.START)
        }
    }

    fun addCallback(type: String, callback: ConnectCallback) {
        // One callback per type: registering the same type again replaces the earlier callback.
        callbacks[type] = callback
    }

    private fun isScanning(): Boolean {
        return deviceStatus.get() == Status.SCANNING
    }

    private fun isConnecting(): Boolean {
        val s = deviceStatus.get()
        // Includes SCANNING and the authentication steps, so connect only queues the callback
        // during that whole span.
        return s in Status.START..Status.AUTHENTICATE_END
    }

    private fun isAuthenticating(): Boolean {
        val s = deviceStatus.get()
        return s in Status.AUTHENTICATE_START..Status.AUTHENTICATE_END
    }

    fun isConnected(): Boolean {
        // Needs both the SUCCESS status and a connected queue layer.
        return deviceStatus.get() == Status.SUCCESS && nextLayer.isConnected()
    }

    val address: String
        get() = device.getAddress()

    fun readRssi(callback: GattReadRssiCallback) {
        nextLayer.readRssi(callback)
    }

    fun read(callback: GattReadCallback) {
        nextLayer.read(callback)
    }

    fun clearConnectCallback(type: String): ConnectCallback? {
        return callbacks.remove(type)
    }

    fun clearMessageQueue() {
        nextLayer.clearMessageQueue()
    }

    fun reedMtu(callback: GattMtuCallback) {
        nextLayer.reedMtu { status: Int, mtu: Int ->
            if (status == 0) {
                // Only status 0 updates the size; for example, MTU 23 gives 16 and MTU 247 gives
                // 240. The caller's callback still receives the raw mtu.
                payloadSize = mtu - mtu % 16
                device.setMtu(payloadSize)
            }
            BleLog.log(tag, "reedMtu mtu==$mtu devicesMtu==$payloadSize status==$status")
            callback.onMtuChanged(status, mtu)
        }
    }

    @JvmOverloads
    fun write(data: ByteArray, needResponse: Boolean = true, startIndex: Int = 0) {
        // Frames with an index below startIndex are built but not sent, so a caller can resend a
        // message from a given frame.
        unpacking(data, needResponse, startIndex)
    }

    fun disconnected() {
        nextLayer.disconnected()
        // Closes the GATT side first. process never drops DISCONNECTED, and its branch notifies
        // and then clears the callbacks.
        process(Status.DISCONNECTED)
    }

    /**
     * 物理层连接成功
     */
    override fun onConnected() {
        BleLog.log(tag, "onConnected")
        process(Status.CONNECTED)
    }

    /**
     * 物理层连接失败
     */
    override fun onConnectError(status: ConnectStatus) {
        BleLog.log(tag, "onConnectError")
        // On retry the queue layer is closed and the flow restarts at CONNECT_START without
        // rescanning. process accepts that only while the status is outside
        // CONNECTED..AUTHENTICATE_END. Without a retry, the status goes to ERROR, which notifies
        // callbacks, and ConnectPool.disconnect is called for this address.
        if (device.retry()) {
            BleLog.d(tag, "开始重连")
            // 重连
            nextLayer.close()
            process(Status.CONNECT_START, "重连")
            return
        }
        process(Status.ERROR, "连接错误 $status")
        ConnectPool.disconnect(address)
    }

    /**
     * 物理层连接断开
     */
    override fun onDisconnect() {
        BleLog.log(tag, "onDisconnect")

        process(Status.DISCONNECTED, "断开连接")


        ConnectPool.disconnect(address)
    }

    /**
     * 接收到数据
     */
    override fun onReceiverData(uuid: UUID, data: ByteArray?) {
        BleLog.log(tag, "onReceiverData")
        val realReceiverData = getRealReceiverData(data)

        // 鉴权中 特殊处理
        if (isAuthenticating() && data != null && data.size > 4) {
            val cmd = data[1]
            if (cmd == 17.toByte()) {
                val bytes = ArrayTool.subArray(data, 4, data.size)
                process(Status.SET_RANDOM_SUCCESS, bytes)
            } else if (cmd == 19.toByte()) {
                process(Status.CHECK_CIPHER_SUCCESS)
            }

            return
        }

        for ((_, value) in callbacks) {
            if (value is GattConnectCallback) {
                value.onReceiverData(device.deviceName, uuid, realReceiverData)
            }
            value.onReceiverData(uuid, realReceiverData)
        }
    }

    private fun getRealReceiverData(data: ByteArray?): ByteArray? {
        // 包含解密数据,拆包
        var realReceiverData = data
        // Frames of 4 bytes or fewer skip decryption and reassembly and are returned unchanged;
        // null gives null.
        if (data != null && data.size > 4) {
            // 0x10 位表示数据已加密
            if (data[0].toInt() and 0x10 != 0) {
                // 前四个明文
                val header = ArrayTool.subArray(data, 0, 4)

                // 后面的密文
                var s = ArrayTool.subArray(data, 4, data.size)
                val p = AesUtil.decrypt(s, bleKey, random)

                s = ArrayTool.add(header, p)
                // padding 字节数
                val padding = s[s.size - 1].toInt() and 0xFF
                val end = data.size - padding
                if (end < header.size || end > s.size) {
                    BleLog.d(tag, "padding长度无效:$padding")
                    return null
                }
                s = ArrayTool.subArray(s, 0, end)

                realReceiverData = s
            }
            BleLog.log(tag, "收到完整数据:" + HexUtil.bytes2HexStr(realReceiverData))
        } else {
            if (data == null) return null
            BleLog.log(tag, "收到空数据:" + HexUtil.bytes2HexStr(data))
            return data
        }

        // A non-final frame returns null, so callbacks see only complete messages. A complete
        // result with null means reassembly failed.
        val pair = packing(realReceiverData)
        val complete = pair.first
        val result = pair.second
        if (!complete) {
            BleLog.d(tag, "需要组包")
            return null
        }

        if (result == null) {
            BleLog.d(tag, "组包失败")
            return null
        }
        return result

    }

    /**
     * 扫描设备
     */
    private fun internalScan() {
        BleLog.log(tag, "internalScan $device")
        // A ready device skips scanning and goes straight through SCANNED to connect.
        if (device.isReady()) {
            BleLog.log(tag, "device is ready")
            // 扫描完成
            process(Status.SCANNED)
            return
        }
        startScan()
        process(Status.SCANNING)
        // A device that never shows up ends the connect after the options' scan timeout.
        ThreadHelper.schedule({ if (isScanning()) GNScanWrapper.stopScan(tag) }, device.connectScanTimeOut)
    }

    /**
     * 连接设备
     */
    private fun internalConnect() {
        BleLog.log(tag, "找到设备 " + device.getAddress() + " 开始连接")
        nextLayer.connect()
    }

    /**
     * 连接错误
     */
    private fun internalError() {

        for ((_, value) in callbacks) {
            if (value is GattConnectCallback) {
                value.onConnectError(device.deviceName)
            }
            value.onConnectError()

        }
        disconnected()
    }


    /**
     * 发现服务
     */
    private fun internalDiscoverServer() {
        // 0 is the success code; any other result ends the flow with ERROR.
        nextLayer.discoverServer { result: Int ->
            if (result == 0) {
                process(Status.DISCOVER_SERVER_SUCCESS)
            } else {
                process(Status.ERROR)
            }
        }
    }

    /**
     * 获取mtu
     */
    private fun internalGetMtu() {
        reedMtu { status: Int, mtu: Int ->
            if (status != 0 || mtu < 20) {
                process(Status.ERROR, "获取mtu失败 $status")
            } else {
                if (deviceStatus.get() >= Status.GET_MTU_SUCCESS) {
                    BleLog.d(tag, "流程已失效")
                    return@reedMtu
                }
                process(Status.GET_MTU_SUCCESS)
            }
        }
    }

    private fun internalSetNotify() {
        nextLayer.setNotify { status: Int ->
            if (deviceStatus.get() >= Status.SET_NOTIFY_SUCCESS) {
                BleLog.d(tag, "流程已失效")
                return@setNotify
            }
            if (status != 0) {
                process(Status.ERROR, "设置notify失败 $status")
            } else {
                process(Status.SET_NOTIFY_SUCCESS)
            }
        }
    }


    /**
     * 从云端获取鉴权码
     */
    private fun internalGetRandom() {

        BleLog.d(tag, "internalGetRandom random($random)")

        // A random kept from an earlier authentication by this instance is reused without a
        // request.
        if (random.isNotEmpty()) {
            process(Status.GET_RANDOM_SUCCESS)
            return
        }

        OTAHttpApi.getInstance()
            .getRandom(device.pid.toString(), device.deviceName) { result, _ ->
                if (result == null || result.isEmpty()) {
                    process(Status.ERROR, "获取random失败")
                    return@getRandom
                }

                // Unparsable JSON falls back to an empty RandomBean. Only code 200 with a non-null
                // result sets random; anything else ends at the empty check below.
                val bean = runCatching { ObjectTool.gson.fromJson(result, RandomBean::class.java) }.getOrNull() ?: RandomBean()
                val code = bean.code
                if (code != null && code == 200 && bean.result != null) {
                    this@ProtocolLayer.random = bean.result!!.random
                }

                if (random.isEmpty()) {
                    BleLog.log(tag, "获取random失败:" + result)
                    process(Status.ERROR, "random为空")
                    return@getRandom
                }

                BleLog.log(tag, "获取random:$result,random:$random")
                process(Status.GET_RANDOM_SUCCESS)
            }
    }

    /**
     * 发送鉴权码
     */
    private fun internalSendRandom() {
        // Command 16 carries the random's UTF-8 bytes. The device's command 17 reply is handled in
        // onReceiverData.
        val data = BleMessageFactory()
            .cmd(16.toByte())
            .payload(random.toByteArray())
            .build()

        write(data)
    }

    /**
     * 校验鉴权码
     */
    private fun internalCheckCipher(cipher: ByteArray) {

        // The cipher goes to the cloud as hex, along with the random, pid and device name. The
        // string under "result" becomes bleKey, and an empty or unparsable response ends with
        // ERROR. A later reply with command 19 during authentication is what onReceiverData turns
        // into CHECK_CIPHER_SUCCESS.
        val s = HexUtil.bytes2HexStr(cipher)

        OTAHttpApi.getInstance()
            .confirmDevice(random, device.pid.toString(), device.deviceName, s) { result, _ ->
                if (result.isNullOrEmpty()) {
                    process(Status.ERROR, "校验设备失败")
                    return@confirmDevice
                }
                val key = runCatching { JSON.parseObject(result).getString("result") }.getOrNull() ?: ""
                bleKey = key
                if (bleKey.isEmpty()) {
                    process(Status.ERROR, "校验不通过")
                    return@confirmDevice
                }
                val data = BleMessageFactory().cmd(18.toByte()).payload(byteArrayOf(0)).build()
                // 向设备发送check cipher确认
                write(data)
            }
    }

    /**
     * 连接成功
     */
    private fun internalConnectSuccess() {
        BleLog.log(tag, "设备鉴权成功! $address")
        // Reached once authentication finishes, via AUTHENTICATE_END.
        for ((_, value) in callbacks) {
            if (value is GattConnectCallback) {
                value.onConnected(device.deviceName)
            }
            value.onConnected()

        }
    }

    private fun internalDisconnected() {
        for ((_, value) in callbacks) {
            if (value is GattConnectCallback) {
                value.onDisconnect(device.deviceName)
            }
            value.onDisconnect()
        }

        // Callbacks are dropped after notifying, so any later connect must register again.
        callbacks.clear()
        ConnectPool.disconnect(address)
        nextLayer.close()
    }


    val connectDevice: ConnectDevice
        get() = device


    /**
     * 将长数据开始分包
     */
    private fun unpacking(data: ByteArray, response: Boolean, startFrame: Int) {
        ThreadHelper.launch(Dispatchers.IO) {
            BleLog.log(
                tag,
                "写入数据-->" + data.size + " ---- " + HexUtil.bytes2HexStr(data) + "  mtu-----" + payloadSize
            )
            val totalLength = data.size
            // Gives the highest frame index, not the frame count. Encrypted with payloadSize 176
            // and a 400-byte payload: (400-176)/160+1 = 2. Plain, the same payload gives
            // ceil(400/176)-1 = 2. Either way frames 0, 1 and 2 are sent, and a payload shorter
            // than payloadSize gives 0, one frame.
            val payloadRealLength = totalLength - 4
            // a frame without payload (a query such as 0x20) still goes out as one packet
            val reserve = if (data[0].toInt() and 0x10 > 0) (if (payloadSize > 16) 16 else 1) else 0
            val totalPackage = if (reserve > 0 && payloadRealLength >= payloadSize) {
                (payloadRealLength - payloadSize) / (payloadSize - reserve) + 1
            } else {
                maxOf(Math.ceil(payloadRealLength.toDouble() / payloadSize).toInt() - 1, 0)
            }
            val header = ArrayTool.subArray(data, 0, 4)
            // Sending with a message id discards any half-assembled incoming message under the
            // same id.
            packData.remove(parseMsgId(header[0]))
            val payload = ArrayTool.subArray(data, 4, data.size)
            val realDataLength = payload.size
            var len = 0
            var count = 0
            do {
                val needPadding = header[0].toInt() and 0x10 > 0
                var current = len + payloadSize
                // Full encrypted frames leave 16 bytes free (1 byte at payloadSize 16). In the
                // 400-byte example the frames carry 160, 160 and the rest.
                if (current <= realDataLength && needPadding) {
                    BleLog.d(tag, "需要补位 留位置")
                    // at MTU 23 (16-byte packets) a whole block would leave nothing to send
                    current -= if (payloadSize > 16) 16 else 1
                }
                val packetData = ArrayTool.subArray(payload, len, current)
                // The high nibble is the highest frame index and the low nibble is this frame's
                // index, as PackData reads them; the second of three frames gets (2 shl 4) + 1 =
                // 0x21. Byte 3 is the plain length before encryption.
                header[2] = ((totalPackage and 0xFF shl 4) + count).toByte()
                header[3] = packetData.size.toByte()

                var resultData: ByteArray
                if (needPadding) {
                    BleLog.log("Ble--->", "准备加密:" + packetData.size)
                    val encrypted = AesUtil.encrypt(packetData, bleKey, random)
                    if (encrypted == null) {
                        BleLog.log("Ble--->", "加密失败!!")
                        // Returning here abandons the remaining frames; frames already passed to
                        // nextLayer stay sent.
                        return@launch
                    }
                    resultData = ArrayTool.add(header, encrypted)
                } else {
                    resultData = ArrayTool.add(header, packetData)
                }
                BleLog.log(tag, "unpacking 分包数据 --- " + HexUtil.bytes2HexStr(resultData))
                if (count >= startFrame) {
                    nextLayer.write(resultData, response)
                }
                len += packetData.size
                count++
            } while (len < realDataLength)

        }

    }


    /**
     * 组装接收到的数据
     * @param data 接收到的数据
     */
    fun packing(data: ByteArray?): Pair<Boolean, ByteArray?> {
        // Returns (complete, message). Byte 2 equal to zero marks a single-frame message, which
        // also clears any partial state for its id.
        BleLog.d(tag, data?.let { NumberHelper.toHexString(it) })
        if (data == null || data.size < 4) {
            return Pair(true, data)
        }

        // 不需要分包直接返回
        if (data[2].toInt() == 0.toByte().toInt()) {
            // 无需分包时移除组包信息
            packData.remove(parseMsgId(data[0]))

            return Pair(true, data)
        }
        val msgId = parseMsgId(data[0])

        BleLog.d(tag, "start packing msgId($msgId)")
        // A new PackData is bound to the command byte of the first frame seen for this id.
        var pack = packData[msgId]
        if (pack == null) {
            pack = PackData(data[1])
            packData[msgId] = pack
        }

        val putPack = pack.putPack(data)
        // Any complete result, including a failure, frees the id for the next message.
        if (putPack.first) {
            packData.remove(msgId)
            BleLog.d(tag, "packing finish")
        }
        return putPack
    }

    private fun parseMsgId(data: Byte): Byte {
        val msgId = data.toInt() and 0xF
        return msgId.toByte()
    }


    /**
     * Stores frames by index and is done when the stored count equals maxFrame + 1 taken from the
     * latest frame, for example maxFrame 2 after indices 0, 1 and 2. The result keeps that frame's
     * 4-byte header, followed by each frame's bytes after its header in index order. A repeated
     * index overwrites its entry, so it does not add to the count.
     */
    class PackData(val cmd: Byte, private val packData: MutableMap<Int, ByteArray> = mutableMapOf<Int, ByteArray>()) {
        private val TAG: String = javaClass.simpleName

        fun putPack(data: ByteArray): Pair<Boolean, ByteArray?> {

            // cmd 不一致时放弃组包
            if (data[1] != cmd) {
                BleLog.d(TAG, "cmd is change")
                return Pair(true, null)
            }

            // 数据包序
            val indexFrame = data[2].toInt() and 0xF
            // 最大包序
            val maxFrame = data[2].toInt() shr 4 and 0xF

            packData[indexFrame] = data

            BleLog.d(TAG, "start packing indexFrame($indexFrame),maxFrame($maxFrame),packData(" + packData.size + ")")

            if (packData.size == maxFrame + 1) {
                var result = ArrayTool.subArray(data, 0, 4)
                for (i in 0..maxFrame) {
                    val byteArray = packData[i]
                    if (byteArray == null) {
                        BleLog.d(TAG, "packing fail pack($i) is null")
                        packData.clear()
                        return Pair(true, null)
                    }
                    result = ArrayTool.add(result, ArrayTool.subArray(byteArray, 4, byteArray.size))
                }
                return Pair(true, result)
            } else if (packData.size > maxFrame) {
                BleLog.d(TAG, "packing fail pack size > max frame is null")
                packData.clear()
                return Pair(true, null)
            }
            return Pair(false, null)
        }
    }
}
