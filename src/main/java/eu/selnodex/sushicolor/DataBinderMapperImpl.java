package eu.selnodex.sushicolor;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.selnodex.sushicolor.databinding.ItemProductBindingImpl;

/**
 * Maps the app's one data-binding layout, R.layout._item_product, to ItemProductBindingImpl.
 * The root view of that layout must carry the tag "layout/_item_product_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final int LAYOUT_ITEMPRODUCT = 1;

    private static final String TAG_ITEMPRODUCT = "layout/_item_product_0";

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout._item_product, LAYOUT_ITEMPRODUCT);
    }

    /** Variable ids as BR would number them: 0 is _all, 1 is product (ItemProductBindingImpl uses 1). */
    private static final SparseArray<String> BR_NAMES = new SparseArray<String>(2);

    static {
        BR_NAMES.put(0, "_all");
        BR_NAMES.put(1, "product");
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (localizedLayoutId == LAYOUT_ITEMPRODUCT) {
                if (TAG_ITEMPRODUCT.equals(tag)) {
                    return new ItemProductBindingImpl(component, view);
                }
                throw new IllegalArgumentException("The tag for _item_product is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // _item_product has a single root, so there is no multi-root binding to make.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (TAG_ITEMPRODUCT.equals(tag)) {
            return R.layout._item_product;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return BR_NAMES.get(localId);
    }
}
