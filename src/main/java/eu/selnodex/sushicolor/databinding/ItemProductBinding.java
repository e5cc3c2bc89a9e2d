/*
 * Holds one final reference per view of the product item layout plus the bound Product, so code
 * holding a binding reaches each view as a field instead of looking it up by id. A subclass hands
 * every view to the protected constructor, which first lets ViewDataBinding take the root and
 * field count and then stores each view in the field of the same name; no field changes
 * afterwards. The product goes in through setProduct, which only the subclass implements, and
 * comes back out of mProduct through getProduct.
 */
package eu.selnodex.sushicolor.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import eu.selnodex.sushicolor.models.Product;

/**
 * Binding of the layout _item_product. ItemProductBindingImpl fills it; the app's
 * DataBinderMapperImpl creates that Impl when DataBindingUtil inflates R.layout._item_product.
 * The constructor takes the views in the order of the field names below.
 */
public abstract class ItemProductBinding extends ViewDataBinding {
    @NonNull
    public final FlexboxLayout fbLayout;
    @NonNull
    public final ImageView ivCelery;
    @NonNull
    public final ImageView ivCrustaceans;
    @NonNull
    public final ImageView ivEggs;
    @NonNull
    public final ImageView ivFish;
    @NonNull
    public final ImageView ivGluten;
    @NonNull
    public final ImageView ivLupins;
    @NonNull
    public final ImageView ivMilky;
    @NonNull
    public final ImageView ivMinusProductWithDiscount;
    @NonNull
    public final ImageView ivMinusProductWithoutDisccount;
    @NonNull
    public final ImageView ivMolusk;
    @NonNull
    public final ImageView ivMustard;
    @NonNull
    public final ImageView ivNuts;
    @NonNull
    public final ImageView ivPeanuts;
    @NonNull
    public final ImageView ivPlusProductWithDiscount;
    /**
     * Declared as a TextView, unlike its iv neighbours, so the subclass must pass the TextView
     * found at this position.
     */
    @NonNull
    public final TextView ivPlusProductWithoutDisccount;
    @NonNull
    public final ImageView ivProduct;
    @NonNull
    public final ImageView ivSesame;
    @NonNull
    public final ImageView ivSoy;
    @NonNull
    public final ImageView ivSulfurSulfites;
    @NonNull
    public final LinearLayoutCompat llCategoryItems;
    @NonNull
    public final LinearLayout llContent;
    @NonNull
    public final LinearLayout llFlashOfferTimeBar;
    @NonNull
    public final LinearLayout llItemsWithDisccountCount;
    @NonNull
    public final LinearLayout llItemsWithoutDisccountCount;
    @NonNull
    public final LinearLayout llLabelsContainer;
    @NonNull
    public final TextView myImageViewText;
    @NonNull
    public final LinearProgressIndicator pbOffer;
    @NonNull
    public final RelativeLayout rlFirstOrderWithDiscount;
    @NonNull
    public final TextView tvDescription;
    @NonNull
    public final TextView tvFinalPrice;
    @NonNull
    public final TextView tvFirstOrderWithoutDiscount;
    @NonNull
    public final TextView tvFlashOffer;
    @NonNull
    public final TextView tvItemsWithDiscountCount;
    @NonNull
    public final TextView tvItemsWithoutDisccountCount;
    @NonNull
    public final TextView tvOfferEnds;
    @NonNull
    public final TextView tvOfferSellers;
    @NonNull
    public final TextView tvPieces;
    @NonNull
    public final TextView tvPrice;
    @NonNull
    public final TextView tvProductName;

    @Bindable
    protected Product mProduct;

