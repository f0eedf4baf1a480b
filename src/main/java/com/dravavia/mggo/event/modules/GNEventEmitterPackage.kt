/*
 * Packages GNEventEmitter for React Native: each React context gets its own emitter module, which
 * is what wires that context into PostEventToRnUtils, and no view managers are supplied.
 */
package com.dravavia.mggo.event.modules

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class GNEventEmitterPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return mutableListOf(GNEventEmitter(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
    return ArrayList()
  }

}
