/*
 * Registers a React Native module whose only effect here is to give its React context to
 * PostEventToRnUtils when the bridge builds it.
 */
package com.dravavia.mggo.event.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.dravavia.mggo.event.PostEventToRnUtils

class GNEventEmitter internal constructor(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

  override fun getName(): String {
    return "GNEventEmitter" // RN native 事件发射器名字，这个会在 RN js模块中用于调用此模块的方法和事件
  }

  init {
    PostEventToRnUtils.instance.setContext(context)
  }
}
