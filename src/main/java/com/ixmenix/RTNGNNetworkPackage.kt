/*
 * Registers RTNGNNetworkModule with React Native as a TurboModule. getModule builds the module on
 * request. The info provider describes the same module under the same NAME, so lookup and creation
 * agree.
 */
package com.ixmenix

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class RTNGNNetworkPackage : TurboReactPackage() {
  /**
   * Only NAME produces a module. Any other name returns null, so this package does not claim it.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == RTNGNNetworkModule.NAME) {
      RTNGNNetworkModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The map key, the module name and the class name all use NAME. The module is flagged as
      // having constants and as a TurboModule, and it neither overrides an existing module nor
      // starts eagerly.
      mapOf(
        RTNGNNetworkModule.NAME to
          ReactModuleInfo(
            RTNGNNetworkModule.NAME,
            RTNGNNetworkModule.NAME,
            false, // canOverrideExistingModule
            false, // needsEagerInit
            true, // hasConstants
            false, // isCxxModule
            true // isTurboModule
          )
      )
    }
}
