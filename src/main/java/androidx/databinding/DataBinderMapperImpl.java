package androidx.databinding;

/** Written as the data-binding compiler generates it: DataBindingUtil looks this class up. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.dravavia.mggo.DataBinderMapperImpl());
  }
}
