/*
 * Binds the four TextViews of custom_dialog_layout, looking each one up once by id when the
 * binding is made. The layout declares no variables or observable fields. Setting a variable, a
 * field change and executing bindings therefore do nothing. inflate and bind reach the constructor
 * through DataBindingUtil and the module's mapper.
 */
package com.dravavia.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.dravavia.common.R;

/** Written as the data-binding compiler generates it for layout/custom_dialog_layout.xml. */
public class CustomDialogLayoutBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvConfirm;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTitle;

  public CustomDialogLayoutBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // The 0 tells the base class there are no observable fields to track.
    super(bindingComponent, root, 0);
    this.tvCancel = root.findViewById(R.id.tv_cancel);
    this.tvConfirm = root.findViewById(R.id.tv_confirm);
    this.tvContent = root.findViewById(R.id.tv_content);
    this.tvTitle = root.findViewById(R.id.tv_title);
    // Stores this binding on the root view, where DataBindingUtil looks for an existing binding
    // before making a new one.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // Only schedules a rebind; executeBindings has nothing to apply.
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // Nothing can be pending, since no variables exist.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // False tells the caller that no variable with that id exists here.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @NonNull
  public static CustomDialogLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.custom_dialog_layout, root, attachToRoot);
  }

  @NonNull
  public static CustomDialogLayoutBinding bind(@NonNull View view) {
    // The cast holds only when the view's tag maps to this layout.
    return (CustomDialogLayoutBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.custom_dialog_layout);
  }
}
