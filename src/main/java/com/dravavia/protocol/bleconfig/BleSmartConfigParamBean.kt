/*
 * Holds the parameters of one BLE Wi-Fi provisioning attempt and derives a token from them.
 * Constructing an instance reads the phone's current BSSID and draws three random bytes whatever
 * the Type, so two beans with equal constructor arguments still get different random bytes. Type
 * decides which of these bytes BleConfigWifiHelper.buildWifiData sends. getToken hashes the same
 * bytes with the password, so a token matches only the message built from the same instance.
 */
package com.dravavia.protocol.bleconfig

import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ArrayTool

import com.blankj.utilcode.util.EncryptUtils
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.protocol.Log

data class BleSmartConfigParamBean(
    val address: String,
    val ssid: String,
    val password: String,
    val type: Type = Type.DEFAULT,
) {

    /**
     * Empty when the Wi-Fi service or the connection info gives no BSSID; getToken then hashes
     * only the random bytes and the password.
     */
    val bssid: ByteArray = BleConfigWifiHelper.getBssid()
    val random: ByteArray = BleConfigWifiHelper.createRandom()

    enum class Type(private val bssid: Boolean, private val random: Boolean) {
        //默认模式只设置wifi的账号密码
        DEFAULT(bssid = false, random = false),
        //token模式根据wifi信息生成token
        TOKEN(bssid = true, random = true),
        TOKEN_SET_WIFI_INFO(bssid = true, random = true),

        ;

        // The flags are set per constant: DEFAULT needs neither, and both TOKEN modes need both.
        fun needBssid(): Boolean {
            return bssid
        }

        fun needRandom(): Boolean {
            return random
        }
    }


    fun getToken(): String {
        Log.d("BleSmartConfigParamBean", "getToken")
        //BSSID 是Access Point的 MAC address
        val bssid: ByteArray = bssid
        //随机数
        val random: ByteArray = random
        // wifi密码
        val password: ByteArray = password.toByteArray()
        return try {
            // The token is the first 16 bytes of SHA-256 over bssid + random + password, written
            // as hex. It is empty if the hash returns null, and the fixed failure text if anything
            // throws.
            val bs = EncryptUtils.encryptSHA256(ArrayTool.add(ArrayTool.add(bssid, random), password))
            if (bs == null){
                ""
            }else{
                HexUtil.bytes2HexStr(ArrayTool.subArray(bs, 0, 16))
                    .apply {
                        BleLog.log("BleConfigWifiHelper", "createConfigToken:token->$this")
                    }
            }
        } catch (e: Exception) {
            BleLog.d("BleConfigWifiHelper", e)
            "失败"
        }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BleSmartConfigParamBean

        if (!bssid.contentEquals(other.bssid)) return false
        if (!random.contentEquals(other.random)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ssid.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + bssid.contentHashCode()
        result = 31 * result + random.contentHashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    // 密码不输出到日志
    override fun toString(): String {
        return "BleSmartConfigParamBean(address=$address, ssid=$ssid, password=***, type=$type)"
    }


}
