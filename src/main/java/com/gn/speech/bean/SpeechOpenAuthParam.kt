/*
 * Holds the identifiers for authorizing an IoT device with the speech service and maps them onto a
 * SpeechApi.AuthorizeDevice request; the auth fields are filled in after construction and before
 * conversion.
 */
package com.gn.speech.bean

import cn.com.dravavia.utils.MMKVHelper
import com.gn.speech.QuataTraHelper
import com.gn.speech.http.SpeechApi

data class SpeechOpenAuthParam(
    val iotId: String = "",
    val productId: String = "",
    val skillId: String = "",
    val skillVersion: String = "",
    val clientId: String = ""
) {

    val userId = MMKVHelper.kv.decodeString("account_user_id", "")!!
    /**
     * Properties declared in the body are left out of the data class's equals, hashCode and copy,
     * so a copy starts with these empty.
     */
    var authCode = ""
    var codeVerifier = ""
    /**
     * Sent as the request's userId.
     */
    var speechUserId = ""

    fun toAuthorizeDevice(): SpeechApi.AuthorizeDevice {
        // clientId here comes from QuataTraHelper, not the constructor; set authCode, codeVerifier
        // and speechUserId beforehand.
        return SpeechApi.AuthorizeDevice(
            iotId = iotId, clientId = QuataTraHelper.getSpeechClientId(), userId = speechUserId,
            authCode = authCode, codeVerifier = codeVerifier
        )
    }
}
