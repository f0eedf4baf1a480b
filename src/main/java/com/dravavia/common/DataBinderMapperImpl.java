/*
 * Resolves data bindings for the single bound layout of this module. A root view tagged
 * "layout/custom_dialog_layout_0" gets a CustomDialogLayoutBinding, and the same tag maps to that
 * layout's id.
 */
package com.dravavia.common;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.dravavia.common.databinding.CustomDialogLayoutBinding;
import java.util.ArrayList;
import java.util.List;

/**
 * The data-binding compiler's per-module mapper for com.dravavia.common: maps each bound layout,
 * found by the tag on its root, to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    // A view with no tag cannot be matched, so it throws instead of returning null.
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    switch (tag.toString()) {
      case "layout/custom_dialog_layout_0":
        return new CustomDialogLayoutBinding(component, view);
      default:
        return null;
    }
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // No multi-root layouts are bound here, so this always returns null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    switch (tag) {
      case "layout/custom_dialog_layout_0":
        return R.layout.custom_dialog_layout;
      default:
        // 0 stands for no layout known under the tag.
        return 0;
    }
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0, the all-fields id, has a name.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // No mappers of other modules are chained from here.
    return new ArrayList<>(0);
  }
}
