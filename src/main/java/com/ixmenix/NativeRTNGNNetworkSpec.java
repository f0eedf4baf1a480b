/*
 * Declares the account and HTTP bridge methods for JavaScript as abstract members that a subclass
 * must implement. Every method except isLogin is asynchronous and delivers its result by settling
 * the Promise it receives. isLogin blocks the JS thread and returns its boolean directly.
 */
package com.ixmenix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRTNGNNetworkSpec extends ReactContextBaseJavaModule implements TurboModule, ReactModuleWithSpec {
  public NativeRTNGNNetworkSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void loginWithCaptcha(String account, String code, Promise promise);

  @ReactMethod
  public abstract void loginWithPassword(String account, String password, Promise promise);

  @ReactMethod
  public abstract void signOut(Promise promise);

  @ReactMethod
  public abstract void forgetPassword(String account, String code, String password, boolean isChangePassword, Promise promise);

  /**
   * isNewUser is typed as a String, not a boolean, so JS must send text here.
   */
  @ReactMethod
  public abstract void getCaptcha(String account, String isNewUser, Promise promise);

  @ReactMethod
  public abstract void request(String network, String url, String method, String apiType, String param, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isLogin();
}
