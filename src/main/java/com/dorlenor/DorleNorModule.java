/*
 * Exposes native dialogs, toasts, a loading indicator and browser launching to JavaScript. Most
 * dialog methods store their JavaScript callbacks in a shared map keyed by ThreadHelper.getId.
 * Each button listener removes the other button's entry and then invokes its own through callRn,
 * so a two-button dialog delivers only one of its callbacks. showCustomDialog and the toast,
 * loading and browser methods do not touch the map, and showUpdateDialogForMggo only posts an
 * event.
 */
package com.dorlenor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import cn.com.dravavia.utils.ThreadHelper;
import cn.com.dravavia.utils.eventbus.GnEventBus;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.dravavia.common.dialog.ActionSheet;
import com.dravavia.common.dialog.CustomDialogHelper;
import com.dravavia.common.util.CommonDialogUtils;
import com.dravavia.common.util.DialogUtils;
import com.dravavia.common.util.ForceDialogUtils;
import com.dravavia.common.util.InputDialogUtils;
import com.dravavia.common.util.SingleInputDialogUtils;
import com.dravavia.common.util.ToastUtils;
import com.dravavia.common.util.UpdateDialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@ReactModule(name = "DorleNor")
public class DorleNorModule extends NativeDorleNorSpec {
  public static final String NAME = "DorleNor";
  private ReactApplicationContext mContext;
  /**
   * Shared by every dialog call. An entry lives from registration until a listener or callRn
   * removes it; ConcurrentHashMap keeps puts and removes from different threads consistent.
   */
  private final ConcurrentHashMap<Integer, Callback> callbacks = new ConcurrentHashMap<>();

  public  DorleNorModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mContext = reactContext;
    // The application context is cast to Application, so the host context must be one; ToastUtils
    // is initialised here, before any showMessage call.
    ToastUtils.init((Application) reactContext.getApplicationContext());
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void showAlert(String title, String message, String negative, String positive, Callback negativeCallback, Callback positiveCallback) {
    // Both callbacks are registered before the dialog shows, so whichever button fires finds its
    // entry.
    callbacks.put(ThreadHelper.getId(negativeCallback), negativeCallback);
    callbacks.put(ThreadHelper.getId(positiveCallback), positiveCallback);
    CommonDialogUtils.showAlert(title, message, negative, positive, new CommonDialogUtils.CommonDialogSelectedListener() {
      @Override
      public void onPositiveButton() {
        // The unchosen callback is dropped first, so after a positive press neither entry remains
        // in the map.
        callbacks.remove(ThreadHelper.getId(negativeCallback));
        callRn(positiveCallback);
      }

      @Override
      public void onNegativeButton() {
        callbacks.remove(ThreadHelper.getId(positiveCallback));
        callRn(negativeCallback);
      }
    });
  }

  @Override
  public void showUpdateAlert(String title, String message, String negative, String positive, Callback negativeCallback, Callback positiveCallback) {
    callbacks.put(ThreadHelper.getId(negativeCallback), negativeCallback);
    callbacks.put(ThreadHelper.getId(positiveCallback), positiveCallback);
    // UpdateDialogUtils must be called on the main thread.
    ThreadHelper.runMain(() -> UpdateDialogUtils.showUpdateAlert(title, message, negative, positive, new UpdateDialogUtils.UpdateDialogSelectedListener() {
      @Override
      public void onPositiveButton() {
        callbacks.remove(ThreadHelper.getId(negativeCallback));
        callRn(positiveCallback);
      }

      @Override
      public void onNegativeButton() {
        callbacks.remove(ThreadHelper.getId(positiveCallback));
        callRn(negativeCallback);
      }
    }));
  }

  @Override
  public void showUpdateDialogForMggo() {
    // Only posts an event on GnEventBus under a fixed key; whichever subscriber handles that key
    // shows the dialog, and nothing comes back to JavaScript.
    GnEventBus.post("key_show_mggo_upgrade_dialog", "");
  }

  @Override
  public void showPrompt(String title, String message, String placeholder, String cancel, Callback cancelCallback, Callback okCallback) {
    callbacks.put(ThreadHelper.getId(cancelCallback), cancelCallback);
    callbacks.put(ThreadHelper.getId(okCallback), okCallback);
    InputDialogUtils.showPrompt(title, message, placeholder, cancel, new InputDialogUtils.InputDialogSelectedListener() {
      @Override
      public void onPositiveButton(String input) {
        callbacks.remove(ThreadHelper.getId(cancelCallback));
        if (input.length() == 0) {
          callRn(okCallback, "");
        } else {
          callRn(okCallback, input);
        }
      }

      @Override
      public void onNegativeButton() {
        callbacks.remove(ThreadHelper.getId(okCallback));
        callRn(cancelCallback);
      }
    });
  }

