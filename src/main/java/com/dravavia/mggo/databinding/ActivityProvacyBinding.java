/*
 * Binds layout activity_provacy, which has no variables. The constructor looks up agree_checkbox
 * and launch_layout by id once and tags the root so DataBindingUtil can find this binding again.
 * It then requests a rebind that has nothing to bind. inflate and bind go through DataBindingUtil,
 * which reaches the constructor through the app mapper, matching on the root's
 * "layout/activity_provacy_0" tag.
 */
package com.dravavia.mggo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.dravavia.mggo.R;

/** Written as the data-binding compiler generates it for layout/activity_provacy.xml. */
public class ActivityProvacyBinding extends ViewDataBinding {
  /**
   * These fields are set only if the layout contains agree_checkbox and launch_layout.
   */
  @NonNull
  public final CheckBox agreeCheckbox;

  @NonNull
  public final FrameLayout launchLayout;

  public ActivityProvacyBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // Zero observed fields, which is why setVariable and onFieldChange accept nothing.
    super(bindingComponent, root, 0);
    this.agreeCheckbox = root.findViewById(R.id.agree_checkbox);
    this.launchLayout = root.findViewById(R.id.launch_layout);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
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
  public static ActivityProvacyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.activity_provacy, root, attachToRoot);
  }

  @NonNull
  public static ActivityProvacyBinding bind(@NonNull View view) {
    // A root with no tag makes the mapper throw; a tag for another layout makes it return null.
    return (ActivityProvacyBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_provacy);
  }
}
