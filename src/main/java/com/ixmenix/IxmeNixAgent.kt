/*
 * Forwards app-level network calls to one shared GNHttpWrapper instance: setup, client
 * credentials, generic requests, login, password reset, captcha and sign-out. The only work done
 * here is in init, which turns the local SchemeExtend into the library's Scheme; every other call
 * passes its arguments through unchanged. Results come back through the HttpEventListener each
 * caller supplies. Only the two commonRequest overloads are @Synchronized, so those two share one
 * lock on this object while the other calls take no lock.
 */
package com.ixmenix

import com.ixmenix.utils.SchemeExtend
import com.dravavia.GNHttpWrapper
import com.dravavia.cloudapi.enums.HttpMethod
import com.dravavia.cloudapi.enums.Scheme
import com.dravavia.listener.HttpEventListener

/**
 * Thin facade: every member forwards to GNHttpWrapper.instance and adds no state of its own.
 */
object IxmeNixAgent {
    /**
     * isDebug and enableLog default to true and isPre to false. appSource has no default and comes
     * after defaulted parameters, so a caller that leaves out isDebug or isPre must pass appSource
     * by name.
     */
    fun init(
        appKey: String,
        appSecret: String,
        scheme: SchemeExtend,
        host: String,
        isDebug: Boolean = true,
        isPre: Boolean = false,
        appSource: String?,
        enableLog: Boolean = true,
    ) {
        GNHttpWrapper.instance.init(
            appKey,
            appSecret,
            when (scheme) {
                // HTTPS and HTTP map to the library values of the same name.
                SchemeExtend.HTTPS -> Scheme.HTTPS
                // Any SchemeExtend value other than HTTPS or HTTP reaches the else branch and is
                // sent as WEBSOCKET.
                SchemeExtend.HTTP -> Scheme.HTTP
                else -> Scheme.WEBSOCKET
            },
            host,
            isDebug,
            isPre,
            appSource,
            enableLog)
    }

    fun setClientIDAndSecret(clientId: String, secret: String) {
        GNHttpWrapper.instance.setClientIDAndSecret(clientId, secret)
    }

    @Synchronized
    fun commonRequest(
        path: String,
        method: HttpMethod,
        pathParams: String?,
        headers: String?,
        bodyParams: String?,
        queryParams: String?,
        body: String?,
        listener: HttpEventListener?
    ) {
        GNHttpWrapper.instance.commonRequest(
            path, method, pathParams, headers, bodyParams, queryParams, body, listener,
        )
    }

    /**
     * Map-based overload. Unlike the string form it has no pathParams argument, so path values
     * must already be in path.
     */
    @Synchronized
    fun commonRequest(
        path: String,
        method: HttpMethod,
        headers: Map<String, String>?,
        bodyParams: Map<String, String>?,
        queryParams: Map<String, String>?,
        body: String?,
        listener: HttpEventListener?
    ) {
        GNHttpWrapper.instance.commonRequest(
            path, method, headers, bodyParams, queryParams, body, listener,
        )
    }

    fun loginWithCaptcha(
        telephone: String?,
        sms: String?,
        listener: HttpEventListener?
    ) {
        GNHttpWrapper.instance.loginWithCaptcha(telephone, sms, listener)
    }

    fun loginWithPassword(
        userName: String?,
        password: String?,
        listener: HttpEventListener?
    ) {
        GNHttpWrapper.instance.loginWithPassword(userName, password, listener)
    }

    fun forgetPassword(
        mobileNo: String?,
        verificationCode: String?,
        loginPwd: String?,
        isCrypt: Boolean,
        listener: HttpEventListener?
    ) {
        GNHttpWrapper.instance.forgetPassword(mobileNo, verificationCode, loginPwd, isCrypt, listener)
    }

    fun getCaptcha(
        telephone: String?,
        action: String?,
        listener: HttpEventListener?
    ) {
        GNHttpWrapper.instance.getCaptcha(telephone, action, listener)
    }

    fun signOut(listener: HttpEventListener?) {
        GNHttpWrapper.instance.signOut(listener)
    }
}
