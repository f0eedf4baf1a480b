/*
 * Exposes bundle navigation to JavaScript as a TurboModule and reports app foreground and
 * background changes. Each open, close and name call forwards straight to BundleCtrlWrapper, and
 * null strings become empty ones. A status listener is registered with AppUtils in init and
 * removed in invalidate, so its lifetime matches the module's.
 */
package com.dalriria

import android.app.Activity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.dalriria.bundle.BundleCtrlWrapper
import com.dalriria.bundle.bundlectrl.event.AppStateEvent

@ReactModule(name = RTNGNBundleModule.NAME)
class RTNGNBundleModule(reactContext: ReactApplicationContext) :
  NativeRTNGNBundleSpec(reactContext) {

  companion object {
    const val NAME = "RTNGNBundle"
  }

  /**
   * Kept as a field so that invalidate unregisters the same instance that init registered.
   */
  private val appStatusListener: Utils.OnAppStatusChangedListener

  init {

    appStatusListener = object : Utils.OnAppStatusChangedListener {
      override fun onForeground(activity: Activity?) {
        // Sends true here and false on background, each tagged with whichever bundle is current
        // when the change happens.
        AppStateEvent.sendBackgroundStateToRn(BundleCtrlWrapper.getCurrentBundleName(), true)
      }

      override fun onBackground(activity: Activity?) {
        AppStateEvent.sendBackgroundStateToRn(BundleCtrlWrapper.getCurrentBundleName(), false)
      }

    }
    AppUtils.registerAppStatusChangedListener(appStatusListener)

  }

  override fun getName(): String {
    return NAME
  }

  override fun invalidate() {
    // Removed before the parent teardown so this module instance stops receiving app status
    // callbacks.
    AppUtils.unregisterAppStatusChangedListener(appStatusListener)
    super.invalidate()
  }

  override fun openBundle(name: String, props: String?) {
    BundleCtrlWrapper.openBundle(name, props?:"")
  }

  override fun openOnlyBundle(name: String?, props: String?) {
    BundleCtrlWrapper.openSingletonBundle(name?:"", props?:"")
  }

  override fun closeBundle() {
    BundleCtrlWrapper.closeBundle()
  }

  override fun closeAllBundle() {
    BundleCtrlWrapper.closeAllBundle()
  }

  override fun getCurrentBundleName(): String {
    return BundleCtrlWrapper.getCurrentBundleName()
  }

}
