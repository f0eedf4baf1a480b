package com.garsania.utils

import java.security.MessageDigest

/**
 * Password hashing for RTNGNUtil.encryptShaPwd: SHA-256 of the UTF-8 bytes, as 64 lower-case hex
 * digits.
 */
object GNSignUtil {
    fun encryptPwd(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
