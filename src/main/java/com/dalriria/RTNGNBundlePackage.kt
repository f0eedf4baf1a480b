/*
 * Supplies React Native with RTNGNBundleModule. getModule builds it only for its registered name,
 * and the info provider describes that single name as a TurboModule.
 */
package com.dalriria

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class RTNGNBundlePackage : TurboReactPackage() {
  /**
   * Any other name returns null, so React Native can look for that module in other packages.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == RTNGNBundleModule.NAME) RTNGNBundleModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
    val isTurboModule: Boolean = true
    // Eager init means the module, and the listener its init registers, are created when the host
    // starts rather than on first use.
    moduleInfos[RTNGNBundleModule.NAME] = ReactModuleInfo(
      RTNGNBundleModule.NAME,
      RTNGNBundleModule.NAME,
      false, // canOverrideExistingModule
      true, // needsEagerInit
      true, // hasConstants
      false, // isCxxModule
      isTurboModule // isTurboModule
    )
    moduleInfos
  }
}