    /**
     * The 40 view parameters are positional and many share a type, so passing two ImageViews in
     * swapped order still compiles but leaves each field pointing at the other view.
     */
    protected ItemProductBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        FlexboxLayout fbLayout, ImageView ivCelery, ImageView ivCrustaceans, ImageView ivEggs,
        ImageView ivFish, ImageView ivGluten, ImageView ivLupins, ImageView ivMilky,
        ImageView ivMinusProductWithDiscount, ImageView ivMinusProductWithoutDisccount,
        ImageView ivMolusk, ImageView ivMustard, ImageView ivNuts, ImageView ivPeanuts,
        ImageView ivPlusProductWithDiscount, TextView ivPlusProductWithoutDisccount,
        ImageView ivProduct, ImageView ivSesame, ImageView ivSoy, ImageView ivSulfurSulfites,
        LinearLayoutCompat llCategoryItems, LinearLayout llContent, LinearLayout llFlashOfferTimeBar,
        LinearLayout llItemsWithDisccountCount, LinearLayout llItemsWithoutDisccountCount,
        LinearLayout llLabelsContainer, TextView myImageViewText, LinearProgressIndicator pbOffer,
        RelativeLayout rlFirstOrderWithDiscount, TextView tvDescription, TextView tvFinalPrice,
        TextView tvFirstOrderWithoutDiscount, TextView tvFlashOffer, TextView tvItemsWithDiscountCount,
        TextView tvItemsWithoutDisccountCount, TextView tvOfferEnds, TextView tvOfferSellers,
        TextView tvPieces, TextView tvPrice, TextView tvProductName) {
        // super must run first in Java; _localFieldCount tells ViewDataBinding how many observable
        // fields the subclass will watch, and it sizes its listener table by that number.
        super(_bindingComponent, _root, _localFieldCount);
        // Each assignment stores the reference, so the field and the inflated layout share the
        // same view object.
        this.fbLayout = fbLayout;
        this.ivCelery = ivCelery;
        this.ivCrustaceans = ivCrustaceans;
        this.ivEggs = ivEggs;
        this.ivFish = ivFish;
        this.ivGluten = ivGluten;
        this.ivLupins = ivLupins;
        this.ivMilky = ivMilky;
        this.ivMinusProductWithDiscount = ivMinusProductWithDiscount;
        this.ivMinusProductWithoutDisccount = ivMinusProductWithoutDisccount;
        this.ivMolusk = ivMolusk;
        this.ivMustard = ivMustard;
        this.ivNuts = ivNuts;
        this.ivPeanuts = ivPeanuts;
        this.ivPlusProductWithDiscount = ivPlusProductWithDiscount;
        this.ivPlusProductWithoutDisccount = ivPlusProductWithoutDisccount;
        this.ivProduct = ivProduct;
        this.ivSesame = ivSesame;
        this.ivSoy = ivSoy;
        this.ivSulfurSulfites = ivSulfurSulfites;
        this.llCategoryItems = llCategoryItems;
        this.llContent = llContent;
        this.llFlashOfferTimeBar = llFlashOfferTimeBar;
        this.llItemsWithDisccountCount = llItemsWithDisccountCount;
        this.llItemsWithoutDisccountCount = llItemsWithoutDisccountCount;
        this.llLabelsContainer = llLabelsContainer;
        this.myImageViewText = myImageViewText;
        this.pbOffer = pbOffer;
        this.rlFirstOrderWithDiscount = rlFirstOrderWithDiscount;
        this.tvDescription = tvDescription;
        this.tvFinalPrice = tvFinalPrice;
        this.tvFirstOrderWithoutDiscount = tvFirstOrderWithoutDiscount;
        this.tvFlashOffer = tvFlashOffer;
        this.tvItemsWithDiscountCount = tvItemsWithDiscountCount;
        this.tvItemsWithoutDisccountCount = tvItemsWithoutDisccountCount;
        this.tvOfferEnds = tvOfferEnds;
        this.tvOfferSellers = tvOfferSellers;
        this.tvPieces = tvPieces;
        this.tvPrice = tvPrice;
        this.tvProductName = tvProductName;
    }

    /**
     * Abstract so that code holding the base type can set the product while ItemProductBindingImpl
     * decides how it reaches the views; null is allowed.
     */
    public abstract void setProduct(@Nullable Product product);

    /**
     * Reads mProduct directly, so it sees only what the subclass has stored there, and null before
     * that.
     */
    @Nullable
    public Product getProduct() {
        return mProduct;
    }
}
