/*
 * Passes the url prop to setUrl and the reload, goBack and goForward commands to the matching
 * manager methods. All other props go to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

public class RTNGNWebViewViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RTNGNWebViewViewManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RTNGNWebViewViewManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "url":
        // A null value is passed on as null; a non-null value that is not a String throws
        // ClassCastException.
        mViewManager.setUrl(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(@NonNull T view, String commandName, @Nullable ReadableArray args) {
    // None of these commands read args, and unknown names are ignored.
    switch (commandName) {
      case "reload":
        mViewManager.reload(view);
        break;
      case "goBack":
        mViewManager.goBack(view);
        break;
      case "goForward":
        mViewManager.goForward(view);
        break;
    }
  }

}
