/*
 * Binds one Product to a list-item view by copying its name, description and boolean flags onto
 * the text and visibility of the item's views. The constructor locates all 40 views once and hands
 * them to the superclass. setProduct and invalidateAll only record what changed in mDirtyFlags and
 * request a rebind. executeBindings later takes and clears that mask under the object's lock,
 * reads every product getter into locals and applies them. Bit 0x1 means the product was replaced
 * and bit 0x2 means redraw everything; either bit updates the whole bound set, since there is no
 * partial path.
 */
package eu.selnodex.sushicolor.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import eu.selnodex.sushicolor.R;

public class ItemProductBindingImpl extends ItemProductBinding  {

    /**
     * Null because the layout has no included sub-layouts to map.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps a view id to its slot in the bindings array, so these views are found by id rather than
     * by tag; slots 20 to 39 come after the tagged views in 0 to 19.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // For example, llLabelsContainer lands in slot 20 and reaches the superclass as
        // bindings[20].
        sViewsWithIds.put(R.id.llLabelsContainer, 20);
        sViewsWithIds.put(R.id.ivWeb, 21);
        sViewsWithIds.put(R.id.llFlashOfferTimeBar, 22);
        sViewsWithIds.put(R.id.pbOffer, 23);
        sViewsWithIds.put(R.id.tvOfferSellers, 24);
        sViewsWithIds.put(R.id.tvOfferEnds, 25);
        sViewsWithIds.put(R.id.rlFirstOrderWithDiscount, 26);
        sViewsWithIds.put(R.id.myImageViewText, 27);
        sViewsWithIds.put(R.id.tvWeight, 28);
        sViewsWithIds.put(R.id.llItemsWithoutDisccountCount, 29);
        sViewsWithIds.put(R.id.ivMinusProductWithoutDisccount, 30);
        sViewsWithIds.put(R.id.tvVeggie, 31);
        sViewsWithIds.put(R.id.ivPlusProductWithoutDisccount, 32);
        sViewsWithIds.put(R.id.llItemsWithDisccountCount, 33);
        sViewsWithIds.put(R.id.ivMinusProductWithDiscount, 34);
        sViewsWithIds.put(R.id.tvVegan, 35);
        sViewsWithIds.put(R.id.ivPlusProductWithDiscount, 36);
        sViewsWithIds.put(R.id.llCategoryItems, 37);
        sViewsWithIds.put(R.id.tvFinalPrice, 38);
        sViewsWithIds.put(R.id.fbLayout, 39);
    }

    /**
     * mapBindings walks the view tree into an Object array of 40 slots (indexes 0 to 39), filling
     * the tagged slots and the id slots listed in sViewsWithIds, then hands the array to the
     * private constructor.
     */
    public ItemProductBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast index must line up with the superclass constructor's parameter order; a wrong
     * index gives a ClassCastException or silently binds the wrong view. The 0 passed to super is
     * the count of observed local fields, which matches onFieldChange always returning false.
     */
    private ItemProductBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.flexbox.FlexboxLayout) bindings[39]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[34]
            , (android.widget.ImageView) bindings[30]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[36]
            , (android.widget.TextView) bindings[32]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[16]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[37]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[29]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.TextView) bindings[27]
            , (com.google.android.material.progressindicator.LinearProgressIndicator) bindings[23]
            , (android.widget.RelativeLayout) bindings[26]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[35]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        // The tags on slots 0 to 19 served only to locate views during mapBindings and are cleared
        // once the views are held in fields; the views in slots 20 to 39 were found by id and
        // carry no such tag.
        this.ivCelery.setTag(null);
        this.ivCrustaceans.setTag(null);
        this.ivEggs.setTag(null);
        this.ivFish.setTag(null);
        this.ivGluten.setTag(null);
        this.ivLupins.setTag(null);
        this.ivMilky.setTag(null);
        this.ivMolusk.setTag(null);
        this.ivMustard.setTag(null);
        this.ivNuts.setTag(null);
        this.ivPeanuts.setTag(null);
        this.ivSesame.setTag(null);
        this.ivSoy.setTag(null);
        this.ivSulfurSulfites.setTag(null);
        this.llContent.setTag(null);
        this.tvDescription.setTag(null);
        this.tvFlashOffer.setTag(null);
        this.tvPieces.setTag(null);
        this.tvPrice.setTag(null);
        this.tvProductName.setTag(null);
        // Attaches this binding to the root view so it can be looked up again from that view.
        setRootTag(root);
        // Schedules the first bind; until it runs, the views still show the layout's defaults.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // mDirtyFlags is shared between the setters and executeBindings, so every read and write
        // happens under this lock. Assigning instead of OR-ing drops a pending 0x1 bit, which is
        // harmless because 0x2 alone triggers the full update.
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, so a pending product change (0x1) or a full invalidation (0x2)
            // both report true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 1 is the product variable, the same id sent to notifyPropertyChanged in setProduct.
        // Any other id returns false, so the caller can tell the variable does not belong to this
        // layout.
        if (1 == variableId) {
            setProduct((eu.selnodex.sushicolor.models.Product) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setProduct(eu.selnodex.sushicolor.models.Product Product) {
        // Written outside the lock; executeBindings copies this field into a local once, so a
        // single pass works against one product even if setProduct is called meanwhile.
        this.mProduct = Product;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners for property id 1 are notified before the rebind is requested, so they hear of
        // the change before the views are updated.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so changes made inside a Product after setProduct
        // are not shown until setProduct or invalidateAll is called again.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is copied and cleared under the lock, so a setProduct that arrives during this
        // pass sets its bit again and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stand whenever the product is null: false for every flag, null for the
        // strings and 0 for pieces.
        java.lang.String mProductDescription = null;
        boolean mProductMoluscos = false;
        boolean mProductAzufreSulfitos = false;
        boolean mProductHuevos = false;
        boolean mProductSessamo = false;
        eu.selnodex.sushicolor.models.Product mProduct = this.mProduct;
        boolean mProductDescriptionIsEmpty = false;
        int mProductPieces = 0;
        boolean mProductPiecesPositive = false;
        boolean mProductProductInOffer = false;
        boolean mProductCacahuetes = false;
        boolean mProductIsFlashOffer = false;
        boolean mProductApio = false;
        boolean mProductCrustaceos = false;
        boolean mProductGluten = false;
        boolean mProductPescado = false;
        java.lang.String mProductName = null;
        boolean mProductAltramuces = false;
        boolean mProductMostaza = false;
        boolean mProductSoja = false;
        boolean mProductLacteos = false;
        boolean mProductFrutosSecos = false;

        // Either bit (0x1 product replaced, 0x2 full invalidation) triggers reading the product.
        // With neither bit set, nothing is read or written.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null product, every icon, tvFlashOffer, tvPieces and tvPrice ends up GONE
                // and tvProductName is set to null.
                if (mProduct != null) {
                    // read product.name
                    mProductName = mProduct.getName();
                    // read product.flashOffer
                    mProductIsFlashOffer = mProduct.isFlashOffer();
                    // read product.crustaceos
                    mProductCrustaceos = mProduct.getCrustaceos();
                    // read product.apio
                    mProductApio = mProduct.getApio();
                    // read product.frutos_secos
                    mProductFrutosSecos = mProduct.getFrutos_secos();
                    // read product.productInOffer
                    mProductProductInOffer = mProduct.isProductInOffer();
                    // read product.azufreSulfitos
                    mProductAzufreSulfitos = mProduct.getAzufreSulfitos();
                    // read product.pieces
                    mProductPieces = mProduct.getPieces();
                    // read product.cacahuetes
                    mProductCacahuetes = mProduct.getCacahuetes();
                    // read product.lacteos
                    mProductLacteos = mProduct.getLacteos();
                    // read product.altramuces
                    mProductAltramuces = mProduct.getAltramuces();
                    // read product.huevos
                    mProductHuevos = mProduct.getHuevos();
                    // read product.soja
                    mProductSoja = mProduct.getSoja();
                    // read product.moluscos
                    mProductMoluscos = mProduct.getMoluscos();
                    // read product.pescado
                    mProductPescado = mProduct.getPescado();
                    // read product.gluten
                    mProductGluten = mProduct.getGluten();
                    // read product.description
                    mProductDescription = mProduct.getDescription();
                    // read product.sessamo
                    mProductSessamo = mProduct.getSessamo();
                    // read product.mostaza
                    mProductMostaza = mProduct.getMostaza();
                }
        // Each flag sets one of a pair of bits in the local copy only, for example 0x2000 when the
        // item is a flash offer and 0x1000 when it is not. The local is never stored back, so
        // mDirtyFlags stays cleared after the pass.
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductIsFlashOffer) {
                    dirtyFlags |= 0x2000L;
            }
            else {
                    dirtyFlags |= 0x1000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            // Same pattern for every flag that follows, each with its own pair (here 0x80 for true
            // and 0x40 for false), so no two flags share a bit.
            if(mProductCrustaceos) {
                    dirtyFlags |= 0x80L;
            }
            else {
                    dirtyFlags |= 0x40L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductApio) {
                    dirtyFlags |= 0x20L;
            }
            else {
                    dirtyFlags |= 0x10L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductFrutosSecos) {
                    dirtyFlags |= 0x80000L;
            }
            else {
                    dirtyFlags |= 0x40000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductProductInOffer) {
                    dirtyFlags |= 0x2000000000L;
            }
            else {
                    dirtyFlags |= 0x1000000000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductAzufreSulfitos) {
                    dirtyFlags |= 0x8000000L;
            }
            else {
                    dirtyFlags |= 0x4000000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductCacahuetes) {
                    dirtyFlags |= 0x20000L;
            }
            else {
                    dirtyFlags |= 0x10000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductLacteos) {
                    dirtyFlags |= 0x800000L;
            }
            else {
                    dirtyFlags |= 0x400000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductAltramuces) {
                    dirtyFlags |= 0x800000000L;
            }
            else {
                    dirtyFlags |= 0x400000000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductHuevos) {
                    dirtyFlags |= 0x200000L;
            }
            else {
                    dirtyFlags |= 0x100000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductSoja) {
                    dirtyFlags |= 0x200000000L;
            }
            else {
                    dirtyFlags |= 0x100000000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductMoluscos) {
                    dirtyFlags |= 0x8L;
            }
            else {
                    dirtyFlags |= 0x4L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductPescado) {
                    dirtyFlags |= 0x800L;
            }
            else {
                    dirtyFlags |= 0x400L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductGluten) {
                    dirtyFlags |= 0x2000000L;
            }
            else {
                    dirtyFlags |= 0x1000000L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductSessamo) {
                    dirtyFlags |= 0x200L;
            }
            else {
                    dirtyFlags |= 0x100L;
            }
        }
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductMostaza) {
                    dirtyFlags |= 0x8000L;
            }
            else {
                    dirtyFlags |= 0x4000L;
            }
        }
                // read product.pieces > 0
                mProductPiecesPositive = mProductPieces > 0;
        // The pieces test is strict. With 8 pieces the flag is true and tvPieces is shown; with 0
        // or a negative count it is false and tvPieces is GONE. Only the visibility of tvPieces is
        // set here, never its text.
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductPiecesPositive) {
                    dirtyFlags |= 0x80000000L;
            }
            else {
                    dirtyFlags |= 0x40000000L;
            }
        }
                // read product.description.empty
                if (mProductDescription != null) {
                    // A null description skips this call, so the flag stays false and
                    // tvDescription stays VISIBLE with null text. An empty string sets the flag to
                    // true and hides the view.
                    mProductDescriptionIsEmpty = mProductDescription.isEmpty();
                }
        // Pair 0x20000000 marks an empty description and 0x10000000 a non-empty or null one.
        if((dirtyFlags & 0x3L) != 0) {
            if(mProductDescriptionIsEmpty) {
                    dirtyFlags |= 0x20000000L;
            }
            else {
                    dirtyFlags |= 0x10000000L;
            }
        }
        }
        // Guarded by the same bit test as the reads above, so the views are only written when the
        // locals hold values taken in this pass.
        if ((dirtyFlags & 0x3L) != 0) {

            // Each flag maps true to VISIBLE and false to GONE; GONE also frees the view's space,
            // so the icon row closes up around hidden icons.
            this.ivCelery.setVisibility((mProductApio) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivCrustaceans.setVisibility((mProductCrustaceos) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivEggs.setVisibility((mProductHuevos) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivFish.setVisibility((mProductPescado) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivGluten.setVisibility((mProductGluten) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivLupins.setVisibility((mProductAltramuces) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivMilky.setVisibility((mProductLacteos) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivMolusk.setVisibility((mProductMoluscos) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivMustard.setVisibility((mProductMostaza) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivNuts.setVisibility((mProductFrutosSecos) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivPeanuts.setVisibility((mProductCacahuetes) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivSesame.setVisibility((mProductSessamo) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivSoy.setVisibility((mProductSoja) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.ivSulfurSulfites.setVisibility((mProductAzufreSulfitos) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // The binding adapter compares the new text with the current text before setting it,
            // so rebinding an unchanged description does not reset the view.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDescription, mProductDescription);
            // Unlike the icons, the mapping is inverted here: an empty description hides the view.
            this.tvDescription.setVisibility((mProductDescriptionIsEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            this.tvFlashOffer.setVisibility((mProductIsFlashOffer) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.tvPieces.setVisibility((mProductPiecesPositive) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // tvPrice shows or hides on the product-in-offer flag, not on any price value; its
            // text is not set in this class.
            this.tvPrice.setVisibility((mProductProductInOffer) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // Null is passed through unchanged when there is no product or no name.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvProductName, mProductName);
        }
    }
    /**
     * Starts with all bits set, but the constructor's invalidateAll replaces this with 0x2 before
     * any binding pass can read it.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
