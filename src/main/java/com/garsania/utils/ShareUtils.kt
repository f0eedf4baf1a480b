/*
 * Shares plain text either to a WeChat chat through the WeChat open SDK or to QQ through a send
 * intent aimed at its JumpActivity. Each outcome is reported to the optional JavaScript promise as
 * a map holding a string code and a message. "200" means the share was handed off, not that the
 * user finished it, and "100" covers the failure cases. Both methods reject a null or empty
 * message before doing anything else.
 */
package com.garsania.utils

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo

import cn.com.dravavia.utils.log.GNSmartLog

import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.ActivityUtils
import com.dravavia.mggo.R
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object ShareUtils {
    private const val TAG = "ShareUtils"
    private const val PACKAGE_MOBILE_QQ = "com.tencent.mobileqq"

    /**
     * Resolves the promise with code "200" after the send, and with "100" when WeChat is not
     * installed, the message is empty or the send fails.
     */
    fun shareWechat(msg: String?, promise: Promise?) {
        // Any exception from reading the app id, creating the SDK handle or sending is caught here
        // and resolved as "100" with the exception text.
        try {
            val appId = Utils.getApp().getString(R.string.wechat_app_id)
            val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(Utils.getApp(), appId, true)
            iwxapi.registerApp(appId)
            if (!msg.isNullOrEmpty()){
                if (!iwxapi.isWXAppInstalled){
                    promise?.resolve(getWritableMap(100, "Wechat is uninstalled"))
                    return
                }else {
                    val textObj = WXTextObject()
                    textObj.text = msg
                    //用 WXTextObject 对象初始化一个 WXMediaMessage 对象
                    val msgNew = WXMediaMessage()
                    msgNew.mediaObject = textObj
                    //发送文本类型的消息时，title 字段不起作用
                    msgNew.description = msg
                    msgNew.mediaTagName = "gn_msg_for_share_wechat"
                    //构造一个Req
                    val req: SendMessageToWX.Req = SendMessageToWX.Req()
                    // Produces "text" followed by the current time in milliseconds, so each
                    // request gets a distinct transaction id.
                    req.transaction = buildTransaction("text")
                    req.message = msgNew
                    // Targets a chat session rather than the timeline or favourites.
                    req.scene = SendMessageToWX.Req.WXSceneSession
                    iwxapi.sendReq(req)
                }
            } else {
                promise?.resolve(getWritableMap(100, "Message is empty"))
                return
            }
        }catch (e: Exception){
            GNSmartLog.e(TAG, "ShareToWechat with error:$e")
            promise?.resolve(getWritableMap(100, "$e"))
            return
        }
        promise?.resolve(getWritableMap(200, "success"))
    }
    /**
     * Resolves "100" when QQ is not installed or the message is empty, and "200" once the share
     * chooser is started.
     */
    fun shareQQ(msg: String?, promise: Promise?){
        if (!msg.isNullOrEmpty()) {
            if (!isQQInstalled()){
                promise?.resolve(getWritableMap(100, "QQ is uninstalled"))
                return
            }else {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, "分享")
                intent.putExtra(Intent.EXTRA_TEXT, msg)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.component = ComponentName(PACKAGE_MOBILE_QQ, "com.tencent.mobileqq.activity.JumpActivity")
                // Unlike shareWechat, nothing here is caught, so an exception from starting the
                // activity reaches the caller and the promise is left unresolved.
                ActivityUtils.getTopActivity().startActivity(Intent.createChooser(intent, "Share"))
                promise?.resolve(getWritableMap(200, "success"))
            }
        } else {
            promise?.resolve(getWritableMap(100, "Message is empty"))
        }
    }

    /**
     * Checks by exact package name across every package the package manager lists.
     */
    private fun isQQInstalled(): Boolean{
        val pkgMan = Utils.getApp().packageManager
        val installedPackages: List<PackageInfo> = pkgMan.getInstalledPackages(0)
        for (i in installedPackages.indices) {
            if (PACKAGE_MOBILE_QQ == installedPackages[i].packageName) {
                return true
            }
        }
        return false
    }

    private fun getWritableMap(code: Int, msg: String): WritableMap{
        val map = Arguments.createMap()
        // The code is stored as a string, so 200 reaches JavaScript as "200".
        map.putString("code", "$code")
        map.putString("message", msg)
        return map
    }

    private fun buildTransaction(type: String): String {
        return "${type}${System.currentTimeMillis()}"
    }
}
