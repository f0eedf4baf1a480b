package cn.com.dravavia.ble.ota.bean

import cn.com.dravavia.ble.ota.utils.VersionUtils

import com.dravavia.bluetooth.utils.BleUtils

/**
 * Equality, hashCode and the generated copy only cover constructor parameters, so authCode and
 * rssi never take part.
 */
data class FirmwareInfo(
    var mac: String = "",   //设备MAC
    val url: String = "",   //固件文件下载地址
    val sign: Int? = 0xFFFF,   //固件文件唯一标识符
    val version: String,    //固件版本号
    val type: Int = 0,  //固件类型
    val upgradeMode: Int = 0,   //升级模式
    val iotId: String = "",
    val pid: Int = 0,
    var timeoutInMinutes: Int = 10  // OTA 最长回执处理时间（超时强制任务结束,单位min）
) {

    /**
     * Lets Java callers pass six values. iotId becomes "", pid becomes 0 and the timeout becomes
     * 10 minutes.
     */
    constructor(

        mac: String,   //设备MAC
        url: String,   //固件文件下载地址
        sign: Int,   //固件文件唯一标识符
        version: String,    //固件版本号
        type: Int,  //固件类型
        upgradeMode: Int  //升级模式
    ) : this(mac, url, sign, version, type, upgradeMode, "", 0, 10)


    /**
     * 授权码
     */
    var authCode: Byte = 0

    /**
     * 扫描到的此设备的信号强弱
     */
    var rssi: Int = -100

    /**
     * 获取蓝牙名
     *
     * @return 蓝牙名
     */
    val deviceName: String
        get() = BleUtils.macToDn(mac)

    /**
     * 获取固件类型
     *
     * @return int 类型
     */
    val modelType: Int
        get() = type

    /**
     * 获取版本 Int 格式
     */
    val updateVersion: Int
        get() = VersionUtils.strVersionToIntVersion(version)

    /**
     * 获取信息的字符串形式
     *
     * @return String
     */
    fun getStringInfo(): String {
        return "FirmwareInfo:device=" + deviceName + ",rssi=" + rssi
    }

    /**
     * 超时时间（为 0 时重置为 10 分钟）
     */
    val timeout: Long get() {
        // A zero timeout is written back as 10, so the object itself changes. With 10 the result
        // is 10 * 60 * 1000 = 600000 ms.
        if (timeoutInMinutes == 0) {
            timeoutInMinutes = 10
        }
        return timeoutInMinutes * 60 * 1000L
    }

    /**
     * 复制固件信息（不包含 authCode 与 rssi）
     */
    fun copy(): FirmwareInfo {
        // The returned object starts with authCode 0 and rssi -100 again.
        return FirmwareInfo(mac, url, sign, version, type, upgradeMode, iotId ?: "", pid, timeoutInMinutes)
    }


    /**
     * 连接超时时长
     */
    val connectTimeout: Long
        get() = 30 * 1000L
}
