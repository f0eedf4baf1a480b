/*
 * Supplies React Native with the Mivefen module: getReactModuleInfoProvider advertises it by name,
 * and getModule builds a new MivefenModule when asked for that name. Whether it is flagged as a
 * TurboModule comes from BuildConfig.IS_NEW_ARCHITECTURE_ENABLED, which is true in this build.
 */
package com.mivefen;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class MivefenPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String s, ReactApplicationContext reactApplicationContext) {
    // "Mivefen" appears here and twice below. All three must stay equal, or the module cannot be
    // found by name.
    if (s.equals("Mivefen")) {
      return new MivefenModule(reactApplicationContext);
    } else {
      // Any other name yields null, meaning this package does not provide it; a null name would
      // throw NullPointerException at the equals call above.
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      boolean isTurboModule = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
      moduleInfos.put(
              "Mivefen",
              new ReactModuleInfo(
                      "Mivefen",
                      "Mivefen",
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
