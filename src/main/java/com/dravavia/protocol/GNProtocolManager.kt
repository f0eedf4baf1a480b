/*
 * Gives out one shared instance for each ProtocolType. GATT, GATT_PROXY and GATT_CONFIG are built
 * lazily on first request, GATT_FILE maps to the GNGattFileProtocol object, and MESH yields null.
 * getProtocolAsType adds a typed cast for callers.
 */
package com.dravavia.protocol

import com.dravavia.protocol.bleconfig.GNBleConfigProtocol
import com.dravavia.protocol.gatt.GNGattFileProtocol
import com.dravavia.protocol.gatt.GNGattProtocol
import com.dravavia.protocol.gatt.GNGattProxyProtocol

/**
 * 此类管理所有协议实例，提供获取协议实例
 */
object GNProtocolManager {
    private const val TAG = "GNProtocolManager"

    /**
     * By default, lazy is synchronized, so concurrent first requests get the same instance.
     */
    private val GATT_PROXY_PROTOCOL by lazy {
        GNGattProxyProtocol()
    }

    private val GATT_PROTOCOL by lazy {
        GNGattProtocol()
    }

    private val GATT_CONFIG_PROTOCOL by lazy {
        GNBleConfigProtocol()
    }

    /**
     * 检测是否是统一的协议
     */
    private fun checkGattProtocol() {
        val gatt = GNGattProtocol::class.java
        if (gatt.superclass == GNProtocol::class.java) {
            getProtocol(ProtocolType.GATT) as GNGattProtocol?
        }
    }


    fun getProtocol(type: ProtocolType): GNProtocol? {
        Log.d(TAG, "获取协议")
        // The when covers every enum value, so a new ProtocolType will not compile until it gets a
        // branch here.
        return when (type) {
            ProtocolType.GATT -> {
                GATT_PROTOCOL

            }
            ProtocolType.GATT_PROXY -> {
                GATT_PROXY_PROTOCOL
            }
            ProtocolType.MESH -> {
                null
            }
            ProtocolType.GATT_CONFIG -> {
                GATT_CONFIG_PROTOCOL
            }
            ProtocolType.GATT_FILE -> {
                GNGattFileProtocol
            }
        }
    }

    /**
     * 按类型获取协议，T 须直接继承 GNProtocol，否则返回 null
     */
    inline fun <reified T : Any> getProtocolAsType(type: ProtocolType): T? {
        val superClass = T::class.java
        // Only T's direct superclass is checked. A class that extends GNProtocol through another
        // subclass returns null.
        if (superClass.superclass != GNProtocol::class.java) {
            return null
        }
        // The reified cast is checked. If the protocol is not a T, it throws ClassCastException
        // and does not return null.
        return (getProtocol(type) ?: return null) as T
    }
}
