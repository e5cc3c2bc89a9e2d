package androidx.databinding;

/**
 * DataBindingUtil creates this class by name (new DataBinderMapperImpl()); the data-binding
 * runtime does not ship it. It hands every lookup to the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new eu.selnodex.sushicolor.DataBinderMapperImpl());
    }
}
