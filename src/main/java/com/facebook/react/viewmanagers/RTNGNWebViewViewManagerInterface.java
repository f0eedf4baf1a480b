/*
 * Declares the url setter and the three navigation calls the delegate invokes.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

public interface RTNGNWebViewViewManagerInterface<T extends View> {
  void setUrl(T view, @Nullable String value);
  void reload(T view);
  void goBack(T view);
  void goForward(T view);
}
