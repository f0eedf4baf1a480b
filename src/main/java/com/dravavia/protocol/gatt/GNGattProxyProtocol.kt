/*
 * Variant of the GATT protocol that wraps each request in a type-and-length header, sends it as
 * command 0x0d and matches its reply under command 14 with the same sequence nibble. Incoming
 * packets need only 2 bytes, and both command 1 and command 12 are parsed into "properties"
 * events.
 */
package com.dravavia.protocol.gatt

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.callback.GNBody
import cn.com.dravavia.utils.callback.GNCallback
import com.dravavia.bluetooth.utils.BleMessageFactory
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.protocol.Log
import com.dravavia.protocol.ProtocolType
import com.dravavia.protocol.schema.GNSchemaHelper
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID
import kotlin.experimental.and

class GNGattProxyProtocol : GNGattProtocol() {


    /**
     * 协议类型 GATT_PROXY
     * @return ProtocolType 协议类型
     */
    override  val type: ProtocolType get() {
        return ProtocolType.GATT_PROXY
    }

    override fun sendMessageWithMac(
        target: String,
        param: HashMap<String, Any>,
        callBack: GNCallback<JSONObject>
    ) {
        Log.d(TAG, "sendBubblingMessage:mac:$target param :$param ")
        val dataEnd = mSchema?.encode(param) ?: byteArrayOf()
        if (dataEnd.isEmpty()) {
            Log.e(TAG,"sendBubblingMessage:  data parse fail schema($mSchema) param($param)")
        }
        val type: Byte = 0x08
        // The length is one byte, so the encoded size is capped at 255. For example, a 10-byte
        // encoding gives the payload [0x08, 0x0A, then the 10 bytes].
        val length = ((dataEnd.size.coerceAtMost(255)) and 0xFF).toByte()
        val commission = ArrayTool.add(byteArrayOf(type, length), dataEnd)
        val send: ByteArray = BleMessageFactory()
            .cmd(0x0d.toByte())
            .encrypt()
            .payload(commission)
            .build()

        val byte = (send[0] and 0x0F).toByte()
        // 0x0d is 13 and the reply is expected as command 14, so a send[0] of 0x47 registers
        // "14-7".
        ackCallbacks["14-${byte.toInt() and 0x0F}"] =
            AckCallBack { bytes -> respondEmpty(callBack, target, bytes) }
        Log.d(TAG, "--->发送物属性:${HexUtil.bytes2HexStr(commission)}")
        write(target, send)

    }



    override  fun onReceiveData(
        mac: String,
        uuid: UUID,
        bs: ByteArray?
    ) {
        // The minimum here is lower than in the base class, so a 2-byte packet can still complete
        // an ack even though it carries no data.
        if (bs == null || bs.size < 2) {
            //空包不接收
            return
        }
        val s = bs[1]
        ackCallbacks.remove("$s-${(bs[0] and 0x0F).toByte().toInt() and 0x0F}")?.onAck(bs)

        if (s.toInt() == 1 || s.toInt() == 12) {
            val data = mSchema?.parse(bs)
            Log.d(TAG, "解析事件 --> $data")
            if (data?.length() ?: 0 > 0) {
                sendEvent("properties", BleUtils.toDeviceName(mac), data!!, "收到事件")
            }
        }
    }


    companion object {
        /**
         * The reply bytes are ignored, and the caller only learns that an acknowledgement arrived,
         * as an empty JSON with code 200.
         */
        private fun respondEmpty(
            callBack: GNCallback<JSONObject>,
            target: String,
            data: ByteArray
        ) {
            val json = JSONObject()
            GNBody<JSONObject>(
                json,
                200,
                "",
                target,
                ""
            ).call(callBack)
        }
    }
}
