/*
 * Runs one BLE Wi-Fi provisioning session held in object-wide state. start stores the listener and
 * parameters, derives the device address and connects through GnBle. Incoming frames are matched
 * by command byte and forwarded to the Event listener. sendWifiParam and stop use the address set
 * by start, so start must come first. stop clears the callbacks, disconnects and drops the stored
 * listener, while bindDevice writes to whatever address it is given.
 */
package cn.com.dravavia.ble.bleconfig

import cn.com.dravavia.ble.bean.BleSmartConfigParam
import cn.com.dravavia.utils.HexUtil
import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleUtils
import java.util.UUID

/**
 * Ble配网
 */
object BleConfigSDK {
    /**
     * These are command bytes compared against byte 1 of received frames; CMD_COMPLETE has the
     * same value as the command byte deviceBind puts in its header.
     */
    const val SET_WIFI_STATUS = 0x0C    //设置wifi返回状态
    const val CMD_DEVICE_COMPLETE = 0x15   //通知设备配网结果
    const val CMD_COMPLETE = 0x14      //发送配网成功APP告知设备

    /**
     * These codes are passed to Event.onError: 1 for a connect failure or disconnect, 2 when the
     * Wi-Fi status is not 1, and 3 when the bind result is not 1.
     */
    const val ERROR_CONNECT_ERROR = 0x01
    const val ERROR_SET_WIFI_ERROR = 0x02
    const val ERROR_BINDING_ERROR = 0x03

    private const val TAG = "BleConfig"
    /**
     * This is the key for GnBle write, callback clearing and disconnect; start sets it and stop
     * empties it.
     */
    private var mAddress = ""

    var configParam: BleSmartConfigParam? = null
        private set

    private var event: Event? = null

    //开始配网
    fun start(param: BleSmartConfigParam, event: Event) {
        BleLog.log(TAG, "start:$param")
        this.event = event
        this.configParam = param
        this.mAddress = BleUtils.macToDn(param.mac)
        // The connect callbacks call the start parameter event rather than the field, so stop
        // clearing the field does not silence them, while the frame handlers below read the field
        // and do nothing once stop has run.
        GnBle.connect(param.toConnectDevice(TAG), object : ConnectCallback {
            override fun onConnected() {
                BleLog.log(TAG, "连接设备成功")
                event.onConnected()
            }

            override fun onConnectError(status: ConnectStatus) {
                BleLog.log(TAG, "onConnectError")
                event.onError(ERROR_CONNECT_ERROR)
            }

            override fun onDisconnect() {
                BleLog.log(TAG, "onDisconnect")
                event.onError(ERROR_CONNECT_ERROR)
            }

            override fun onReceiverData(uuid: UUID, msg: ByteArray?) {
                BleLog.log(TAG, "onReceiverData:${HexUtil.bytes2HexStr(msg)}")
                // Frame layout is byte 1 command, byte 3 payload length, and payload from byte 4;
                // for [x, 0x15, x, 0x01, 0x01] the payload is [0x01], which reports success.
                if (msg != null && msg.size >= 4) {
                    val data = ArrayUtils.subArray(msg, 4, 4 + msg[3]) ?: return
                    //收到配网结果回调
                    when (msg[1]) {
                        SET_WIFI_STATUS.toByte() -> {
                            BleLog.log(TAG, "设置wifiSSID成功")
                            // Looks up TLV type 6 and then type -16 inside its value; a first byte
                            // of 1 means the SSID was accepted, and a missing TLV counts as
                            // failure.
                            val value = BleConfigWifiHelper.getValue(data, byteArrayOf(6, -16))
                            if (value != null && value[0] == 1.toByte()) {
                                //成功
                                BleConfigSDK.event?.onSetWifSuccess()
                            } else {
                                //失败
                                BleLog.log(TAG, "配网失败")
                                BleConfigSDK.event?.onError(ERROR_SET_WIFI_ERROR)
                            }
                        }
                        CMD_DEVICE_COMPLETE.toByte() -> {
                            if (data[0] == 1.toByte()) {
                                BleLog.log(TAG, "配网成功")
                                //成功
                                BleConfigSDK.event?.setNetSuccess()
                            } else {
                                BleLog.log(TAG, "配网失败")
                                BleConfigSDK.event?.onError(ERROR_BINDING_ERROR)
                            }
                        }
                    }
                }
            }
        })
    }

    //发送wifi参数
    fun sendWifiParam(param: BleSmartConfigParam) {
        BleLog.log(TAG, "sendWifiParam:$param")
        this.configParam = param
        val wifiData = BleConfigWifiHelper.getWifiData(param)
        GnBle.write(mAddress, wifiData)
    }

    //停止配网
    fun stop() {
        BleLog.log(TAG, "stop")
        GnBle.clearConnectCallback(TAG, mAddress)
        GnBle.disconnected(mAddress)
        mAddress = ""
        this.event = null
    }

    /**
     * 发送绑定码消息
     */
    fun bindDevice(mac: String, code: Int) {
        val bytes = BleConfigWifiHelper.deviceBind(code)
        GnBle.write(mac, bytes)
    }

    interface Event {
        fun onConnected()
        fun onSetWifSuccess()
        fun onError(error: Int)
        fun setNetSuccess()
    }
}
