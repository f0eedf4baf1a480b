/*
 * Registers the Telnotra native module with React Native, creating it on request by name and
 * describing it for TurboModule lookup.
 */
package com.telnotra;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class TelnotraPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    // Only the exact name "Telnotra" yields a module; any other name returns null.
    if (name.equals("Telnotra")) {
      // A new instance is built on every call, bound to the given context.
      return new IMSIotAgent(reactContext);
    } else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The provider builds a fresh map each time it is invoked, holding one entry keyed by the
    // module name.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      // Taken from the generated BuildConfig, where it is true.
      boolean isTurboModule = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
      moduleInfos.put(
        "Telnotra",
        new ReactModuleInfo(
          "Telnotra",
          "Telnotra",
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
