/*
 * Holds constants for the network layer: HTTP method names, result codes, API paths, storage keys
 * for account data, and event names.
 */
package com.dravavia.utils

/**
 * @Description 网络框架基础配置常量
 */
object IxmeNixConstant {

    internal object Method {
        const val GET = "GET"
        const val POST = "POST"
        const val PUT = "PUT"
        const val DELETE = "DELETE"
    }

    /**
     * Numeric result codes, kept internal so they are visible only within this module.
     */
    internal object Error {
        const val DEFAULT_ERROR = 100
        const val DEFAULT_SUCCESS = 200
        const val INVALID_TOKEN = 9008
        const val INVALID_NETWORK: Int = 1004
    }

    object Path {
        const val FORGOT_PASSWORD = "/v2/auth/password"
        const val GET_SMS_AUTH_CODE = "/v2/auth/code/sms"
        const val LOGIN_WITH_PASSWORD = "/v2/auth/form"
        const val LOGIN_WITH_SMS = "/v1/auth/mobile"
        const val LOGOUT = "/v1/users/logout"
    }

    /**
     * Keys under which IxmeNixUtils stores, reads and removes the access token, refresh token and
     * user id.
     */
    object Account {
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val USERID = "account_user_id"
    }

    object Event {
        const val EVENT_UTILS_CLEAR_CACHE = "gn_utils_clear_cache"
        const val EVENT_LOGIN = "event_login_success"
        const val EVENT_LOGOUT = "event_logout"
    }

}
