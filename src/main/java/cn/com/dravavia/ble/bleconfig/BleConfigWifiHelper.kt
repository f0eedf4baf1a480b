/*
 * Builds and reads the provisioning frames used by BleConfigSDK. The Wi-Fi message nests the
 * credential TLVs inside TLV 6 and is wrapped by BleMessageFactory with command 0x0D and
 * encryption. The bind frame is a hand-built four-byte header plus one byte. getValue and parseTlv
 * read nested TLVs out of device replies, and getBssid, createConfigRandom and createConfigToken
 * produce the bssid, random bytes and token values.
 */
package cn.com.dravavia.ble.bleconfig

import android.content.Context
import android.net.wifi.WifiManager
import cn.com.dravavia.ble.bean.BleSmartConfigParam
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.TLVHelper
import cn.com.dravavia.utils.log.GNSmartLog
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.Utils
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory
import java.security.SecureRandom

object BleConfigWifiHelper {

    private const val TAG = "BleConfigWifiHelper"

    /**
     * wifi参数消息：ssid(TLV 1)与密码(TLV 2)包在TLV 6中，以cmd 0x0D加密组包
     */
    fun getWifiData(ssid: String, pwd: String): ByteArray {
        BleLog.log(TAG, "sendWifi:$ssid")
        // Kotlin's toByteArray() encodes UTF-8, so a non-ASCII SSID or password takes several
        // bytes per character.
        val ssidBytes = TLVHelper.get(1.toByte(), ssid.toByteArray())
        val pwdBytes = TLVHelper.get(2.toByte(), pwd.toByteArray())
        val wifiBytes = TLVHelper.get(6.toByte(), ArrayTool.add(ssidBytes, pwdBytes))
        val data = BleMessageFactory.create().cmd(0x0D).encrypt().payload(wifiBytes).build()
        BleLog.log(TAG, "getWifiData ${HexUtil.bytes2HexStr(data)}")
        return data
    }

    /**
     * wifi参数消息：ssid(TLV 1)、密码(TLV 2)，按配网类型追加bssid(TLV 3)与随机数(TLV 5)，
     * 整体包在TLV 6中，以cmd 0x0D加密组包
     */
    fun getWifiData(config: BleSmartConfigParam): ByteArray {
        BleLog.log(TAG, "sendWifi:$config")
        val ssidBytes = TLVHelper.get(1.toByte(), config.ssid.toByteArray())
        val pwdBytes = TLVHelper.get(2.toByte(), config.password.toByteArray())
        var data = ArrayTool.add(ssidBytes, pwdBytes)
        // TLVs are appended in the order 1, 2, 3, 5; when no bssid is needed, the empty array
        // leaves data unchanged.
        val bssid = if (config.type.needBssid()) {
            TLVHelper.get(3.toByte(), config.bssid)
        } else {
            ByteArray(0)
        }
        data = ArrayTool.add(data, bssid)
        //需要添加随机数
        if (config.type.needRandom()) {
            data = ArrayTool.add(data, TLVHelper.get(5.toByte(), config.random))
        }
        val wifiBytes = TLVHelper.get(6.toByte(), data)
        val finalData = BleMessageFactory.create().cmd(0x0D).encrypt().payload(wifiBytes).build()
        BleLog.log(TAG, "getWifiData ${HexUtil.bytes2HexStr(finalData)}")
        return finalData
    }

    fun deviceBind(code: Int): ByteArray {
        BleLog.log(TAG, "下发配网成功与否到设备,CMD = 0x12")
        val headBytes = byteArrayOf(
            0x11.toByte(),//帧头
            0x14.toByte(),//设置命令
            0x00.toByte(),
            0x01.toByte() //长度
        )
        BleLog.log(TAG, "下发下发配网成功-加密")
        // Only the low 8 bits of code are sent, so 300 becomes 44, and this frame does not go
        // through BleMessageFactory.
        val bindBytes = byteArrayOf(code.toByte())
        return ArrayTool.add(headBytes, bindBytes)
    }

    /**
     * 在bytes中按types逐层获得TLV的值
     */
    fun getValue(bytes: ByteArray, types: ByteArray): ByteArray? {
        try {
            var data: ByteArray? = bytes
            // Each type descends one level: for [6, -16] the value of TLV 6 is parsed again and
            // the value of TLV -16 is returned, while a missing type or any parse exception gives
            // null.
            types.forEach {
                data = parseTlv(data ?: return null)[it]?.value ?: return null
            }
            return data
        } catch (e: Exception) {
            GNSmartLog.d(TAG, e)
            return null
        }
    }

    fun parseTlv(bytes: ByteArray): MutableMap<Byte, TLV> {
        val result = mutableMapOf<Byte, TLV>()
        var index = 0
        // Each record takes 2 header bytes plus its length, so [1, 2, a, b, 3, 0] moves index from
        // 0 to 4 to 6, giving type 1 = [a, b] and an empty type 3; a repeated type keeps only its
        // last record.
        while (index < bytes.size) {
            val tlv = TLV(ArrayTool.subArray(bytes, index, bytes.size))
            index += tlv.length + 2
            result[tlv.type] = tlv
        }
        return result
    }

    fun getBssid(): ByteArray {
        BleLog.log(TAG, "getBssid")
        val wifiManager =
            Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                ?: return ByteArray(0)
        // With no WifiManager or no connected bssid an empty array is returned; otherwise each
        // colon-separated hex pair becomes one byte, so "0a:1b" gives 0x0A, 0x1B.
        val bssid = wifiManager.connectionInfo.bssid ?: return ByteArray(0)
        var index = 0
        val bssidBytes = ByteArray(6)
        bssid.split(":").forEach {
            bssidBytes[index] = it.toInt(16).toByte()
            index++
        }
        BleLog.log(TAG, "getBssid:bssid->${HexUtil.bytes2HexStr(bssidBytes)};$bssid")
        return bssidBytes
    }

    fun createConfigRandom(length: Int = 3): ByteArray {
        val random = ByteArray(length)
        // Fills length bytes, 3 by default, from SecureRandom.
        SecureRandom().nextBytes(random)
        BleLog.log(TAG, "createConfigRandom:${HexUtil.bytes2HexStr(random)}")
        return random
    }

    /**
     * token = bssid + random +password
     * SHA256加密 取前16位
     */
    fun createConfigToken(bssid: ByteArray, random: ByteArray, password: ByteArray): String {
        val tokenBytes = ArrayTool.add(ArrayTool.add(bssid, random), password)
        // Inputs are joined as bssid, random, then password; only the first 16 of the 32 SHA-256
        // bytes are hex-encoded, and an empty string is returned when hashing yields null.
        val sha256 = EncryptUtils.encryptSHA256(tokenBytes) ?: return ""
        val shaToken = HexUtil.bytes2HexStr(ArrayTool.subArray(sha256, 0, 16))
        BleLog.log(TAG, "createConfigToken:token->$shaToken")
        return shaToken
    }
}
