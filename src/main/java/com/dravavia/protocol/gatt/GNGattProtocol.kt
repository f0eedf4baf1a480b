/*
 * Connects a GATT device link to the protocol layer. Every write first registers one shared
 * connection callback for the address, filed under the protocol type's name, and then passes the
 * bytes to GnBle. Data coming back through that callback reaches onReceiveData. It first fires and
 * drops any pending acknowledgement keyed by command and sequence nibble. It then turns command 1
 * packets into a "properties" event through the schema. Connection errors, disconnects and the
 * adapter turning off all become "disconnect" events.
 */
package com.dravavia.protocol.gatt

import android.bluetooth.BluetoothAdapter
import cn.com.dravavia.utils.callback.GNBody
import cn.com.dravavia.utils.callback.GNCallback
import cn.com.dravavia.utils.eventbus.GnEventBus
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.callback.GattConnectCallback
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory
import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.protocol.GNProtocol
import com.dravavia.protocol.ProtocolType
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.UUID

open class GNGattProtocol : GNProtocol() {

    /**
     * Pending replies keyed "<reply cmd>-<low nibble of byte 0>". An entry is removed when a
     * matching packet arrives, and storing the same key again replaces the earlier callback.
     */
    val ackCallbacks = LinkedHashMap<String, AckCallBack>()


    //链接回调
    private val gattCallBack = object : GattConnectCallback() {
        override fun onConnected(mac: String) {
        }

        override fun onConnectError(mac: String, status: ConnectStatus) {
            // The disconnect event carries the mac of the device whose connection failed.
            sendEvent("disconnect", mac, JSONObject(), "断开连接",100)
        }

        override fun onDisconnect(mac: String) {
            sendEvent("disconnect", mac, JSONObject(), "断开连接",100)
        }

        override fun onReceiverData(mac: String, uuid: UUID, bs: ByteArray?) {
            onReceiveData(mac, uuid, bs)
        }
    }

    init {
        GnEventBus.observeForever<Int>("BLUETOOTH_ACTION_STATE_CHANGED",::onBluetoothStateChanged)
    }

    /**
     * 蓝牙状态变化回调
     * @param state Int
     */
    private fun onBluetoothStateChanged(state: Int) {
        //蓝牙关闭
        if (BluetoothAdapter.STATE_TURNING_OFF == state) {
            BleLog.d(TAG, "蓝牙关闭;通知断开连接(通知所有的已连接设备)")
            for (mac in GnBle.getAllConnectDevice()) {
                sendEvent("disconnect", mac, JSONObject(), "蓝牙关闭,断开连接",100)

            }
        }
    }

    /**
     * 获取协议类型
     * @return ProtocolType GATT
     */
    override val type: ProtocolType get() {
        return ProtocolType.GATT
    }
    /**
     * 写数据
     * @param address String 目标地址
     * @param request ByteArray 请求
     */
    fun write(address: String, request: ByteArray) {
        // Registering on every write routes data received for this address back to onReceiveData.
        GnBle.addCallback(type.name, address, gattCallBack)
        GnBle.write(address, request)
    }

    /**
     * 写数据无回应
     * @param address String 目标地址
     * @param request ByteArray 请求
     */
    fun writeNoResp(address: String, request: ByteArray) {
        GnBle.addCallback(type.name, address, gattCallBack)
        GnBle.writeNoResp(address, request)
    }

    /**
     * 写数据
     * @param address 目标地址
     * @param data 请求
     * @param needResponse 是否需要回应
     * @param startIndex 起始位置
     */
    fun write(address: String, data: ByteArray,needResponse: Boolean = false, startIndex: Int = 0) {
        GnBle.addCallback(type.name, address, gattCallBack)
        GnBle.write(address, data, needResponse, startIndex)
    }

    /**
     * 数据接收
     * @param mac String 目标地址
     * @param uuid UUID  目标特征
     * @param bs ByteArray 数据
     */
    open fun onReceiveData(mac: String, uuid: UUID, bs: ByteArray?) {
        // Packets shorter than 4 bytes are dropped before any ack lookup. Byte 1 is the command
        // and the low nibble of byte 0 is the sequence, so bs = [0x25, 0x03, ...] consumes key
        // "3-5".
        if (bs == null || bs.size < 4) return
        val cmd = bs[1].toInt()
        ackCallbacks.remove("$cmd-${bs[0].toInt() and 0x0F}")?.onAck(bs)
        // Only command 1 is parsed, and a null or empty parse result sends no event.
        if (cmd == 1) {
            val data = mSchema?.parse(bs)
            if ((data?.length() ?: 0) > 0) {
                sendEvent("properties", BleUtils.toDeviceName(mac), data!!, "收到事件")
            }
        }
    }



    fun sendJsonMessage(
        target: String,
        message: JSONObject,
        callback: GNCallback<JSONObject>
    ) {
    }


    open fun sendMessageWithMac(
        target: String,
        param: HashMap<String, Any>,
        callBack: GNCallback<JSONObject>
    ){
        // {"Properties": {identifier: value}} (or "Services") through the schema: attrType (2) + value
        val payload = mSchema?.encode(param) ?: byteArrayOf()
        if (payload.isEmpty()) BleLog.e(TAG, "sendMessageWithMac: encode fail schema($mSchema) param($param)")
        // A command 2 request is answered by command 3 with the same low nibble of byte 0, hence
        // the key built from send[0]. The callback is stored before writing, so a fast reply still
        // finds it.
        val send = BleMessageFactory().cmd(2.toByte()).encrypt().payload(payload).build()
        ackCallbacks["3-${send[0].toInt() and 0x0F}"] =
            AckCallBack { GNBody(JSONObject(), 200, "", target, "").call(callBack) }
        write(target, send)
    }


    fun interface AckCallBack{
        fun onAck(bytes: ByteArray)
    }



}
