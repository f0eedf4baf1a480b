/*
 * Token login payload; isValid only checks that access_token is neither null nor empty.
 */
package com.dravavia.bean

data class LoginBean(
    var access_token: String? = "",
    var refresh_token: String? = "",
    var token_type: String? = "",
    var openid: Long = 0
) {
    fun isValid(): Boolean {
        return !access_token.isNullOrEmpty()
    }
}
