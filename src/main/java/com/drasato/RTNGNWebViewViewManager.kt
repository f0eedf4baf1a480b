/*
 * Backs the RTNGNWebViewView React Native component by creating full-size web view instances,
 * turning the url prop into a page load, and reporting page loading progress back to JavaScript as
 * a bubbling event. Props and commands from JavaScript are routed through the generated delegate
 * built on this manager, which reaches the setUrl, goBack, goForward and reload implementations
 * here. The progress event works only because its name, topLoadingProgress, is both dispatched by
 * the chrome client and registered with a handler name in the exported bubbling constants.
 */
package com.drasato

import android.view.ViewGroup

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.Event
import com.facebook.react.viewmanagers.RTNGNWebViewViewManagerDelegate
import com.facebook.react.viewmanagers.RTNGNWebViewViewManagerInterface
import com.dravavia.webview.Log
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

import java.util.LinkedHashMap

@ReactModule(name = RTNGNWebViewViewManager.NAME)
class RTNGNWebViewViewManager : SimpleViewManager<RTNGNWebViewView>(),
  RTNGNWebViewViewManagerInterface<RTNGNWebViewView> {
  /**
   * Built once in init with this manager as its target, then reused for every prop and command.
   */
  private val mDelegate: ViewManagerDelegate<RTNGNWebViewView>

  init {
    mDelegate = RTNGNWebViewViewManagerDelegate(this)
  }

  override fun getDelegate(): ViewManagerDelegate<RTNGNWebViewView>? {
    return mDelegate
  }

  override fun getName(): String {
    return NAME
  }

  public override fun createViewInstance(context: ThemedReactContext): RTNGNWebViewView {
    return RTNGNWebViewView(context).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      // The page's loading progress (0-100) reaches JavaScript as topLoadingProgress.
      webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(web: WebView?, progress: Int) {
          // The dispatcher and surface are looked up again on each progress change using the
          // view's current React tag, and when no dispatcher is found the update is silently
          // dropped.
          UIManagerHelper.getEventDispatcherForReactTag(context, id)?.dispatchEvent(object : Event<Nothing>(UIManagerHelper.getSurfaceId(context), id) {
            override fun getEventName() = "topLoadingProgress"
            override fun getEventData() = Arguments.createMap().apply { putInt("progress", progress) }
          })
        }
      }
    }
  }

  @ReactProp(name = "url")
  override fun setUrl(view: RTNGNWebViewView?, url: String?) {
    Log.d("setUrl:$url")
    view?.loadUrl(url)
  }

  override fun goBack(view: RTNGNWebViewView?) {
    // Logs whether back history exists, but goBack is called either way.
    Log.d("goBack:${view?.canGoBack()}")
    view?.goBack()
  }

  override fun goForward(view: RTNGNWebViewView?) {
    view?.goForward()
  }

  override fun reload(view: RTNGNWebViewView?) {
    view?.reload()
  }

  override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any?> {
    // Starts from the superclass's constants, or an empty map when that returns null, then maps
    // topLoadingProgress to the JavaScript handler prop onBubblingEventHandler.
    val constants: MutableMap<String, Any?> =
      super.getExportedCustomBubblingEventTypeConstants() ?: LinkedHashMap()
    constants.put(
      "topLoadingProgress",
      MapBuilder.of(
        "phasedRegistrationNames", MapBuilder.of(
          "bubbled", "onBubblingEventHandler"
        )
      )
    )
    return constants
  }

  override fun receiveCommand(
    view: RTNGNWebViewView,
    commandName: String?,
    args: ReadableArray?
  ) {
    // Commands are matched by name inside the generated delegate, not here.
    mDelegate.receiveCommand(view, commandName, args)
  }

  companion object {
    const val NAME = "RTNGNWebViewView"
  }
}
