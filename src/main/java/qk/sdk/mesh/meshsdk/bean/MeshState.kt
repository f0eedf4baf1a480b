/*
 * Lists SDK status and error states, each pairing a message with a numeric code. The code defaults
 * to -1, but every entry here passes its own. Codes are grouped by leading digit: 1xx for SDK
 * setup, 2xx for connection, bonding and key binding, 3xx for provisioning steps, 4xx for nodes,
 * models and elements, 5xx for keys, and 6xx for groups.
 */
package qk.sdk.mesh.meshsdk.bean

import no.nordicsemi.android.mesh.utils.MeshAddress

/**
 * MeshSDK错误类型包
 */
enum class MeshState(var msg:String, var code:Int = -1) {

    COMMON_SUCCESS("success",200),
    /**
     * The fail and timeout codes extend the success code 200 with a suffix, so they stay distinct
     * from it.
     */
    COMMON_FAIL("fail",200400),
    TIME_OUT("请求超时",200401),

    //btSDK相关状态
    SDK_NOT_INIT("MeshSDK未初始化",101),
    CONNECT_NOT_EXIST("请先建立连接",103),
    BLE_NOT_AVAILABLE("蓝牙未开启",104),
    PARAM_EMPTY("参数为空",107),

    //连接相关
    CONNECTING("连接中",201),
    DISCOVERED_SERVICE("已发现服务",202),
    DEVICE_CONNECTED("蓝牙已连接",203),
    RECONNETCING("正在重连",205),
    DISCONNECTING("正在断开连接",206),
    DISCONNECTED("连接已断开",207),
    /**
     * This shares the 207 prefix with DISCONNECTED, and the extra digits keep the two codes apart.
     */
    DISCONTINUE_CONNECT("中断连接",207001),

    PROVISION_FAILED("provision failed", 208400),
    PROVISION_STARTED_EXISTS("未断开mesh连接", 208401),

    STOP_CONNECT("stop connect", 209),
    CONNECT_ENABLED("connect enabled", 210),

    DEVICE_NOT_SUPPORTED("device not supported",211),
    DEVICE_BONDED("device bonded",212),
    DEVICE_BOND_FAILED("device bond failed", 213),
    BIND_APP_KEY_FAILED("bind key fail", 214),

    //Provisioning
    PROVISIONING_UNICAST_ADDRESS_IS_NULL("节点单播地址为空",303),
    PROVISIONING_UNICAST_ADDRESS_USED("节点单播地址已被使用",304),
    /**
     * The message text is built at class initialization from the library's default unicast
     * address. The upper bound 32767 (0x7FFF) is the largest unicast address in Bluetooth mesh.
     */
    PROVISIONING_UNICAST_ADDRESS_INVALID("节点单播地址无效，有效区间为["+MeshAddress.DEFAULT_UNICASET_ADDRESS+"-32767]",305),
    PROVISIONING_AUTHENTICATION_INPUT_WAITING("等待输入认证信息",306),
    PROVISIONING_CONFIRMATION_RECEIVED("收到设备认证信息" , 307),
    PROVISIONING_RANDOM_RECEIVED("收到设备random认证信息" , 308),
    PROVISIONING_OOB_CALLBACK("使用oob认证，请使用MapCallback" , 309),

    //添加node
    CONNECT_PROVISIONED_NODE_UPDATE("匹配节点更新", 401),
    PROVISION_UNICAST_UNABLED("节点已被provision，请先删除本地存储",402),
    NODE_IDENTIFY_FAIL("节点认证失败",403),

    //node
    NODES_EMPTY("节点列表为空" , 404),
    NODE_NOT_EXIST("节点不存在", 405),
    MODEL_NOT_EXIST("model不存在", 406),
    ELEMENT_NOT_EXIST("element不存在", 407),
    NODE_UUID_EMPTY("uuid为空", 408),

    NET_KEY_DELETE_FAILED("netKey正在使用中，需先删除netKey对应的设备" , 501),
    NET_KEY_NOT_EXIST("netKey不存在", 502),
    NET_KEY_IS_NULL("networkKey is null", 503),

    APP_KEY_IS_NULL("applicationKey is null", 504),
    APP_KEY_DELETE_FAILED("appKey正在使用中，需先删除appKey对应的设备",505),
    NET_KEY_EXIST("netKey已存在" , 506),
    APP_KEY_EXIST("appKey已存在" , 507),


    GROUP_NOT_EXIST("group群组不存在", 601),
}