  @Override
  public void showActionSheet(String title, ReadableArray array, Callback okCallback) {
    callbacks.put(ThreadHelper.getId(okCallback), okCallback);
    // An empty title is passed to ActionSheet as null.
    if (title.length() <= 0) {
      title = null;
    }
    List<String> list = new ArrayList<>();
    // The ReadableArray is copied in order. The index of the selected item is sent to JavaScript
    // as a String, so index 2 arrives as "2".
    for (int i = 0; i < array.size(); i++) {
      list.add(i, array.getString(i));
    }
    // The sheet shows only when there is a current activity that is not finishing; otherwise
    // nothing is shown and okCallback stays registered.
    if (getCurrentActivity() != null && !getCurrentActivity().isFinishing()) {
      ActionSheet.show(getCurrentActivity(), title, list, (index, strText) -> callRn(okCallback, String.valueOf(index)));
    }
  }

  public void disMissActionSheetShow() {
    ActionSheet.disMiss();
  }

  @Override
  public void singleAlert(String title, String message, String ok, Callback okCallback) {
    callbacks.put(ThreadHelper.getId(okCallback), okCallback);
    CommonDialogUtils.SingleAlert(title, message, ok, () -> callRn(okCallback));
  }

  @Override
  public void closeAllAlert() {
    // Dismisses each kind of dialog this module opens, including the action sheet and the custom
    // dialog; entries in the callbacks map are left as they are.
    CommonDialogUtils.disMissAlert();
    disMissActionSheetShow();
    InputDialogUtils.disMissPrompt();
    UpdateDialogUtils.disMissUpdateAlert();
    CustomDialogHelper.INSTANCE.dismiss();
  }

  @Override
  public void showDialog(String title, String message, String leftBtnTitle, String rightBtnTitle, String cancel, Callback leftBtnCallback, Callback rightBtnCallback) {
    callbacks.put(ThreadHelper.getId(leftBtnCallback), leftBtnCallback);
    callbacks.put(ThreadHelper.getId(rightBtnCallback), rightBtnCallback);
    // The right button is the positive one and the left the negative, so a right press removes the
    // left entry and invokes rightBtnCallback.
    CommonDialogUtils.showDialog(title, message, leftBtnTitle, rightBtnTitle, cancel, new CommonDialogUtils.CommonDialogSelectedListener() {
      @Override
      public void onPositiveButton() {
        callbacks.remove(ThreadHelper.getId(leftBtnCallback));
        callRn(rightBtnCallback);
      }

      @Override
      public void onNegativeButton() {
        callbacks.remove(ThreadHelper.getId(rightBtnCallback));
        callRn(leftBtnCallback);
      }
    });
  }

  @Override
  public void showForceAlert(String title, String message, String ok, Callback okCallback) {
    callbacks.put(ThreadHelper.getId(okCallback), okCallback);
    ForceDialogUtils.showAlert(title, message, ok, () -> callRn(okCallback));
  }

  @Override
  public void showSinglePrompt(String placeholder, String title, String message, Callback okCallback) {
    callbacks.put(ThreadHelper.getId(okCallback), okCallback);
    // The entered text s is forwarded to okCallback as its only argument.
    SingleInputDialogUtils.showSinglePrompt(placeholder, title, message, s -> callRn(okCallback,s));
  }

  @Override
  public void showMessage(String msg, boolean isLong) {
    ToastUtils.showMessage(getReactApplicationContext(),msg,isLong);
  }

  @Override
  public void showSuccessMessage(double value, String msg) {
    // JavaScript numbers arrive as double; the cast truncates toward zero, so 2.9 becomes 2.
    ToastUtils.showSuccessMessage((int) value,getReactApplicationContext(), msg);
  }

  @Override
  public void showLoading(String msg) {
    DialogUtils.showProgressDialog(msg);
  }

  @Override
  public void dismissLoading() {
    DialogUtils.hideDialog();
  }

  @Override
  public void openUrlInBrowser(String url) {
    // Any failure while parsing the url or starting the view intent is rethrown as
    // JSApplicationIllegalArgumentException carrying a fixed prefix, the url and the original
    // message; with no current activity the call does nothing.
    try {
      Activity currentActivity = this.getCurrentActivity();
      if (null != currentActivity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        currentActivity.startActivity(intent);

      }
    } catch (Exception e) {
      throw new JSApplicationIllegalArgumentException("无法跳浏览器打开页面: " + url + e.getMessage());
    }
  }


  @Override
  public void showCustomDialog(String title, String message, String left, String right, Callback leftBtnCallback, Callback rightBtnCallback) {
    // The callbacks are invoked directly, without the callbacks map: a true result runs the
    // right-button callback, false the left.
    CustomDialogHelper.INSTANCE.showDialog(title, message, left, right, 0, (result) -> {
      if (result) {
        rightBtnCallback.invoke();
      } else {
        leftBtnCallback.invoke();
      }
    });
  }

  private void callRn(Callback callback, Object... param) {
    // The entry is removed before it is invoked, so a key already removed, for example by the
    // other button's listener, turns the call into a no-op, and a callback fires only once through
    // this path.
    Callback ret = callbacks.remove(ThreadHelper.getId(callback));
    if (ret != null) {
      ret.invoke(param);
    }
  }
}
