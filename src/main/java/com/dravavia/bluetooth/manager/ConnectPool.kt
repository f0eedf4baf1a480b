/*
 * Keeps one ProtocolLayer per device in a concurrent map, keyed by the address after
 * BleUtils.dnToMac. Entries are added by putConnect and removed by disconnect, which only drops
 * the entry and never calls disconnected on it. On first use the object subscribes to two
 * LiveEventBus keys. A Bluetooth STATE_OFF event calls disconnected on every entry and then
 * empties the pool.
 */
package com.dravavia.bluetooth.manager

import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.Observer
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import java.util.concurrent.ConcurrentHashMap

/**
 * 连接池
 */
object ConnectPool {
    private const val tag = "ConnectPool"
    private val pool: ConcurrentHashMap<String, ProtocolLayer> = ConcurrentHashMap()

    /**
     * 断开连接
     */
    fun disconnect(address: String) {
        BleLog.log(tag,"断开连接:$address")
        pool.remove(BleUtils.dnToMac(address))
    }

    /**
     * 加入链接池
     */
    internal fun putConnect(proxy: ProtocolLayer){
        BleLog.log(tag,"新建连接:${proxy.address}")
        // Replaces any existing entry that maps to the same key.
        pool[BleUtils.dnToMac(proxy.address)] = proxy
    }

    /**
     * 获取连接
     */
    internal fun getConnect(address: String): ProtocolLayer? {
        val device = BleUtils.dnToMac(address)
        val temp = pool[device]
        BleLog.log(tag,
            "获取连接:$address isConnected? ${temp?.isConnected() ?: "不存在连接"}")
        return temp
    }

    internal fun getAllConnect(): List<ProtocolLayer> {
        // Copies the values into a new list, so callers can iterate while the map changes.
        return pool.values.toMutableList()
    }

    /**
     * Runs once, when the object is first accessed; the observeForever registrations are never
     * removed here.
     */
    init {
        // 断开连接监听
        LiveEventBus.get("BLE_DEVICES_DISCONNECT_EVENT", String::class.java).observeForever(Observer<String> {
            // Only logs; a device disconnect event leaves the pool unchanged.
            BleLog.log(tag,"检测到断开连接 $it")
        })

        // 蓝牙状态
        LiveEventBus.get("BLUETOOTH_ACTION_STATE_CHANGED", Int::class.javaObjectType).observeForever(Observer<Int> {
            BleLog.log(tag,"蓝牙状态发生变化 $it")
            when (it) {
                BluetoothAdapter.STATE_OFF -> {
                    // 关闭蓝牙时，等同于全部断开
                    getAllConnect().forEach {p->p.disconnected()}
                    pool.clear()
                }
            }
        })
    }

}
