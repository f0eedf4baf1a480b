/*
 * Exposes the network agent to React Native JavaScript as the RTNGNNetwork native module. Each
 * Promise-based method calls the matching IxmeNixAgent method and passes it a listener that logs
 * the outcome through GNLog and then settles the promise. onSuccess resolves with the raw result
 * string. onFailed rejects with the numeric code as a string, together with the error message.
 * When promise is null, the outcome is only logged. isLogin is the one synchronous call: it
 * returns IxmeNixUtils.isLogin() directly.
 */
package com.ixmenix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.dravavia.cloudapi.enums.HttpMethod
import com.dravavia.listener.HttpEventListener
import com.dravavia.utils.GNLog
import com.dravavia.utils.IxmeNixUtils

/**
 * The name given here, getName and the package's module info all use NAME, so React Native finds
 * this module under one string.
 */
@ReactModule(name = RTNGNNetworkModule.NAME)
class RTNGNNetworkModule(reactContext: ReactApplicationContext) :
  NativeRTNGNNetworkSpec(reactContext) {

  override fun getName(): String {
    return NAME
  }

  override fun request(
    url: String?,
    parm: String?,
    body: String?,
    method: String?,
    head: String?,
    promise: Promise?
  ) {
    // The method is matched without regard to case. Anything else, including null, rejects the
    // promise and sends nothing. POST and PUT send a JSON body.
    val method = when(method?.uppercase()) {
      "GET" -> HttpMethod.GET
      "POST" -> HttpMethod.POST_BODY_JSON
      "PUT" -> HttpMethod.PUT_BODY_JSON
      "DELETE" -> HttpMethod.DELETE
      else -> {
        promise?.reject("UNSUPPORTED_METHOD", "Unsupported HTTP method")
        return
      }
    }
    // A null url becomes an empty path. The string overload receives null pathParams and null raw
    // body. head is passed as headers, body goes into the bodyParams slot and parm goes into
    // queryParams.
    IxmeNixAgent.commonRequest(url ?: "",
      method,
      null,
      head,
      body,
      parm,
      null,
      object : HttpEventListener {
        override fun onSuccess(url: String, resultStr: String) {
          GNLog.d("call success: $url, $resultStr")
          promise?.resolve(resultStr)
        }

        override fun onFailed(code: Int, url: String, eMsg: String?) {
          GNLog.e("call failed: $url, $eMsg")
          // Promise.reject takes a String code, so a numeric failure such as 401 reaches
          // JavaScript as "401".
          promise?.reject(code.toString(), eMsg)
        }
    })
  }

  /**
   * Same resolve and reject pattern as request. The JS name telphone is passed on as the agent's
   * telephone.
   */
  override fun loginWithCaptcha(telphone: String?, sms: String?, promise: Promise?) {
    IxmeNixAgent.loginWithCaptcha(telphone, sms, object : HttpEventListener {
      override fun onSuccess(url: String, resultStr: String) {
        GNLog.d("call success: $url, $resultStr")
        promise?.resolve(resultStr)
      }

      override fun onFailed(code: Int, url: String, eMsg: String?) {
        GNLog.e("call failed: $url, $eMsg")
        promise?.reject(code.toString(), eMsg)
      }
    })
  }

  override fun loginWithPassword(userName: String?, pwd: String?, promise: Promise?) {
    IxmeNixAgent.loginWithPassword(userName, pwd, object : HttpEventListener {
      override fun onSuccess(url: String, resultStr: String) {
        GNLog.d("call success: $url, $resultStr")
        promise?.resolve(resultStr)
      }

      override fun onFailed(code: Int, url: String, eMsg: String?) {
        GNLog.e("call failed: $url, $eMsg")
        promise?.reject(code.toString(), eMsg)
      }
    })
  }

  override fun forgetPassword(
    mobileNo: String?,
    verificationCode: String?,
    loginPwd: String?,
    isCrypt: Boolean,
    promise: Promise?
  ) {
    // isCrypt is passed through unchanged to the agent together with the new password.
    IxmeNixAgent.forgetPassword(
      mobileNo,
      verificationCode,
      loginPwd,
      isCrypt,
      object : HttpEventListener {
        override fun onSuccess(url: String, resultStr: String) {
          GNLog.d("call success: $url, $resultStr")
          promise?.resolve(resultStr)
        }

        override fun onFailed(code: Int, url: String, eMsg: String?) {
          GNLog.e("call failed: $url, $eMsg")
          promise?.reject(code.toString(), eMsg)
        }
      })
  }

  override fun getCaptcha(telphone: String?, action: String?, promise: Promise?) {
    IxmeNixAgent.getCaptcha(telphone, action, object : HttpEventListener {
      override fun onSuccess(url: String, resultStr: String) {
        GNLog.d("call success: $url, $resultStr")
        promise?.resolve(resultStr)
      }

      override fun onFailed(code: Int, url: String, eMsg: String?) {
        GNLog.e("call failed: $url, $eMsg")
        promise?.reject(code.toString(), eMsg)
      }
    })
  }

  override fun signOut(promise: Promise?) {
    IxmeNixAgent.signOut(object : HttpEventListener {
      override fun onSuccess(url: String, resultStr: String) {
        GNLog.d("call success: $url, $resultStr")
        promise?.resolve(resultStr)
      }

      override fun onFailed(code: Int, url: String, eMsg: String?) {
        GNLog.e("call failed: $url, $eMsg")
        promise?.reject(code.toString(), eMsg)
      }
    })
  }

  /**
   * Answers synchronously with no promise and no listener. Any network work is left to
   * IxmeNixUtils.
   */
  override fun isLogin(): Boolean {
    return IxmeNixUtils.isLogin()
  }

  companion object {
    const val NAME = "RTNGNNetwork"
  }
}
