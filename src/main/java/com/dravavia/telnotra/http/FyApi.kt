/*
 * Enumerates remote API endpoints, each pairing a request path with a version string. Method,
 * authentication flag and timeout fall back to POST, true and 3000 unless an entry overrides them,
 * and no entry here does.
 */
package com.dravavia.telnotra.http

enum class FyApi(
    val path: String, val version: String,
    val method: String = "POST",
    val authentication: Boolean = true,
    val timeout: Int = 3000
) {
    LIST_BINDING_BY_ACCOUNT("/uc/listBindingByAccount", "1.0.8"),
    BIND_DEVICE("/awss/token/user/bind", "1.0.8"),
    UNBIND_DEVICE("/uc/unbindAccountAndDev", "1.0.9"),
    SET_PROPERTIES("/thing/properties/set", "1.0.5"),
    GET_PROPERTIES("/thing/properties/get", "1.0.4"),
    INVOKE_SERVICES("/thing/service/invoke", "1.0.5"),

    //账号分享
    SHARE_DEVICES("/uc/shareDevicesAndScenes", "1.0.8"),

    /**
     * Fetches the share notice list for the account-sharing flow above.
     */
    SHARE_GET_NOTICE_LIST("/uc/getShareNoticeList", "1.0.9"),

    /**
     * Queries devices shared with the user; unlike the other sharing entries, its path sits under
     * /living rather than /uc.
     */
    SHARE_GET_SHARE_DEVICES_LIST("/living/user/device/shared/query", "1.0.2"),

    //设备端账号共享
    LIST_BINDING_BY_DEV("/uc/listBindingByDev", "1.0.6"),

    //解绑接口
    UNBIND_BY_MANAGER("/uc/unbindByManager", "1.0.6"),

    //取消分享
    SHARE_CANCEL("/uc/cancelShare", "1.0.6"),

    //分享确认
    SHARE_CONFIRM("/uc/confirmShare", "1.0.7"),

    //获取账号信息
    USER_QUERY("/user/account/identity/query", "1.0.0"),

    //获取ota最新版本信息
    OTA_GET_FIRMWARE("/living/ota/firmware/file/get", "1.0.0"),

    //发送升级命令
    OTA_START("/living/ota/confirm", "1.0.0"),

    //获取升级进度
    OTA_GET_PROGRESS("/living/ota/progress/get", "1.0.0"),

    //取消升级
    OTA_CANCEL("/living/ota/cancel", "1.0.0"),

    //Token检查
    TOKEN_CHECK("/awss/token/check", "1.0.10")
}
