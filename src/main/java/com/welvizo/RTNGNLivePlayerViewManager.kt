/*
 * Exposes a native video player view to React Native and relays script commands to it. React
 * Native calls createViewInstance once per mounted view. Commands arrive through receiveCommand,
 * are logged, and the generated delegate dispatches them by name to the matching override here.
 * Each override logs the target view's identity hash and then calls the method of the same name on
 * that view, so playback logic lives in the view. Every command handler does nothing when the view
 * is null.
 */
package com.welvizo

import cn.com.dravavia.utils.ObjectTool
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.RTNGNLivePlayerViewManagerDelegate
import com.facebook.react.viewmanagers.RTNGNLivePlayerViewManagerInterface

/**
 * NAME is shared by this annotation and getName, so the component name the script side registers
 * must equal it.
 */
@ReactModule(name = RTNGNLivePlayerViewManager.NAME)
class RTNGNLivePlayerViewManager :
  SimpleViewManager<RTNGNLivePlayerView>(), RTNGNLivePlayerViewManagerInterface<RTNGNLivePlayerView> {

  private val TAG = "[ViewManager]"
  /**
   * Built with this manager as its target, so the delegate calls back into the overrides below. It
   * is created once per manager and serves every view that manager creates.
   */
  private val mDelegate: ViewManagerDelegate<RTNGNLivePlayerView> = RTNGNLivePlayerViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<RTNGNLivePlayerView> {
    return mDelegate
  }

  public override fun createViewInstance(context: ThemedReactContext): RTNGNLivePlayerView {
    return RTNGNLivePlayerView(context)
  }

  /**
   * Maps the native event name topOnStateChange to the onStateChange prop on the script side, as a
   * direct event delivered only to the view that sent it.
   */
  public override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
    return MapBuilder.of(
      "topOnStateChange",
      MapBuilder.of("registrationName", "onStateChange")
    )
  }

  override fun getName(): String {
    return NAME
  }

  /**
   * Logging happens before dispatch, so a command id is recorded even when the delegate then does
   * nothing with it.
   */
  override fun receiveCommand(root: RTNGNLivePlayerView, commandId: String, args: ReadableArray?) {
    Log.d(TAG, "receiveCommand:" + commandId)
    mDelegate.receiveCommand(root, commandId, args)
  }
  override fun startFYDevice(view: RTNGNLivePlayerView?, iotid: String?) {
    // The identity hash tells apart calls to different view instances in the log; a null view logs
    // as, for example, "startFYDevice:null".
    Log.d(TAG, "startFYDevice:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.startFYDevice(iotid)
  }

  override fun startFYIntercom(view: RTNGNLivePlayerView?, iotid: String?, mode: Int) {
    Log.d(TAG, "startFYIntercom:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    // The third argument is fixed at -1 because the script-side command carries only iotid and
    // mode.
    view?.startFYIntercom(iotid, mode, -1)
  }

  override fun startWithDevice(
    view: RTNGNLivePlayerView?,
    iotid: String?,
    rtmpPath: String?,
    encrypt: Boolean,
    iv: String?,
    key: String?
  ) {
    Log.d(TAG, "startWithDevice:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.startWithDevice(iotid, rtmpPath, encrypt, iv, key)
  }

  override fun stop(view: RTNGNLivePlayerView?) {
    Log.d(TAG, "stop:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.stop()
  }

  override fun pause(view: RTNGNLivePlayerView?) {
    Log.d(TAG, "pause:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.pause()
  }

  override fun restore(view: RTNGNLivePlayerView?) {
    Log.d(TAG, "restore:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.restore()
  }

  override fun nextFrame(view: RTNGNLivePlayerView?) {
    Log.d(TAG, "nextFrame:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.nextFrame()
  }

  override fun restoreZoom(view: RTNGNLivePlayerView?) {
    Log.d(TAG, "restoreZoom:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.restoreZoom()
  }

  override fun seekToDuration(view: RTNGNLivePlayerView?, destDuration: Int) {
    Log.d(TAG, "seekToDuration:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.seekToDuration(destDuration)
  }

  override fun setPlaySpeed(view: RTNGNLivePlayerView?, speed: Int) {
    Log.d(TAG, "setPlaySpeed:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.setPlaySpeed(speed)
  }

  override fun mute(view: RTNGNLivePlayerView?, isEnable: Boolean) {
    Log.d(TAG, "mute:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.mute(isEnable)
  }

  override fun startIntercom(
    view: RTNGNLivePlayerView?,
    path: String?,
    encrypt: Boolean,
    iv: String?,
    key: String?
  ) {
    Log.d(TAG, "startIntercom:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.startIntercom(path, encrypt, iv, key)
  }

  override fun stopIntercom(view: RTNGNLivePlayerView?) {
    Log.d(TAG, "stopIntercom:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.stopIntercom()
  }

  override fun startVodWithDevice(
    view: RTNGNLivePlayerView?,
    rtmpPath: String?,
    encrypt: Boolean,
    iv: String?,
    key: String?
  ) {
    Log.d(TAG, "startVodWithDevice:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.startVodWithDevice(rtmpPath, encrypt, iv, key)
  }

  override fun setDataSource(
    view: RTNGNLivePlayerView?,
    iotid: String?,
    startTime: Int,
    endTime: Int,
    seekTime: Int
  ) {
    Log.d(TAG, "setDataSource:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    // Only stores the source on the view; starting playback is left to the view.
    view?.setDataSource(iotid, startTime, endTime, seekTime)
  }

  override fun startVodWithHLSPath(view: RTNGNLivePlayerView?, hlsPath: String?, seekTime: Int) {
    Log.d(TAG, "startVodWithHLSPath:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.startVodWithHLSPath(hlsPath, seekTime)
  }

  override fun startFYVodWithIotid(
    view: RTNGNLivePlayerView?,
    iotid: String?,
    startTime: Int,
    endTime: Int,
    seekTime: Int,
    type: Int
  ) {
    // The log tag spells IotId, unlike the override name, so searches of the log must use that
    // spelling.
    Log.d(TAG, "startFYVodWithIotId:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.startFYVodWithIotId(iotid, startTime, endTime, seekTime, type)
  }

  override fun setVoiceChangeType(view: RTNGNLivePlayerView?, type: Int) {
    Log.d(TAG, "setVoiceChangeType:" + view?.let { ObjectTool.getIdentityHashCode(it) })
    view?.setVoiceChangeType(type)
  }

  companion object {
    const val NAME = "RTNGNLivePlayerView"
    const val EVENT_NAME = "RTNGNLivePlayerView"
  }
}
