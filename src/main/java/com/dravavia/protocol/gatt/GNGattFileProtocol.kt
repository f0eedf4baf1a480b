/*
 * Sends a firmware image to one connected device over GATT and reports progress and the final
 * result. A caller passes the image to sendFile. The image is then sent in batches of frames, and
 * the device's replies steer each next batch. Incoming notifications reach the active SendTask
 * through onReceiveData. That task moves through ordered Status values, and each step writes the
 * next packet. Success and error go back to the caller's callback, and also out as "result"
 * events. Progress goes out only as "progress" events.
 */
package com.dravavia.protocol.gatt

import cn.com.dravavia.ble.ota.OtaLog
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.callback.GNBody
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.heaton.blelibrary.ble.utils.CrcUtils

import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.protocol.Log
import com.dravavia.protocol.ProtocolType

import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

import org.json.JSONObject

object GNGattFileProtocol : GNGattProtocol() {

    override val type: ProtocolType
        get() = ProtocolType.GATT_FILE

    /**
     * Only the task held here receives device data. SUCCESS and ERROR clear it. sendFile
     * overwrites it, which also cuts off the replies and watchdog loop of any task it replaces.
     */
    private val currentTask = AtomicReference<SendTask>()
    private val taskQueue = ConcurrentLinkedQueue<SendTask>()

    /**
     * Replies are forwarded only to the active task. When no task is active, they are dropped.
     */
    override fun onReceiveData(mac: String, uuid: UUID, bs: ByteArray?) {
        Log.d(TAG, "收到数据" + bs?.let { NumberHelper.toHexString(it) })
        currentTask.get()?.onReceive(mac, uuid, bs)
    }

    override fun sendMessageWithMac(target: String, param: HashMap<String, Any>, callBack: GNCallback<JSONObject>) {
    }

    fun sendFile(target: String, file: ByteArray, crc: Int, callBack: GNCallback<JSONObject>) {
        val task = SendTask(target, file, crc, object : SendTask.OnEvent {
            // The message is the device's work-status payload turned into text. It must be valid
            // JSON, or the JSONObject constructor throws.
            override fun onSuccess(mac: String, data: String) {
                val obj = JSONObject(data)
                GNBody(obj, 200, "", target, "result", "").call(callBack)
                sendEvent("result", target, JSONObject(data), "", 200)
            }

            // Failure is reported with code 100 and an empty object, and success with code 200.
            override fun onError(mac: String) {
                val obj = JSONObject()
                GNBody(obj, 100, "", target, "result", "").call(callBack)
                sendEvent("result", target, JSONObject(), "", 100)
            }

            override fun onProgress(progress: Double) {
                val obj = JSONObject()
                obj.put("progress", progress)
                sendEvent("progress", target, obj, "", 200)
            }
        })
        // The task is stored before it is scheduled, so replies to its first request are routed to
        // it.
        currentTask.set(task)
        ThreadHelper.schedule(task)
    }

    /**
     * Runs one transfer. run sends the start request, and then onReceive drives every later step
     * from the device's replies.
     */
    class SendTask(val target: String, val file: ByteArray, var crc: Int, val listener: OnEvent) : Runnable {
        val TAG = "SendTask"
        /**
         * Byte offset into file that the device has confirmed. It stays -1 until the device
         * accepts the update request, which sets it to 0.
         */
        var frameIndex = -1
        /**
         * Frames per batch, taken from the device's accept reply.
         */
        var maxFrame = 0
        val status = AtomicReference(Status.IDLE)
        var startTime = System.currentTimeMillis()

        override fun run() {
            // The 60 s timeout is measured from here across the whole transfer, not per packet.
            startTime = System.currentTimeMillis()
            Log.d(TAG, "开始发送文件")
            // 0xFFFF 表示由本地计算校验值
            if (crc == 65535) {
                crc = CrcUtils.CRC16.CRC16_CCITT(file, 0, file.size)
            }
            // START moves straight on to REQUEST_START_SEND, which writes the update request.
            changeStatus(Status.START, "开始流程")
            // Watchdog that polls once a second. It exits on the 60 s timeout, once status passes
            // REQUEST_CHECK_COMPLETE, or when currentTask no longer holds this task.
            ThreadHelper.launch(Dispatchers.IO) {
                while (currentTask.get() === this@SendTask) {
                    if (isTimeout()) {
                        return@launch
                    }
                    if (status.get() > Status.REQUEST_CHECK_COMPLETE) {
                        return@launch
                    }
                    delay(1000)
                }
                Log.d(TAG, "流程结束")
            }
        }

        fun isTimeout(): Boolean {
            val isTimeout = System.currentTimeMillis() - startTime > 60000
            if (isTimeout) {
                changeStatus(Status.ERROR, "time")
            }
            return isTimeout
        }

