/*
 * Drives BLE Wi-Fi provisioning of one device. start connects with the shared gattCallback,
 * sendWifiParam writes the built Wi-Fi message, and incoming frames are decoded into callback
 * events. The single callback field is the state all paths share. Every failure and the
 * device-complete message clear it, and later events are dropped until start sets it again.
 * sendWifiParam writes nothing and returns false unless GnBle reports the device connected, so it
 * belongs after onConnected.
 */
package com.dravavia.protocol.bleconfig

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.callback.GattConnectCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.protocol.GNProtocol
import com.dravavia.protocol.ProtocolType

import java.util.UUID

class GNBleConfigProtocol : GNProtocol() {

    /**
     * Set by start; cleared by stop, by a connect error or disconnect, by a failed Wi-Fi status
     * and by the device-complete message.
     */
    var callback: GNBleConfigCallback? = null

    companion object {
        const val ERROR_CONNECT_ERROR = 0x01
        const val ERROR_SET_WIFI_ERROR = 0x02
        const val ERROR_BINDING_ERROR = 0x03
        const val ERROR_PARAM_ERROR = 0x04

        //设置Wifi后是否成功
        const val SET_WIFI_STATUS = 0x0C

        //完成:包含配网/绑定
        const val CMD_COMPLETE = 0x14

        //设备配网完成
        const val CMD_DEVICE_COMPLETE = 0x15
    }

    override val type: ProtocolType get() {
        return ProtocolType.GATT_CONFIG
    }

    fun sendWifiParam(param: BleSmartConfigParamBean): Boolean {
        BleLog.log(TAG, "sendWifiParam:$param")
        if (!GnBle.isConnected(param.address)) {
            return false
        }
        val data = BleConfigWifiHelper.buildWifiData(param)
        // Registers the callback before writing, so the status reply reaches onReceiverData.
        GnBle.addCallback(TAG, param.address, gattCallback)
        GnBle.write(param.address, data)
        return true
    }

    /**
     * target 为设备的mac地址, pid 为设备的pid; 任一为空时回调参数错误
     */
    fun start(target: String?, pid: Int?, event: GNBleConfigCallback) {
        BleLog.log(TAG, "start:target($target) pid($pid)")
        if ( target == null || pid == null) {
            event.onError(ERROR_PARAM_ERROR)
            return
        }

        this.callback = event
        GnBle.connect(
            ConnectDevice(
                target, TAG, pid
            ), gattCallback
        )
    }

    fun stop(target: String) {
        BleLog.log(TAG, "stop")
        // Cleared before disconnecting, so the disconnect that stop triggers reports no error.
        callback = null
        GnBle.clearConnectCallback(TAG, target)
        GnBle.disconnected(target)
    }

    /**
     * 下发配网成功与否到设备
     */
    fun bindDevice(mac: String, bindCode: Int) {
        BleLog.log("BleConfigWifiHelper", "下发配网成功与否到设备,CMD = 0x12")
        val head = byteArrayOf(0x11, 0x14, 0x00, 0x01) // 透传头 + 消息长度
        // Only the low byte of bindCode is sent; for example, 0x101 goes out as 0x01.
        val code = byteArrayOf((bindCode and 0XFF).toByte())
        BleLog.log("BleConfigWifiHelper", "下发下发配网成功-加密")
        GnBle.write(mac, ArrayTool.add(head, code))
    }

    private val gattCallback: GattConnectCallback = object : GattConnectCallback() {
        override fun onConnectError(mac: String, status: ConnectStatus) {
            BleLog.log(this@GNBleConfigProtocol.TAG, "onConnectError")
            callback?.onError(ERROR_CONNECT_ERROR)
            callback = null
        }

        // Leaves the callback set, because the flow continues with sendWifiParam and the status
        // replies.
        override fun onConnected(mac: String) {
            BleLog.log(this@GNBleConfigProtocol.TAG, "连接设备成功")
            callback?.onConnected()
        }

        override fun onDisconnect(mac: String) {
            BleLog.log(this@GNBleConfigProtocol.TAG, "onDisconnect")
            callback?.onError(ERROR_CONNECT_ERROR)
            callback = null
        }

        override fun onReceiverData(mac: String, uuid: UUID, bytes: ByteArray?) {
            BleLog.log(this@GNBleConfigProtocol.TAG, "onReceiverData:${HexUtil.bytes2HexStr(bytes)}")

            val message = bytes ?: return
            // Frames shorter than the 4-byte header are ignored. Byte 1 selects the message and
            // byte 3 gives the payload length, so the payload is bytes 4 up to 4 + length.
            if (message.size < 4) {
                return
            }
            val data = ArrayUtils.subArray(message, 4, message[3] + 4) ?: return
            // Other message types are ignored and leave the callback untouched.
            when (message[1]) {
                SET_WIFI_STATUS.toByte() -> {
                    BleLog.log(this@GNBleConfigProtocol.TAG, "设置wifiSSID成功")
                    val types = byteArrayOf(0x06, 0xF0.toByte())
                    // 逐层按类型取出嵌套的TLV值
                    var value: ByteArray? = data
                    // The first pass finds the 0x06 entry in the payload and the second finds 0xF0
                    // inside its value. A missing entry or a parse exception gives null and ends
                    // the descent.
                    for (i in types) {
                        val current = value ?: break
                        value = try {
                            val map = LinkedHashMap<Byte, TLV>()
                            var offset = 0
                            while (offset < current.size) {
                                val tlv = TLV(ArrayTool.subArray(current, offset, current.size))
                                // Each entry occupies its value length plus a type byte and a
                                // length byte. A later entry with the same type overwrites an
                                // earlier one.
                                offset += tlv.length + 2
                                map[tlv.type] = tlv
                            }
                            map[i]?.value
                        } catch (e: Exception) {
                            GNSmartLog.d("BleConfigWifiHelper", e)
                            null
                        }
                    }
                    // Success requires the innermost value's first byte to be 1; any other value,
                    // or no value, counts as a Wi-Fi error.
                    if (value == null || value[0].toInt() != 1) {
                        BleLog.log(this@GNBleConfigProtocol.TAG, "配网失败")
                        callback?.onError(ERROR_SET_WIFI_ERROR)
                        callback = null
                    } else {
                        callback?.onSetWifSuccess()
                    }
                }
                CMD_DEVICE_COMPLETE.toByte() -> {
                    // Either result ends the session, so the callback is cleared after both
                    // branches.
                    if (data[0].toInt() == 1) {
                        BleLog.log(this@GNBleConfigProtocol.TAG, "配网成功")
                        callback?.setNetSuccess()
                    } else {
                        BleLog.log(this@GNBleConfigProtocol.TAG, "配网失败  设备连接wifi失败")
                        callback?.onError(ERROR_BINDING_ERROR)
                    }
                    callback = null
                }
            }
        }

    }
}
