/*
 * Supplies React Native with JalbetroModule under the hard-coded name "Jalbetro", described as a
 * TurboModule with constants.
 */
package com.jalbetro

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class JalbetroPackage : TurboReactPackage() {
  /**
   * Only the name "Jalbetro" creates a module; any other name returns null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "Jalbetro") JalbetroModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    val isTurboModule: Boolean = true
    // The map key, both name arguments and the check in getModule must be the same string, or a
    // lookup by name yields null. Because needsEagerInit is false, the module is created only when
    // first requested.
    moduleInfos["Jalbetro"] = ReactModuleInfo(
      "Jalbetro",
      "Jalbetro",
      false, // canOverrideExistingModule
      false, // needsEagerInit
      true, // hasConstants
      false, // isCxxModule
      isTurboModule // isTurboModule
    )
    moduleInfos
  }
}
