/*
 * Holds the single-byte command and status codes of the OTA exchange, each labelled by its
 * trailing comment.
 */
package cn.com.dravavia.ble.ota;

public class OTAConstants {
    public static final byte SEND_SUCCESS = 0x00;                  // 读取成功/查询成功
    public static final byte CMD_COMPLETE = 0x14;                  // BLE发送完成/BLE通知设备下载
    public static final byte CMD_DEVICE_COMPLETE = 0x15;           // 设备下载完成
    public static final byte RECEIVER_GET_CMD = 0x0F;              // BLE接收变量采集命令sel=0x0F
    public static final byte SEED_GET_CMD = 0x0D;                  // BLE发送变量响应命令sel=0x0D
    public static final byte CMD_SEND_COMPLETE = 0x25;             // 传输帧 发送完成sel=0x25 F1
    public static final byte FIREWARE_CHECK = 0x26;                // 写固件校验 sel=0x26 F2
    /**
     * This has the same value as RECEIVER_GET_CMD. A byte compared against both constants matches
     * both, so context has to decide which meaning applies, and a switch cannot list both as case
     * labels.
     */
    public static final byte OTA_ERROR = 0x0F;                     // 传输时传输异常
    public static final byte ALLOW_UPDATE = 0x23;                  // 允许开始升级命令
    public static final byte GET_FRAME = 0x24;                     // 读取下一帧命令
    public static final byte GET_OTA_SUCCESS = 0x21;               // 读取OTA成功
    public static final byte GET_OTA_VERSION = 0x20;               // 读取版本号命令
    public static final byte REQUEST_START_OTA = 0x22;             // 请求开启OTA
    public static final byte GET_ABUP_CODE = 0x2A;                 // 读取abup授权码
    public static final byte SEED_ABUP_CODE = 0x2B;                // 响应abup授权码
    public static final byte DATA = 0x2F;                          // 请求修改
}
