/*
 * Resolves the app module's one bound layout, activity_provacy. getDataBinder and getLayoutId both
 * key on the root view's tag string; the layoutId argument is not used. An unknown tag gives null
 * or 0. collectDependencies hands over the mappers of the utils and common modules, whose layouts
 * this class does not know.
 */
package com.dravavia.mggo;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.dravavia.mggo.databinding.ActivityProvacyBinding;
import java.util.ArrayList;
import java.util.List;

/**
 * Written as the data-binding compiler generates it: maps each bound layout, found by the tag on
 * its root, to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    switch (tag.toString()) {
      case "layout/activity_provacy_0":
        return new ActivityProvacyBinding(component, view);
      default:
        return null;
    }
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Multi-root layouts are not bound here: null for any input.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    switch (tag) {
      case "layout/activity_provacy_0":
        return R.layout.activity_provacy;
      default:
        return 0;
    }
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only BR id 0, named "_all", has a name; any other id gives null.
    return localId == 0 ? "_all" : null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    List<DataBinderMapper> result = new ArrayList<>(2);
    result.add(new com.dravavia.utils.DataBinderMapperImpl());
    result.add(new com.dravavia.common.DataBinderMapperImpl());
    return result;
  }
}
