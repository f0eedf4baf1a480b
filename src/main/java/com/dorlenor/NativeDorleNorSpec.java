/*
 * Every abstract method carries @ReactMethod without the synchronous flag and returns void, so
 * each call from JavaScript is asynchronous and yields nothing directly; results come back only
 * through the Callback parameters. Two-button methods take one Callback per button, single-button
 * ones take one, and a ReadableArray carries the action sheet items.
 */
package com.dorlenor;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReactModuleWithSpec;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Abstract base declaring the JS-callable dialog, toast and browser methods that DorleNorModule
 * implements.
 */
public abstract class NativeDorleNorSpec extends ReactContextBaseJavaModule implements ReactModuleWithSpec, TurboModule {
  public NativeDorleNorSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void showAlert(String title, String message, String negative, String positive, Callback negativeCallback, Callback positiveCallback);

  @ReactMethod
  public abstract void showUpdateAlert(String title, String message, String negative, String positive, Callback negativeCallback, Callback positiveCallback);

  @ReactMethod
  public abstract void showUpdateDialogForMggo();

  @ReactMethod
  public abstract void showPrompt(String title, String message, String placeholder, String cancel, Callback cancelCallback, Callback okCallback);

  @ReactMethod
  public abstract void showActionSheet(String title, ReadableArray array, Callback okCallback);

  @ReactMethod
  public abstract void closeAllAlert();

  /**
   * Takes a cancel label as well as the two button labels, with one callback per button.
   */
  @ReactMethod
  public abstract void showDialog(String title, String message, String leftBtnTitle, String rightBtnTitle, String cancel, Callback leftBtnCallback, Callback rightBtnCallback);

  @ReactMethod
  public abstract void showForceAlert(String title, String message, String ok, Callback okCallback);

  @ReactMethod
  public abstract void singleAlert(String title, String message, String ok, Callback okCallback);

  /**
   * Unlike showPrompt, placeholder comes first here, so JavaScript callers must pass the arguments
   * in this order.
   */
  @ReactMethod
  public abstract void showSinglePrompt(String placeholder, String title, String message, Callback okCallback);

  @ReactMethod
  public abstract void showMessage(String msg, boolean isLong);

  /**
   * value is a double because JavaScript numbers reach native code as doubles.
   */
  @ReactMethod
  public abstract void showSuccessMessage(double value, String msg);

  @ReactMethod
  public abstract void showLoading(String msg);

  @ReactMethod
  public abstract void dismissLoading();

  @ReactMethod
  public abstract void openUrlInBrowser(String url);

  @ReactMethod
  public abstract void showCustomDialog(String title, String message, String left, String right, Callback leftBtnCallback, Callback rightBtnCallback);
}
