package com.melsarel

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

import java.util.HashMap

class MelsarelPackage : TurboReactPackage() {
  /**
   * Only the Melsarel name yields a module; any other name returns null so React can look elsewhere.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == MelsarelModule.NAME) {
      MelsarelModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    // Registered as a turbo module that cannot override an existing module. It is created lazily
    // rather than at startup.
    moduleInfos[MelsarelModule.NAME] = ReactModuleInfo(
      MelsarelModule.NAME,
      MelsarelModule.NAME,
      false,  // canOverrideExistingModule
      false,  // needsEagerInit
      true,  // hasConstants
      false,  // isCxxModule
      true // isTurboModule
    );
    moduleInfos
  }
}
