/*
 * Binds one Product to a product row in a RecyclerView and keeps its cart buttons in step with the
 * shared ActualOrder. bind() first adjusts the layout for grid mode. It then collects the cart
 * entries that share the product's id and passes them to three helpers in a fixed order: offer
 * buttons, countdown, then visible buttons, where the last can override visibility set by the
 * first. Every click listener changes ActualOrder and then calls notifyDataSetChanged on the
 * owning adapter, so all rows rebind. Products with combinations or features instead open
 * CrossSellActivity or ModifiersActivity for a result.
 */
package eu.selnodex.sushicolor.view.adapters.product_adapter

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.databinding.ItemProductBinding
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.plugings.Glide
import eu.selnodex.sushicolor.view.activities.product.CrossSellActivity
import eu.selnodex.sushicolor.view.activities.product.ModifiersActivity
import eu.selnodex.sushicolor.view.tools.convertDpToPixel
import eu.selnodex.sushicolor.view.tools.getProductOfferEnd
import eu.selnodex.sushicolor.view.tools.getUmbrellaColor

import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * Either fragment or activity must be given. When fragment is null, getFirstClick uses activity!!,
 * so a holder with neither throws on a click that opens another screen. isGrid is fixed for the
 * holder's life.
 */
class ProductViewHolder(val binding: ItemProductBinding,
                        val context: Context,
                        private val fragment: Fragment ? = null,
                        private val activity: Activity ? = null,
                        private val isGrid: Boolean,
                        val productAdapter: ProductAdapter) : RecyclerView.ViewHolder(binding.root){

    /**
     * The running offer timer for the product shown. It is kept across binds so that rebinding the
     * same product does not start a second timer, and it is cancelled when the holder is rebound
     * to a different product.
     */
    var countDown: CountDownTimer? = null

    /**
     * Request codes passed to startActivityForResult, so that the receiving onActivityResult can
     * tell a CrossSellActivity result (10) from a ModifiersActivity result (20).
     */
    companion object {
        const val CROSS_REQUEST = 10
        const val MODIFIER_REQUEST = 20
    }


    /**
     * umbrellaPosition is only used to pick a color through getUmbrellaColor for the add buttons
     * and the combination rows. The helpers run before binding.product is assigned at the end.
     */
    fun bind(product: Product, umbrellaPosition: Int) {
        // Grid rows get vertical margins and a 165dp image height. Non-grid holders never touch
        // these params, so they keep the layout's own values.
        if (isGrid) {
            val params = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            val margin =
                context.resources.getDimension(R.dimen.espaciado).toInt()
            params.setMargins(0, margin, 0, margin)
            binding.llContent.layoutParams = params

            //Shorter height
            val paramsImage = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            paramsImage.height = convertDpToPixel(165f).toInt()
            binding.ivProduct.layoutParams = paramsImage
        }
        (binding.root.layoutParams as ViewGroup.MarginLayoutParams).horizontalMargin =
            context.resources.getDimension(R.dimen.espaciado_doble).toInt()
        binding.tvPieces.text =
            context.getString(R.string.item_product_pieces, product.stringPieces)
        Glide.loadImage(binding.ivProduct, product.image)
        //Gets the cart products with this product's id
        val cartProducts =
            ActualOrder.actual.products.value?.filterTo(ArrayList()) { it.id == product.id }
        // Order matters: setProductVisibleButtons runs last and replaces the visibility set here
        // once the product is in the cart.
        setProductOffersButtons(product, cartProducts)
        // This must run before binding.product is reassigned, because it compares binding.product
        // with the new product to decide whether the old timer belongs to another product.
        setRegresiveCountDownProduct(product, cartProducts)
        setProductVisibleButtons(product, cartProducts, umbrellaPosition)

        //Product prices and add to cart button
        binding.tvPrice.text = context.getString(R.string.price, product.priceText)
        binding.tvFinalPrice.text = context.getString(R.string.price, product.finalPriceText)
        val color = getUmbrellaColor(umbrellaPosition)
        binding.tvFirstOrderWithoutDiscount.setBackgroundColor(context.resources.getColor(color))
        binding.ivPlusProductWithoutDisccount.setBackgroundColor(
            context.resources.getColor(color)
        )
        // Assigned last. Besides feeding the data-binding layout, it marks the previous product
        // for the next bind's timer check.
        binding.product = product
    }

    /**
     * A product with neither combinations nor features is added straight to the order. Otherwise
     * productChoice selects CrossSellActivity and anything else selects ModifiersActivity. The
     * product is sent as JSON under the key "product", and the request goes through the fragment
     * when one exists so the fragment receives the result.
     */
    private fun getFirstClick(product: Product): View.OnClickListener {
        return View.OnClickListener {
            if (product.combinations.isEmpty() && product.features.isEmpty()) {
                ActualOrder.actual.addProduct(product)
                // Rebinding every row refreshes counters, including rows that show the same
                // product id.
                productAdapter.notifyDataSetChanged()
            } else {
                if (product.productChoice) {
                    if (fragment == null) activity!!.startActivityForResult<CrossSellActivity>(
                        CROSS_REQUEST, "product" to product.toJSON()
                    ) else
                        fragment.startActivityForResult<CrossSellActivity>(
                            CROSS_REQUEST, "product" to product.toJSON()
                        )
                } else {
                    if (fragment == null) {
                        activity!!.startActivityForResult<ModifiersActivity>(
                            MODIFIER_REQUEST, "product" to product.toJSON()
                        )
                    }
                    else {
                        fragment.startActivityForResult<ModifiersActivity>(
                            MODIFIER_REQUEST, "product" to product.toJSON()
                        )
                    }
                }
            }
        }
    }

    /**
     * Adds one more unit of this exact product, which may be a cart entry with its own
     * combination, then refreshes all rows.
     */
    private fun getPlusClick(product: Product): View.OnClickListener {
        return View.OnClickListener {
            ActualOrder.actual.addProduct(product)
            productAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Removes one unit of this product from the order, then refreshes all rows so counters and
     * buttons update.
     */
    private fun getMinusClick(product: Product): View.OnClickListener {
        return View.OnClickListener {
            ActualOrder.actual.removeProduct(product)
            productAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A flash offer uses the discount button set and hides the regular set. A regular product does
     * the reverse. In both cases the first-order button starts visible and the count hidden, and
     * setProductVisibleButtons may change this later.
     */
    private fun setProductOffersButtons(product: Product, cartProducts: ArrayList<Product>?) {

        if (product.isFlashOffer) {
            binding.rlFirstOrderWithDiscount.setOnClickListener(getFirstClick(product))
            binding.tvFirstOrderWithoutDiscount.visibility = View.GONE
            binding.llItemsWithoutDisccountCount.visibility = View.GONE

            // Plus and minus listeners are attached only when the product has no combinations.
            // With combinations, quantities change through the per-combination rows built in
            // inflateCombinations.
            if (product.combinations.isEmpty()) {
                binding.ivPlusProductWithDiscount.setOnClickListener(getPlusClick(product))
                binding.ivMinusProductWithDiscount.setOnClickListener(getMinusClick(product))
                binding.rlFirstOrderWithDiscount.visibility = View.VISIBLE
                binding.llItemsWithDisccountCount.visibility = View.GONE
            } else {
                binding.rlFirstOrderWithDiscount.visibility = View.VISIBLE
                binding.llItemsWithDisccountCount.visibility = View.GONE
            }

        } else {
            binding.tvFirstOrderWithoutDiscount.setOnClickListener(getFirstClick(product))
            binding.rlFirstOrderWithDiscount.visibility = View.GONE
            binding.llItemsWithDisccountCount.visibility = View.GONE

            if (product.combinations.isEmpty()) {
                binding.ivPlusProductWithoutDisccount.setOnClickListener(getPlusClick(product))
                binding.ivMinusProductWithoutDisccount.setOnClickListener(getMinusClick(product))
                binding.tvFirstOrderWithoutDiscount.visibility = View.VISIBLE
                binding.llItemsWithoutDisccountCount.visibility = View.GONE
            } else {
                binding.tvFirstOrderWithoutDiscount.visibility = View.VISIBLE
                binding.llItemsWithoutDisccountCount.visibility = View.GONE
            }
        }
    }

    /**
     * For flash offers, the progress bar shows offerQuantityPercentage and the text shows how many
     * offers were used. The countdown below runs independently of isFlashOffer.
     */
    private fun setRegresiveCountDownProduct(product: Product, cartProducts: ArrayList<Product>?) {

        if (product.isFlashOffer) {
            binding.llFlashOfferTimeBar.visibility = View.VISIBLE
            binding.pbOffer.visibility = View.VISIBLE
            binding.pbOffer.progress = product.offerQuantityPercentage
            binding.tvOfferSellers.text = context.getString(
                R.string.item_product_sellers, product.totalOfferUsed.toString()
            )
        } else {
            binding.llFlashOfferTimeBar.visibility = View.GONE
            binding.pbOffer.visibility = View.GONE
        }

        // The timer starts only for a discounted offer that is still available, and only once per
        // product shown. binding.product is still the product of the previous bind: a holder
        // rebound to another product stops that product's timer first.
        if (binding.product !== product) {
            countDown?.cancel()
            countDown = null
        }
        // The timer starts only when finalPrice differs from priceWithoutOffer,
        // stillOfferAvailable() is true and no timer is running for this product.
        if ((product.finalPrice != product.priceWithoutOffer) && product.stillOfferAvailable() &&
            countDown == null
        ) {
            // offerEnd is multiplied by 1_000 to get milliseconds and compared with the current
            // time in milliseconds. For example, an offer ending 90 seconds from now gives time =
            // 90_000, so about 90 ticks one second apart. offerEnd must be non-null here.
            var time = product.offerEnd!! * 1_000 - System.currentTimeMillis()
            countDown = object : CountDownTimer(time, 1_000) {
                override fun onFinish() {
                    // Uses the cart entries captured at bind time, so it expects that list to have
                    // been non-null then. The adapter refresh lets every row drop the offer
                    // display.
                    product.setOfferExpired(cartProducts!!)
                    productAdapter.notifyDataSetChanged()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Keeps its own counter, lowered by 1_000 on each tick, instead of using
                    // millisUntilFinished. getProductOfferEnd formats that remaining time for the
                    // label.
                    time -= 1_000
                    binding.tvOfferEnds.text = context.getString(
                        R.string.item_product_offers_ends, getProductOfferEnd(time)
                    )
                }

            }.start()
        }
    }

    /**
     * Clearing llCategoryItems on every bind is needed because holders are reused and would
     * otherwise pile up rows from earlier products. When cartProducts is null or empty, the
     * buttons stay as setProductOffersButtons left them.
     */
    private fun setProductVisibleButtons(
        product: Product,
        cartProducts: ArrayList<Product>?,
        umbrellaPosition: Int
    ) {
        binding.llCategoryItems.removeAllViews()
        binding.llCategoryItems.visibility = View.GONE
        if (product.isFlashOffer) {
            if (!cartProducts.isNullOrEmpty()) {
                if (product.combinations.isEmpty() && product.features.isEmpty()) {
                    // For a simple product only the first cart entry counts. A quantity of 0 shows
                    // the first-order button again. A quantity of 3, for example, hides that
                    // button and shows "3" with the plus and minus controls.
                    if (cartProducts[0].quantity == 0) {
                        binding.rlFirstOrderWithDiscount.visibility = View.VISIBLE
                        binding.llItemsWithDisccountCount.visibility = View.GONE
                    } else {
                        binding.rlFirstOrderWithDiscount.visibility = View.GONE
                        binding.tvItemsWithDiscountCount.text =
                            cartProducts[0].quantity.toString()
                        binding.llItemsWithDisccountCount.visibility = View.VISIBLE
                    }
                } else {
                    // Products with combinations or features show one row per cart entry instead
                    // of a single counter.
                    inflateCombinations(cartProducts, umbrellaPosition)
                }
            }
        } else {
            if (!cartProducts.isNullOrEmpty()) {
                if (product.combinations.isEmpty() && product.features.isEmpty()) {
                    if (cartProducts[0].quantity == 0) {
                        binding.tvFirstOrderWithoutDiscount.visibility = View.VISIBLE
                        binding.llItemsWithoutDisccountCount.visibility = View.GONE
                    } else {
                        binding.tvFirstOrderWithoutDiscount.visibility = View.GONE
                        binding.tvItemsWithoutDisccountCount.text =
                            cartProducts[0].quantity.toString()
                        binding.llItemsWithoutDisccountCount.visibility = View.VISIBLE
                    }
                } else {
                    inflateCombinations(cartProducts, umbrellaPosition)
                }
            }
        }
    }

    /*******************************************************************
     ************************** INFLATE MODIFIER ***********************
     *******************************************************************/
    private fun inflateCombinations(
        productWithCombination: ArrayList<Product>?,
        umbrellaPosition: Int
    ) {
        // Each cart entry becomes one inflated row holding its own plus and minus buttons,
        // quantity, and description lines. The row is then appended to llCategoryItems.
        if (productWithCombination != null) {
            for (product in productWithCombination) {
                val view = LayoutInflater.from(context).inflate(
                    R.layout._item_product_categories,
                    null
                )
                // Flash-offer entries use the image plus button. Other entries use the text plus
                // button, tinted with the umbrella color.
                if (product.isFlashOffer) {
                    view.findViewById<ImageView>(R.id.ivCategoryProductWithDiscount).visibility =
                        View.VISIBLE
                    view.findViewById<AppCompatTextView>(R.id.ivCategoryPlus).visibility =
                        View.GONE
                    view.findViewById<ImageView>(R.id.ivCategoryProductWithDiscount)
                        .setOnClickListener(getPlusClick(product))
                } else {
                    view.findViewById<ImageView>(R.id.ivCategoryProductWithDiscount).visibility =
                        View.GONE
                    view.findViewById<AppCompatTextView>(R.id.ivCategoryPlus).visibility =
                        View.VISIBLE
                    view.findViewById<AppCompatTextView>(R.id.ivCategoryPlus).setBackgroundColor(
                        context.resources.getColor(getUmbrellaColor(umbrellaPosition))
                    )
                    view.findViewById<AppCompatTextView>(R.id.ivCategoryPlus)
                        .setOnClickListener(getPlusClick(product))
                }

                // Description lines appear only for a selected combination that is not the default
                // one. Otherwise the description block is hidden.
                if (product.selectedCombination != null &&
                    !product.selectedCombination!!.defaultCombination
                ) {
                    view.findViewById<LinearLayoutCompat>(R.id.llCombinationDescription).visibility =
                        View.VISIBLE

                    if(product.selectedCombination!!.combinationDescription != null) {
                        for (description in product.selectedCombination!!.combinationDescription!!) {
                            val textView = TextView(context)

                                // Cross-sell entries put the combination's final price inside each
                                // description line and hide the row price. Modifier entries show
                                // the product price plus the combination price in the row price
                                // instead.
                                if (product.productChoice) {
                                    textView.text = context.getString(
                                        R.string._item_product_categories_attributte_cross_sell_name,
                                        description,
                                        product.selectedCombination!!.finalPriceText
                                    )
                                    view.findViewById<AppCompatTextView>(R.id.tvCategoryPrice).visibility =
                                        View.GONE
                                } else {
                                    textView.text =
                                        context.getString(R.string._item_product_categories_attributte_modifier_name, description)
                                    view.findViewById<AppCompatTextView>(R.id.tvCategoryPrice).visibility =
                                        View.VISIBLE
                                    view.findViewById<AppCompatTextView>(R.id.tvCategoryPrice).text =
                                        context.getString(
                                            R.string.price,
                                            product.selectedCombination!!.productPricePlusCombinationPriceText
                                        )
                                }
                                textView.setTextAppearance(R.style.textoReducido)
                                view.findViewById<LinearLayoutCompat>(R.id.llProductsCategories).addView(
                                    textView
                                )
                            }
                    }
                } else {
                    view.findViewById<LinearLayoutCompat>(R.id.llCombinationDescription).visibility =
                        View.GONE
                }
                // If has features
                if (product.selectedFeatures.isNotEmpty()) {
                    view.findViewById<LinearLayoutCompat>(R.id.llCombinationDescription).visibility =
                        View.VISIBLE
                    for (feature in product.selectedFeatures) {
                        for (value in feature.selectedValues) {
                            val textView = TextView(context)
                            textView.text =
                                context.getString(R.string._item_product_categories_attributte_modifier_name, value.name)
                            view.findViewById<AppCompatTextView>(R.id.tvCategoryPrice).visibility =
                                View.GONE
                            textView.setTextAppearance(R.style.textoReducido)
                            view.findViewById<LinearLayoutCompat>(R.id.llProductsCategories).addView(
                                textView
                            )
                        }
                    }
                }
                // Minus and quantity apply to this cart entry, not to the product in the list.
                view.findViewById<AppCompatImageView>(R.id.ivCategoryMinus)
                    .setOnClickListener(getMinusClick(product))
                view.findViewById<AppCompatTextView>(R.id.tvCategoryItems).text =
                    product.quantity.toString()
                // The container becomes visible only once at least one row is added. An empty list
                // leaves it hidden as set in setProductVisibleButtons.
                binding.llCategoryItems.visibility = View.VISIBLE
                binding.llCategoryItems.addView(view)
            }
        }
    }
}
