/*
 * Registers RTNGNUtilModule with React Native's TurboModule system. getModule builds the module
 * only for its exact NAME, and the info provider describes it as a lazily created TurboModule with
 * constants, under the same NAME.
 */
package com.garsania

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class RTNGNUtilPackage : TurboReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    // Any other name gets null, which tells React Native this package does not provide that
    // module.
    return if (name == RTNGNUtilModule.NAME) {
      RTNGNUtilModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      moduleInfos[RTNGNUtilModule.NAME] = ReactModuleInfo(
        RTNGNUtilModule.NAME,
        RTNGNUtilModule.NAME,
        false,  // canOverrideExistingModule
        false,  // needsEagerInit
        true,  // hasConstants
        false,  // isCxxModule
        true // isTurboModule
      )
      moduleInfos
    }
  }
}
