/*
 * Builds outgoing BLE frames as a four-byte header (message id, command, a zero byte, payload
 * length) followed by the payload. Message ids come from a shared counter cycling 1 to 15 unless
 * set explicitly.
 */
package com.dravavia.bluetooth.utils

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil

/**
 *
 * @title 动态构建发送的消息
 */
public class BleMessageFactory {

    private lateinit var payload: ByteArray

    private var encrypt = false

    private var cmd: Byte = 0

    private var msgId: Byte? = null


    fun cmd(cmd: Byte) = this.apply {
        this.cmd = cmd
    }

    fun cmd(cmd: Int) = cmd(cmd.toByte())

    /**
     * Also stores the id in the shared counter, so the next automatic id continues from it.
     */
    fun msgId(msgId: Int) = this.apply { this.msgId = msgId.toByte().also { MSG_ID = it } }

    fun payload(payload: ByteArray) = this.apply { this.payload = payload }

    fun encrypt() =  this.apply { this.encrypt = true }

    /**
     * payload must be set first or the lateinit access throws. Example: id 3, encrypt, cmd 0x21
     * and a 2-byte payload give 13 21 00 02 followed by the payload; lengths above 255 are written
     * as FF.
     */
    fun build(): ByteArray {
        val prepare = byteArrayOf(
                if (encrypt) (getMsgId() + 0x10).toByte() else getMsgId(),
                cmd,
                0x00,
                payload.size.coerceAtMost(0xFF).toByte(),
        )
        val build = ArrayTool.add(prepare, payload)
        BleLog.log("Ble--->", "发送数据:" + HexUtil.bytes2HexStr(build))
        return build
    }

    private fun getMsgId(): Byte {
        return msgId ?: getMessageId()
    }

    companion object {

        //发送的消息id  从1开始 到15
        @Volatile
        private var MSG_ID: Byte = 0x00

        public fun setMessageId(msgId: Byte) {
            MSG_ID = msgId
        }


        public fun getMessageId(): Byte {
            MSG_ID = (MSG_ID.inc())
            // After 15 the counter wraps to 1, so it never returns 0.
            if (MSG_ID > 0x0F) MSG_ID = 0x01
            return MSG_ID
        }

        public fun create(): BleMessageFactory {
            return BleMessageFactory()
        }


    }
}
