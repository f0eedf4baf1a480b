/*
 * Holds the inputs for setting up Wi-Fi on a BLE device: an address, a pid, network credentials,
 * and optional bssid and random bytes. Type signals whether the bssid and random bytes are needed.
 * The token is rebuilt on each read from bssid, random and the password bytes. The address is
 * mapped to a MAC when a ConnectDevice is built. Equality and hashing use only address, pid, bssid
 * and random, so params that differ in ssid, password or type compare equal.
 */
package cn.com.dravavia.ble.bean

import cn.com.dravavia.ble.bleconfig.BleConfigWifiHelper

import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.utils.BleUtils

/**
 * 配网参数都封装到这个类中
 */

data class BleSmartConfigParam(
    val address: String,
    val pid: Int,
    val ssid: String,
    //不为null，或者为""
    val password: String,
    val bssid: ByteArray = byteArrayOf(),
    val random: ByteArray = byteArrayOf(),
    val type: Type = Type.DEFAULT
) {
    /**
     * Each constant records whether bssid and random are required; DEFAULT needs neither, while
     * both token kinds need both.
     */
    enum class Type(private val bssid: Boolean, private val random: Boolean) {
        DEFAULT(false, false),
        TOKEN(true, true),
        TOKEN_SET_WIFI_INFO(true, true);

        fun needBssid() = bssid
        fun needRandom() = random
    }

    /**
     * The password is encoded as UTF-8 before being combined with bssid and random, and nothing is
     * cached between reads.
     */
    val token: String get() = BleConfigWifiHelper.createConfigToken(bssid, random, password.toByteArray())
    val mac: String get() = BleUtils.dnToMac(address)

    fun toConnectDevice(tag: String): ConnectDevice {
        val device = ConnectDevice(mac, tag, pid)
        if (random.isNotEmpty()) device.isGreenWay()
        return device
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleSmartConfigParam

        // The byte arrays are compared by content rather than by reference, which the generated
        // data-class equality would not do.
        if (!bssid.contentEquals(other.bssid)) return false
        if (!random.contentEquals(other.random)) return false
        if (address != other.address) return false
        if (pid != other.pid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = bssid.contentHashCode()
        result = 31 * result + random.contentHashCode()
        result = 31 * result + address.hashCode()
        result = 31 * result + pid
        return result
    }
}
