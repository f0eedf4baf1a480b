// The data-binding compiler's output for res/layout/permission_background_layout.xml.
package com.dravavia.utils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.dravavia.utils.R;

/**
 * Callers use this abstract type. The Impl finds the views and this base only stores them. Every
 * static factory goes through DataBindingUtil or inflateInternal with
 * permission_background_layout, so the object returned is the Impl the mapper picked from the
 * root's tag.
 */
public abstract class PermissionBackgroundLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Button cancel;

  @NonNull
  public final Button confirm;

  @NonNull
  public final ImageView image;

  /**
   * The three views arrive already found. _localFieldCount is the number of observed fields, and
   * the Impl passes 0.
   */
  protected PermissionBackgroundLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button cancel, Button confirm, ImageView image) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancel = cancel;
    this.confirm = confirm;
    this.image = image;
  }

  @NonNull
  public static PermissionBackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // These overloads use DataBindingUtil's app-wide default component; the deprecated overloads
    // take the component explicitly as an Object.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PermissionBackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PermissionBackgroundLayoutBinding>inflateInternal(inflater, R.layout.permission_background_layout, root, attachToRoot, component);
  }

  @NonNull
  public static PermissionBackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PermissionBackgroundLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add the root itself.
    return ViewDataBinding.<PermissionBackgroundLayoutBinding>inflateInternal(inflater, R.layout.permission_background_layout, null, false, component);
  }

  public static PermissionBackgroundLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PermissionBackgroundLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // A view whose tag is not "layout/permission_background_layout_0" makes the mapper throw,
    // either for a missing tag or for an invalid one.
    return (PermissionBackgroundLayoutBinding)bind(component, view, R.layout.permission_background_layout);
  }
}
