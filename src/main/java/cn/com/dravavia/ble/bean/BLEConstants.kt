package cn.com.dravavia.ble.bean

internal object BLEConstants {
    // PULL PACKAGE
    const val OPCODE_PULL = 0x00DE0712
    // 标识正常
    const val CMD_EVENT: Byte = 0x01
    // 改变成功，确认应答
    const val CMD_SEND_REQUEST: Byte = 0x02
    const val CMD_SEND_ACK: Byte = 0x03


    // 事件
    const val CMD_BUBBLING_EVENT: Byte = 12
    // 下发应答
    const val CMD_BUBBLING: Byte = 13
    /**
     * This is 14, one above CMD_BUBBLING; toByte is needed because Byte plus Int gives an Int.
     */
    const val CMD_BUBBLING_ACK: Byte = (CMD_BUBBLING + 1).toByte()

    // PUSH PACKAGE
    const val OPCODE_PUSH = 0x00DF0712

    // 发起授权请求 4字节随机数
    const val CMD_AUTH_RANDOM_REQUEST = 16
    // 设备密文 64字节
    const val CMD_AUTH_CIPHER_ECHO = 17

    // 授权结果确认请求 授权成功写入随机16字节长度蓝牙特征值
    const val CMD_AUTH_RESULT_REQUEST = 18
    // 服务器校验授权结果：123 --- OK
    const val CMD_AUTH_RESULT_ECHO = 19

    // 终端添加结果通知 成功写入1，失败写入0
    const val CMD_ADD_RESULT_REQUEST: Byte = 20
    /**
     * These two are Byte, while the auth and version codes are Int. In each request and echo pair,
     * the echo is the request plus one.
     */
    const val CMD_ADD_RESULT_ECHO: Byte = 21

    // 获取固件版本（U16）
    const val CMD_GET_VERSION_REQUEST = 32
    const val CMD_GET_VERSION_ECHO = 33




    /*PULL*/
    // get指令封装
    const val OPCODE_GET = 0x00D00712
    // set 指令封装
    const val OPCODE_SET = 0x00D10712
    // 确认应答
    const val OPCODE_ACK = 0x00D30712

    /*PUSH*/
    // 设备事件
    const val OPCODE_EVENT = 0x00D40712

    const val TYPE_08: Byte = 0x08

}