        /**
         * Replies use the same layout as buildPacket output: the command is at index 5 and the
         * payload starts at index 8.
         */
        fun onReceive(mac: String, uuid: UUID, bs: ByteArray?) {
            if (bs == null || bs.size < 6) {
                return
            }
            Log.d(TAG, "onReceiver headerCmd(" + bs[1] + ") cmd(" + bs[5] + "))")
            // 只处理 0x0E / 0x0C 帧头的数据
            if (bs[1].toInt() != 0x0E && bs[1].toInt() != 0x0C) {
                Log.d(TAG, "无效数据")
                return
            }
            val cmd = bs[5]
            if (cmd == BluetoothCMD.CMD_REPLY_REQUEST) {
                if (bs.size < 10) {
                    Log.d(TAG, "无效数据")
                    return
                }
                val status = bs[8]
                if (status.toInt() != 0x01) {
                    changeStatus(Status.ERROR, "设备不允许升级")
                    return
                }
                // The device reports the highest frame number. For example, bs[9] = 3 gives 4
                // frames per batch.
                maxFrame = bs[9] + 1
                frameIndex = 0
                changeStatus(Status.START_SEND_FRAME, "CMD_REPLY_REQUEST:设备最大帧 $maxFrame")
            } else if (cmd == BluetoothCMD.CMD_REPLY_FRAME) {
                //[totalFrame|frameSeq] [lastCount(4byte)]
                if (bs.size < 13) {
                    Log.d(TAG, "无效数据")
                    return
                }
                // For example, 0x32 gives totalFrame 3 and frameSeq 2.
                val frameState = bs[8].toInt()
                val totalFrame = frameState and 0xf0 shr 4
                val frameSeq = frameState and 0x0f
                val lastCount = DigitalUtils.byteArrayToInt(ArrayUtils.subArray(bs, 9, 13))
                Log.d(TAG, "CMD_REPLY_FRAME totalFrame:$totalFrame frameSeq:$frameSeq lastCount:$lastCount currentIndex:$frameIndex  fileSize:${file.size}")
                // The device's offset did not advance, so the whole batch is sent again from the
                // same offset.
                if (frameIndex == lastCount) {
                    BleLog.log(TAG, "下发数据 超时 lastCount:$lastCount currentIndex:$frameIndex")
                    GnBle.clearMessageQueue(target)
                    val start = frameIndex
                    if (start >= file.size) {
                        changeStatus(Status.REQUEST_CHECK_COMPLETE, "nextFrame,固件下发完成")
                    } else if (maxFrame >= 0 && start <= file.size) {
                        sendOTABin(start, 0)
                    }
                    return
                } else if (totalFrame > frameSeq) {
                    BleLog.log(TAG, "下发数据 需要补帧:${totalFrame - frameSeq}")
                    GnBle.clearMessageQueue(target)
                    val start = frameIndex
                    if (frameSeq <= maxFrame && start <= file.size) {
                        sendOTABin(start, frameSeq)
                    }
                    return
                } else {
                    // The device confirmed the batch, so the offset moves on to its reported
                    // count.
                    frameIndex = lastCount
                    // For example, 456 of 912 bytes gives 0.5. The value is clamped to the range 0
                    // to 1.
                    val progress = ((frameIndex * 1.0) / file.size).coerceAtLeast(0.0).coerceAtMost(1.0)
                    OtaLog.d(TAG, "OTA进度:$frameIndex/${file.size}=$progress%")
                    listener.onProgress(progress)
                    changeStatus(Status.NEXT_FRAME, "上一包已收到")
                }
            } else if (cmd == BluetoothCMD.CMD_REPLY_COMPLETE) {
                if (bs.size < 9) {
                    Log.d(TAG, "无效数据")
                    return
                }
                // A positive byte means the check passed, and the task waits for CMD_REPLY_WORK.
                // Zero or a negative byte ends the task in ERROR.
                if (bs[8] > 0) {
                    Log.d(TAG, "等待设备回包")
                } else {
                    changeStatus(Status.ERROR, "失败,校验失败")
                }
            } else if (cmd == BluetoothCMD.CMD_REPLY_WORK) {
                if (bs.size < 8) {
                    Log.d(TAG, "无效数据")
                    return
                }
                // This payload becomes the success message, which sendFile parses as JSON.
                val data = ArrayTool.subArray(bs, 8, bs.size)
                changeStatus(Status.SUCCESS, String(data))
            } else if (cmd == BluetoothCMD.CMD_REPLY_ERROR) {
                changeStatus(Status.ERROR, "失败,设备报错")
            }

        }

