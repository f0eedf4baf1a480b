/*
 * Registers AISpeechBTAgent with React Native under AISpeechBTAgent.NAME, both as metadata from
 * getReactModuleInfoProvider and as the instance getModule creates on request. Using the one
 * constant everywhere keeps the map key, module name and class-name fields in step.
 */
package com.quatatra;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class QuatatraPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String s, ReactApplicationContext reactApplicationContext) {
    if (s.equals(AISpeechBTAgent.NAME)) {
      return new AISpeechBTAgent(reactApplicationContext);
    } else {
      // Unknown names return null, meaning this package has no such module; a null name throws
      // NullPointerException at the equals call.
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // Marks the module as a TurboModule when the new-architecture flag is on, and BuildConfig
      // sets that flag to true here.
      boolean isTurboModule = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
      moduleInfos.put(
              AISpeechBTAgent.NAME,
              new ReactModuleInfo(
                      AISpeechBTAgent.NAME,
                      AISpeechBTAgent.NAME,
                      false, // canOverrideExistingModule
                      false, // needsEagerInit
                      true, // hasConstants
                      false, // isCxxModule
                      isTurboModule // isTurboModule
              ));
      return moduleInfos;
    };
  }
}
