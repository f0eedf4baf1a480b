/*
 * Declares the abstract JavaScript-facing methods of a React Native module that opens and closes
 * bundles; a concrete subclass supplies the behaviour, and the constructor only binds it to the
 * ReactApplicationContext.
 */
package com.dalriria;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRTNGNBundleSpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {
  public NativeRTNGNBundleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void openBundle(String activityName, String pageName);

  @ReactMethod
  public abstract void openOnlyBundle(String activityName, String pageName);

  @ReactMethod
  public abstract void closeBundle();

  @ReactMethod
  public abstract void closeAllBundle();

  /**
   * Blocking synchronous, so JavaScript gets the name as a direct return value rather than through
   * a callback or promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCurrentBundleName();
}