        /**
         * Sends one batch on a background coroutine. Frames below fromFrame are only counted, not
         * written, so frame numbers keep matching their positions in the batch.
         */
        private fun sendOTABin(start: Int, fromFrame: Int) {
            ThreadHelper.launch(Dispatchers.IO) {
                val device = GnBle.getConnectDevice(target) ?: return@launch changeStatus(Status.ERROR, "设备未连接")
                val dataSize = device.payloadSize - 16 //计算每包能够发送的数据长度
                // For example, a payloadSize of 244 gives a dataSize of 228. With maxFrame 4, the
                // batch is at most 912 bytes, and end is capped at the file size.
                val end = (start + maxFrame * dataSize).coerceAtMost(file.size)
                Log.d(TAG, "下发数据 开始下发数据到设备$start,$end")
                val data = ArrayTool.subArray(file, start, end)
                Log.d(TAG, "下发数据 开始下发数据到设备 dataSize(${data.size}) fileSize(${file.size})")
                // Highest frame index in the batch. For 912 bytes: ceil(912 / 228) - 1 = 3.
                val totalFrame = ceil(data.size.toDouble() / dataSize).toInt() - 1
                var changeSize = 0
                var number = 0
                while (changeSize < data.size) {
                    val sendData = ArrayTool.subArray(data, changeSize, changeSize + dataSize)
                    // 高4位为总帧数, 低4位为帧序号
                    val frameInfo = (((totalFrame and 0xff) shl 4) + number).toByte()
                    if (number >= fromFrame) {
                        writeNoResp(target, buildPacket(BluetoothCMD.CMD_SEND_UPDATE_FRAME, sendData, frameInfo))
                        // The writes are spaced 100 ms apart.
                        delay(100)
                    }
                    changeSize += sendData.size
                    number++
                }
            }
        }

        /**
         * Status only moves forward in enum order, so a request for an earlier state is dropped.
         * An equal state is accepted again, which lets NEXT_FRAME repeat for each batch.
         */
        private fun changeStatus(newStatus: Status, message: String) {
            Log.d(TAG, "doAction $status to $newStatus for $message;${(System.currentTimeMillis() - startTime) / 1000.0}s")
            if (newStatus < status.get()) {
                OtaLog.d("状态不可倒置")
                return
            }
            status.set(newStatus)
            when (status.get()) {
                Status.START -> {
                    changeStatus(Status.REQUEST_START_SEND, "开始流程")
                }
                Status.REQUEST_START_SEND -> {
                    // The payload is a zero byte, then the file size in 4 bytes, then the CRC in 2
                    // bytes.
                    val request = buildPacket(BluetoothCMD.CMD_START_UPDATE, ArrayTool.add(ArrayTool.add(byteArrayOf(0), DigitalUtils.toByteArray(file.size, 4)), DigitalUtils.toByteArray(crc, 2)), 0)
                    writeNoResp(target, request)
                }
                Status.START_SEND_FRAME -> {
                    // Once the confirmed offset reaches the end of the file, the task asks the
                    // device to verify the image instead of sending more frames.
                    val start = frameIndex
                    if (start >= file.size) {
                        changeStatus(Status.REQUEST_CHECK_COMPLETE, "nextFrame,固件下发完成")
                    } else if (maxFrame >= 0 && start <= file.size) {
                        sendOTABin(start, 0)
                    }
                }
                Status.NEXT_FRAME -> {
                    val start = frameIndex
                    if (start >= file.size) {
                        changeStatus(Status.REQUEST_CHECK_COMPLETE, "nextFrame,固件下发完成")
                    } else if (maxFrame >= 0 && start <= file.size) {
                        sendOTABin(start, 0)
                    }
                }
                Status.REQUEST_CHECK_COMPLETE -> {
                    val command = buildPacket(BluetoothCMD.CMD_REQUEST_END, byteArrayOf(1), 0)
                    writeNoResp(target, command)
                }
                Status.SUCCESS -> {
                    // The task clears itself, which stops routing replies to it and ends its
                    // watchdog loop.
                    listener.onSuccess(target, message)
                    currentTask.set(null)
                }
                Status.ERROR -> {
                    listener.onError(target)
                    currentTask.set(null)
                }
                else -> {
                }
            }
        }

        /**
         * Wraps the payload twice. First comes the inner header [SRC_DATA, cmd, frameInfo, payload
         * length], then the outer header [0x10, 0x0D, 0, inner length].
         */
        private fun buildPacket(cmd: Byte, data: ByteArray, frameInfo: Byte): ByteArray {
            var data = data
            data = ArrayTool.add(byteArrayOf(BluetoothCMD.SRC_DATA, cmd, frameInfo, data.size.toByte()), data)
            data = ArrayTool.add(byteArrayOf(0x10, 0x0D, 0, data.size.toByte()), data)
            Log.d(TAG, "组合数据: " + NumberHelper.toHexString(data))
            return data
        }

        /**
         * Declaration order is the ordering that changeStatus enforces. ERROR is last, so it can
         * be reached from any state.
         */
        enum class Status {
            IDLE,
            START,
            REQUEST_START_SEND,
            START_SEND_FRAME,
            NEXT_FRAME,
            REQUEST_CHECK_COMPLETE,
            SUCCESS,
            ERROR
        }

        interface OnEvent {
            fun onProgress(progress: Double)

            fun onError(mac: String)

            fun onSuccess(mac: String, data: String)
        }
    }
}
