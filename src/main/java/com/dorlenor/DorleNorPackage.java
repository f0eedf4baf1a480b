/*
 * Registers the DorleNor module with React Native: getModule builds it on demand, and the info
 * provider describes it to the module registry.
 */
package com.dorlenor;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class DorleNorPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Any other module name returns null, so this package provides only DorleNor.
    if (name.equals(DorleNorModule.NAME)) {
      return new DorleNorModule(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // Builds a fresh map with one entry on each call, declared with constants and without eager
    // init; isTurboModule follows BuildConfig.IS_NEW_ARCHITECTURE_ENABLED, which is true in this
    // build.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      boolean isTurboModule = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
      moduleInfos.put(
        DorleNorModule.NAME,
        new ReactModuleInfo(
          DorleNorModule.NAME,
          DorleNorModule.NAME,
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
