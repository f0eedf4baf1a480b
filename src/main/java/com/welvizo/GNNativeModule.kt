/*
 * Exposes a React Native module that lets JavaScript query and control a player view by its view
 * tag. Each method resolves the tag to a WelviZo view through the Fabric UI manager, calls the
 * player, and resolves the promise with a map holding code, type and result. No method rejects the
 * promise, so failures appear only in the code field. When no view is found, position and duration
 * read as "0", and snapshot and stop-recording report an error code.
 */
package com.welvizo

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.welvizo.player.WelviZo
import com.welvizo.player.GlobalPlayerConfig

class GNNativeModule(
    private val context: ReactApplicationContext
) : NativeGnPlayerModuleSpec(context) {
    private val TAG = "GNNativeModule"

    /**
     * viewId arrives from JavaScript as a Double and is truncated to Int when the view is looked
     * up.
     */
    override fun getCurrentPosition(viewId: Double, promise: Promise) {
        Log.d(TAG, "getCurrentPosition")
        val finalResult = Arguments.createMap()
        val currentPlayer = getWelviZoViewById(viewId)
        val result = Arguments.createMap()
        // Position is sent as a string, not a number; with no player it is "0".
        result.putString("currentTime",  "${currentPlayer?.currentPosition ?: 0}")
        finalResult.putMap("result", result)
        finalResult.putString("type", "linkVisual")
        finalResult.putInt("code", GlobalPlayerConfig.SUCCESS_ONSTATE) // 发送成功
        promise.resolve(finalResult)
    }

    override fun getDuration(viewId: Double, promise: Promise) {
        Log.d(TAG, "getDuration")
        val finalResult = Arguments.createMap()
        val currentPlayer = getWelviZoViewById(viewId)
        val result = Arguments.createMap()
        // Duration is likewise a string, and the type is "linkVisual" as in getCurrentPosition.
        result.putString("currentTime",  "${currentPlayer?.duration ?: 0}")
        finalResult.putMap("result", result)
        finalResult.putString("type", "linkVisual")
        finalResult.putInt("code", GlobalPlayerConfig.SUCCESS_ONSTATE) // 发送成功
        promise.resolve(finalResult)
    }

    override fun videoSnapshot(viewId: Double, promise: Promise) {
        Log.d(TAG, "videoSnapshot")
        val finalResult: WritableMap = Arguments.createMap()
        val player = getWelviZoViewById(viewId)
        finalResult.putString("result", player?.startSnapshot() ?: "")
        // A null or blank snapshot result is treated as failure. For example, a missing player
        // gives "" and ERROR_ONSTATE.
        if(finalResult.getString("result").isNullOrBlank()){
            finalResult.putInt("code", GlobalPlayerConfig.ERROR_ONSTATE)
        }else{
            finalResult.putInt("code", GlobalPlayerConfig.SUCCESS_ONSTATE)
        }
        finalResult.putString("type", "videoSnapshot")
        promise.resolve(
            finalResult
        )
    }

    override fun startRecordVideo(viewId: Double,promise: Promise) {
        Log.d(TAG, "startRecordVideo")
        val player = getWelviZoViewById(viewId)
        val finalResult = Arguments.createMap()
        finalResult.putInt("code", GlobalPlayerConfig.SUCCESS_ONSTATE) // 发送成功
        finalResult.putString("result", player?.startRecordVideo() ?: "")
        finalResult.putString("type", "startRecordVideo")
        promise.resolve(finalResult)
    }

    override fun stopRecordVideo(viewId: Double,promise: Promise) {
        Log.d(TAG, "stopRecordVideo")
        val player = getWelviZoViewById(viewId)
        val finalResult = Arguments.createMap()
        // A missing player counts as failure, the same as a null return.
        val path = player?.stopRecordVideo()
        // Only null counts as failure here; an empty path still gets SUCCESS_ONSTATE, unlike
        // videoSnapshot, which checks for blank.
        if(path != null){
            finalResult.putInt("code", GlobalPlayerConfig.SUCCESS_ONSTATE)
            finalResult.putString("result", path)
        }else{
            finalResult.putInt("code", GlobalPlayerConfig.ERROR_ONSTATE)
        }
        finalResult.putString("type", "stopRecordVideo")
        promise.resolve(finalResult)
    }

    /**
     * 通过tag寻找 View
     */
    private fun getWelviZoViewById(reactTag: Double): WelviZo? {
        // Only the Fabric UI manager is queried, and null is returned when it is unavailable. The
        // cast to WelviZo? throws if the tag resolves to a view of another type.
        val uiManager =
            UIManagerHelper.getUIManager(context as ReactContext, UIManagerType.FABRIC)
        return if (uiManager != null) {
            uiManager.resolveView(reactTag.toInt()) as WelviZo?
        } else null
    }

    /**
     * JavaScript looks up this module by this name.
     */
    override fun getName(): String = "RTNGNLivePlayerView"

    data class GNResult<T>(
        val code: Int,
        val message: String,
        val type: String,
        val result: T
    )
}
