/*
 * Holds network configuration and account data persisted through MMKVHelper. The store methods
 * save a null as an empty string. getToken and isLogin both treat an empty access token as logged
 * out, and clearToken removes all three keys. getToken returns either Bearer with the stored
 * access token, or Basic with the Base64 of clientID:clientSecret.
 */
package com.dravavia.utils

import cn.com.dravavia.utils.MMKVHelper

/**
 * 网络基础配置
 */
object IxmeNixUtils {

    /**
     * @Description  默认Token为 clientID:clientSecret 的Base64
     */
    var clientID = ""
    var clientSecret = ""

    var hasInitialized: Boolean = false
    var isDebugEnv = false
    var isPreEnv = false

    /**
     * @Description  来源某端
     */
    var appSource: String? = null

    /**
     * @Description 打印接口日志
     */
    var enableLog = true

    fun storeAccessToken(token: String?) {
        MMKVHelper.put(IxmeNixConstant.Account.ACCESS_TOKEN, token ?: "")
    }

    fun storeFreshToken(token: String?) {
        MMKVHelper.put(IxmeNixConstant.Account.REFRESH_TOKEN, token ?: "")
    }

    fun storeUserId(userId: String?) {
        MMKVHelper.put(IxmeNixConstant.Account.USERID, userId ?: "")
    }

    fun getToken(isLogin: Boolean): String {
        val accessToken = MMKVHelper.kv.decodeString(IxmeNixConstant.Account.ACCESS_TOKEN, "") as String
        // Passing isLogin as true forces the Basic client token even when an access token is
        // stored.
        return if (accessToken.isEmpty() || isLogin) {
            genDefaultToken() //匿名用户 or 第三方登录
        } else {
            "Bearer $accessToken" //App登录用户 ACCESS_TOKEN
        }
    }

    fun clearToken() {
        with(MMKVHelper) {
            remove(IxmeNixConstant.Account.ACCESS_TOKEN)
            remove(IxmeNixConstant.Account.REFRESH_TOKEN)
            remove(IxmeNixConstant.Account.USERID)
        }
    }

    /**
     * This is the same read as in getToken: any non-empty stored access token counts as logged in.
     */
    fun isLogin(): Boolean {
        return (MMKVHelper.kv.decodeString(IxmeNixConstant.Account.ACCESS_TOKEN, "") as String).isNotEmpty()
    }

    //appID:appSecret
    private fun genDefaultToken(): String {
        val clientInfo = "$clientID:$clientSecret"
        val base64 = GNBase64.encodeBase64String(clientInfo.toByteArray(Charsets.UTF_8))
        return "Basic $base64"
    }

}
