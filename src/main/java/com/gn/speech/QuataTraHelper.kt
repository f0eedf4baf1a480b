package com.gn.speech

import cn.com.dravavia.utils.MMKVHelper
import cn.com.dravavia.utils.ThreadHelper
import com.gn.speech.bean.SpeechOpenAuthParam
import com.gn.speech.http.QuataTraProxyApi
import com.gn.speech.http.SpeechApi
import com.gn.speech.model.LoginListener
import com.gn.speech.util.QuataTraTools
import com.gn.speech.util.QuataTraUtil
import kotlinx.coroutines.Dispatchers

/**
 * The voice account of a device: links the logged-in user to the voice platform for one device
 * (iotId), and undoes it. Login takes these steps in turn, and the first that fails ends it:
 * the user's voice token from the app's server; the voice platform's check of that token, which
 * answers an authorization code for a PKCE challenge, the voice user id and its access token; the
 * skill's version (asked from the platform when not given) and the voice token handed to the
 * skill; the device's authorization at the app's server with the code and its verifier.
 */
object QuataTraHelper {
    private const val TAG = "QuataTraHelper"

    /** The device whose voice account is logged in. */
    private const val KEY_LOGIN_IOT_ID = "speech_login_iot_id"

    private var clientId = ""

    /**
     * Settings: the app's client id at the voice platform and the platform's base URL.
     */
    fun init(speechClientId: String, platformUrl: String) {
        clientId = speechClientId
        QuataTraProxyApi.baseUrl = platformUrl
    }

    fun getSpeechClientId(): String = clientId

    fun isLogin(): Boolean = !MMKVHelper.kv.decodeString(KEY_LOGIN_IOT_ID, "").isNullOrEmpty()

    /**
     * Calls back once, on a background thread: 200 and "success", or 100 and the step that failed.
     */
    fun login(param: SpeechOpenAuthParam, listener: LoginListener) {
        ThreadHelper.launch(Dispatchers.IO) {
            val error = authorize(param)
            Log.d(TAG, "login ${param.iotId}: ${error ?: "success"}")
            if (error == null) {
                MMKVHelper.put(KEY_LOGIN_IOT_ID, param.iotId)
                listener.onResult(200, "success")
            } else {
                listener.onResult(100, error)
            }
        }
    }

    private suspend fun authorize(param: SpeechOpenAuthParam): String? {
        val token = SpeechApi().getToken(clientId) ?: return "no voice token"
        val verifier = QuataTraTools.genCodeVerifier()
        val answer = QuataTraProxyApi.idVerify(
            param.userId, token.access_token, QuataTraTools.genCodeChallenge(verifier)
        ) ?: return "identity not verified"
        val bundle = QuataTraUtil.getBundle(answer)
        param.authCode = bundle.getString("code") ?: return "no authorization code"
        param.speechUserId = bundle.getString("userId") ?: return "no voice user"
        param.codeVerifier = verifier
        val version = param.skillVersion.ifEmpty {
            QuataTraProxyApi.getSkillVersionById(param.skillId)?.takeIf { it.isSuccess() }?.data?.version
                ?: return "skill not found"
        }
        if (!QuataTraProxyApi.updateSmartHomeTokenInfo(
                "Bearer " + bundle.getString("accessToken"), param.speechUserId,
                param.skillId, version, param.productId, token
            )
        ) return "skill not linked"
        if (!SpeechApi().authenticationAsync(param)) return "device not authorized"
        return null
    }

    /**
     * Forgets the login at once; the app's server is told in the background.
     */
    fun logout() {
        val iotId = MMKVHelper.kv.decodeString(KEY_LOGIN_IOT_ID, "") ?: ""
        MMKVHelper.remove(KEY_LOGIN_IOT_ID)
        if (iotId.isEmpty()) return
        ThreadHelper.launch(Dispatchers.IO) {
            Log.d(TAG, "logout $iotId: ${SpeechApi().logoutAsync(iotId)}")
        }
    }
}
