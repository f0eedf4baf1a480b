/*
 * Builds the Wi-Fi provisioning message sent to a device over BLE, and supplies the BSSID and
 * random bytes it may carry. buildWifiData packs the SSID and password as TLV entries and adds the
 * BSSID and random entries only when the bean's Type asks for them. It then wraps all entries in
 * one outer TLV and hands that to the message factory as an encrypted command. getBssid and
 * createRandom run when a BleSmartConfigParamBean is constructed, so the bytes sent here are fixed
 * at that moment.
 */
package com.dravavia.protocol.bleconfig

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.TLVHelper

import com.blankj.utilcode.util.Utils
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory

import java.security.SecureRandom

object BleConfigWifiHelper {

    private val randomSource = SecureRandom()

    fun buildWifiData(config: BleSmartConfigParamBean): ByteArray {
        BleLog.log("BleConfigWifiHelper", "sendWifi:$config")
        var tlvData = ByteArray(0)
        tlvData = ArrayTool.add(tlvData, TLVHelper.get(0x01, config.ssid.toByteArray()))
        tlvData = ArrayTool.add(tlvData, TLVHelper.get(0x02, config.password.toByteArray()))
        if (config.type.needBssid()) {
            tlvData = ArrayTool.add(tlvData, TLVHelper.get(0x03, config.bssid))
        }
        if (config.type.needRandom()) {
            tlvData = ArrayTool.add(tlvData, TLVHelper.get(0x05, config.random))
        }
        // The outer entry's value is the concatenation of the inner entries, so the receiver has
        // to parse two levels.
        tlvData = TLVHelper.get(0x06, tlvData)
        return BleMessageFactory.create().cmd(13).encrypt()
            .payload(tlvData).build().apply {
                BleLog.log("BleConfigWifiHelper", "getWifiData ${HexUtil.bytes2HexStr(this)}")
            }
    }

    fun getBssid(): ByteArray {
        BleLog.log("BleConfigWifiHelper", "getBssid")
        val wifiManager =
            Utils.getApp().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                ?: return byteArrayOf()
        //连接的WIFI信息
        val wifiInfo: WifiInfo = wifiManager.connectionInfo
        //BSSID 是Access Point的 MAC address
        val bssid = wifiInfo.bssid ?: return byteArrayOf()
        // Writes each colon-separated hex pair into the next byte, so "aa:bb:cc:dd:ee:ff" yields
        // 0xAA through 0xFF. With no Wi-Fi service or no BSSID, the result is an empty array
        // instead.
        var i = 0
        return ByteArray(6).apply {
            bssid.split(":").forEach {
                this[i++] = it.toInt(16).toByte()
            }
        }.apply {
            BleLog.log("BleConfigWifiHelper", "getBssid:bssid->${HexUtil.bytes2HexStr(this)};$bssid")
        }
    }

    /**
     * Three bytes drawn from the shared SecureRandom, new on each call.
     */
    fun createRandom(): ByteArray {
        return ByteArray(3).apply {
            randomSource.nextBytes(this)
        }.apply {
            BleLog.log("BleConfigWifiHelper", "createConfigRandom:${HexUtil.bytes2HexStr(this)}")
        }
    }
}
