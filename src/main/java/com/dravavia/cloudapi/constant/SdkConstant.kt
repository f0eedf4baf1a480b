package com.dravavia.cloudapi.constant

import java.nio.charset.Charset

object SdkConstant {
    /**
     * Encoding of request and response bodies.
     */
    @JvmField
    val CLOUDAPI_ENCODING: Charset = Charsets.UTF_8
}
