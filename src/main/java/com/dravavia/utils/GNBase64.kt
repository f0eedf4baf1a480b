package com.dravavia.utils

import android.util.Base64

object GNBase64 {

    /**
     * Standard Base64 with padding and no line breaks, as an HTTP Basic header wants it.
     */
    @JvmStatic
    fun encodeBase64String(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
}
