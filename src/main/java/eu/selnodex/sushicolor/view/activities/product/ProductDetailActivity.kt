/*
 * Shows one product's detail screen and keeps its add and remove controls in step with the shared
 * ActualOrder. onCreate saves App.shopId and asks ProductRepository for the product whose id came
 * in the intent. On success it points App.shopId at the product's first shop, records the order's
 * productsCount and renders through setUpProduct. Every click that changes the order, and every OK
 * result from CrossSellActivity or ModifiersActivity, calls setUpProduct again to redraw the
 * screen. Leaving restores App.shopId, and if productsCount has changed it first copies the
 * product's shop id to App.productShopIdFromProductDetail.
 */
package eu.selnodex.sushicolor.view.activities.product

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.services.plugings.Glide
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.tools.getUmbrellaColor
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader

import kotlinx.android.synthetic.main._item_product_categories.view.*
import kotlinx.android.synthetic.main.activity_product_detail.*
import kotlinx.android.synthetic.main.activity_product_detail.view.*

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.startActivityForResult

class ProductDetailActivity : AppCompatActivity() {

  /**
   * Set only in the load callback, so setUpProduct and setAllergens must not run before a
   * successful load. The order buttons are wired only inside setUpProduct, so no click can reach
   * them earlier.
   */
  private lateinit var product: Product
  /**
   * The order's productsCount taken right after the load; the back button compares against it. If
   * the load fails it stays 0, so any non-empty order counts as changed.
   */
  private var productShopItemsCount = 0
  /**
   * App.shopId as it was on entry, kept because setProduct overwrites the global and leaving must
   * put it back.
   */
  private var lastShopId = ""

  @SuppressLint("CheckResult")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_product_detail)

    window.apply {
      statusBarColor = Color.TRANSPARENT
      navigationBarColor = resources.getColor(R.color.gris_claro)
    }
    setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))

    // Read before setProduct runs, so the value saved here is the one from before this screen.
    lastShopId = App.shopId

    ivIsotype.visibility = View.GONE
    ivBackButton.visibility = View.VISIBLE
    ivBackButton.setOnClickListener {
      // If the order's unit count differs from the one recorded at load, the shop id used here is
      // passed on before the previous shop id is put back.
      if (ActualOrder.actual.productsCount != productShopItemsCount) {
        App.productShopIdFromProductDetail = App.shopId
      }
      App.shopId = lastShopId
      finish()
    }

    // Throws if the activity was started without extras; a missing key yields 0, which is still
    // requested.
    val productId = intent.extras!!.getInt("productId", 0)
    setProduct(productId)

  }

  // The system back key or gesture leaves as the toolbar's back button does.
  override fun onBackPressed() {
    ivBackButton.performClick()
  }

  private fun setProduct(productId: Int) {
    val ivLoader = llLoaderContainer.findViewById<ImageView>(R.id.ivLoader)
    startLoader(ivLoader)
    // On error the loader stops and a message shows; svDetail stays hidden.
    ProductRepository(context = this).get(productId) { apiProduct, error ->
      if (error == null) {
        // Only the first entry of ids_shop is used. The count is read here so that additions made
        // later on this screen show up as a difference on leaving.
        App.shopId = apiProduct!!.ids_shop[0].toString()
        productShopItemsCount = ActualOrder.actual.productsCount
        stopLoader(ivLoader)
        svDetail.visibility = View.VISIBLE
        llLoaderContainer.visibility = View.GONE

        this.product = apiProduct
        setUpProduct()
      } else {
        stopLoader(ivLoader)
        Toast.makeText(this, R.string.request_error, Toast.LENGTH_LONG).show()
      }
    }
  }

  /**
   * Redraws the whole product from the current order state. This includes the flash-offer look
   * (multicolour texture versus yellow), the texts, the image, both button sets, the combination
   * rows and the allergens.
   */
  private fun setUpProduct() {
    if (product.isFlashOffer) {
      tvFlashOffer.visibility = View.VISIBLE
      llProductDetailContent.backgroundDrawable = resources.getDrawable(R.drawable.ic_textura_multicolor)
    } else {
      tvFlashOffer.visibility = View.GONE
      llProductDetailContent.backgroundColor = resources.getColor(R.color.amarillo)
    }

    tvProductName.text = product.name
    tvDescription.text = product.description
    tvPieces.text = getString(R.string.item_product_pieces, product.stringPieces)

    Glide.loadImage(ivProduct, product.image)

    setProductOffersButtons(product)
    // Selects the order entries with this product's id. The filter result is cast to ArrayList; a
    // null products value passes through as null and leaves the buttons as setProductOffersButtons
    // set them.
    setProductVisibleButtons(product, ActualOrder.actual.products.value?.filter {
      it.id == product.id
    } as ArrayList<Product>?, 0)

    tvPrice.text = getString(R.string.price, product.priceText)
    tvFinalPrice.text = getString(R.string.price, product.finalPriceText)
    // Umbrella position 0 gives the colour of the non-discount button and its plus icon, the same
    // position passed for combination rows.
    val color = getUmbrellaColor(0)
    tvFirstOrderWithoutDiscount.setBackgroundColor(resources.getColor(color))
    ivPlusProductWithoutDisccount.setBackgroundColor(resources.getColor(color))

    setAllergens()
  }

  /**
   * Products with combinations or features open a chooser first. The request codes CROSS_REQUEST
   * and MODIFIER_REQUEST must match onActivityResult.
   */
  private fun getFirstClick(product: Product) = OnClickListener {
    // With combinations or features, nothing is added here; the chooser activity is opened and the
    // screen is redrawn from onActivityResult.
    if (product.combinations.isNotEmpty() || product.features.isNotEmpty()) {
      if (product.productChoice) {
        startActivityForResult<CrossSellActivity>(ProductViewHolder.CROSS_REQUEST, "product" to product.toJSON())
      } else {
        startActivityForResult<ModifiersActivity>(ProductViewHolder.MODIFIER_REQUEST, "product" to product.toJSON())
      }
    } else {
      // A plain product is added directly, then the screen is redrawn so the counter replaces the
      // first-order button.
      ActualOrder.actual.addProduct(product)
      setUpProduct()
    }
  }

  /**
   * Each press adds one more of the given product (or combination entry) and redraws.
   */
  private fun getPlusClick(product: Product) = OnClickListener {
    ActualOrder.actual.addProduct(product)
    setUpProduct()
  }

  /**
   * Each press removes via ActualOrder and redraws, so counters and rows reflect the new
   * quantities.
   */
  private fun getMinusClick(product: Product) = OnClickListener {
    ActualOrder.actual.removeProduct(product)
    setUpProduct()
  }

  /**
   * Shows the first-order button of only one set (discount for flash offers, plain otherwise) and
   * hides both counters. setProductVisibleButtons later swaps in a counter when the order already
   * holds the product. Plus and minus are bound here only for products without combinations;
   * combination rows get their own listeners.
   */
  private fun setProductOffersButtons(product: Product) {
    if (product.isFlashOffer) {
      layoutProduct.rlFirstOrderWithDiscount.setOnClickListener(getFirstClick(product))
      layoutProduct.tvFirstOrderWithoutDiscount.visibility = View.GONE
      layoutProduct.llItemsWithoutDisccountCount.visibility = View.GONE
      if (product.combinations.isEmpty()) {
        layoutProduct.ivPlusProductWithDiscount.setOnClickListener(getPlusClick(product))
        layoutProduct.ivMinusProductWithDiscount.setOnClickListener(getMinusClick(product))
        layoutProduct.rlFirstOrderWithDiscount.visibility = View.VISIBLE
        layoutProduct.llItemsWithDisccountCount.visibility = View.GONE
      } else {
        layoutProduct.rlFirstOrderWithDiscount.visibility = View.VISIBLE
        layoutProduct.llItemsWithDisccountCount.visibility = View.GONE
      }
    } else {
      layoutProduct.tvFirstOrderWithoutDiscount.setOnClickListener(getFirstClick(product))
      layoutProduct.rlFirstOrderWithDiscount.visibility = View.GONE
      layoutProduct.llItemsWithDisccountCount.visibility = View.GONE
      if (product.combinations.isEmpty()) {
        layoutProduct.ivPlusProductWithoutDisccount.setOnClickListener(getPlusClick(product))
        layoutProduct.ivMinusProductWithoutDisccount.setOnClickListener(getMinusClick(product))
        layoutProduct.tvFirstOrderWithoutDiscount.visibility = View.VISIBLE
        layoutProduct.llItemsWithoutDisccountCount.visibility = View.GONE
      } else {
        layoutProduct.tvFirstOrderWithoutDiscount.visibility = View.VISIBLE
        layoutProduct.llItemsWithoutDisccountCount.visibility = View.GONE
      }
    }
  }

  /**
   * Clears the combination rows on every call so repeated redraws do not stack them. Example: a
   * plain product whose order entry has quantity 3 hides the first-order button and shows "3";
   * quantity 0 shows the button again. With combinations, every matching order entry becomes its
   * own row. With no matching entry, nothing here changes.
   */
  private fun setProductVisibleButtons(
      product: Product, productWithCombination: ArrayList<Product>?, umbrellaPosition: Int
  ) {
    llCategoryItems.removeAllViews()
    llCategoryItems.visibility = View.GONE
    if (product.isFlashOffer) {
      if (productWithCombination != null && productWithCombination.isNotEmpty()) {
        if (product.combinations.isEmpty()) {
          if (productWithCombination[0].quantity == 0) {
            rlFirstOrderWithDiscount.visibility = View.VISIBLE
            llItemsWithDisccountCount.visibility = View.GONE
          } else {
            rlFirstOrderWithDiscount.visibility = View.GONE
            tvItemsWithDiscountCount.text = productWithCombination[0].quantity.toString()
            llItemsWithDisccountCount.visibility = View.VISIBLE
          }
        } else {
          inflateCombinations(productWithCombination, umbrellaPosition)
        }
      }
    } else {
      if (productWithCombination != null && productWithCombination.isNotEmpty()) {
        if (product.combinations.isEmpty()) {
          if (productWithCombination[0].quantity == 0) {
            tvFirstOrderWithoutDiscount.visibility = View.VISIBLE
            llItemsWithoutDisccountCount.visibility = View.GONE
          } else {
            tvFirstOrderWithoutDiscount.visibility = View.GONE
            tvItemsWithoutDisccountCount.text = productWithCombination[0].quantity.toString()
            llItemsWithoutDisccountCount.visibility = View.VISIBLE
          }
        } else {
          inflateCombinations(productWithCombination, umbrellaPosition)
        }
      }
    }
  }

  /**
   * Builds one row per order entry. Flash-offer entries get the discount plus icon; the rest get a
   * plus icon tinted with the umbrella colour. Every row gets a minus button and the entry's
   * quantity. selectedCombination is assumed non-null for each entry.
   */
  @SuppressLint("CheckResult")
  private fun inflateCombinations(
      productWithCombination: ArrayList<Product>?, umbrellaPosition: Int
  ) {
    if (productWithCombination != null) {
      for (product in productWithCombination) {
        val llProductCombination =
          LayoutInflater.from(this).inflate(R.layout._item_product_categories, null)
        if (product.isFlashOffer) {
          llProductCombination.ivCategoryProductWithDiscount.visibility = View.VISIBLE
          llProductCombination.ivCategoryPlus.visibility = View.GONE
          llProductCombination.ivCategoryProductWithDiscount.setOnClickListener(
              getPlusClick(product)
          )
        } else {
          llProductCombination.ivCategoryProductWithDiscount.visibility = View.GONE
          llProductCombination.ivCategoryPlus.visibility = View.VISIBLE
          llProductCombination.ivCategoryPlus.backgroundColor =
              resources.getColor(getUmbrellaColor(umbrellaPosition))
          llProductCombination.ivCategoryPlus.setOnClickListener(getPlusClick(product))
        }
        // Only non-default combinations list their description lines; each description entry
        // becomes one small TextView.
        if (!product.selectedCombination!!.defaultCombination) {
          llProductCombination.llCombinationDescription.visibility = View.VISIBLE
          product.selectedCombination!!.combinationDescription?.map {
            val tvs = TextView(this)
            // For cross-sell products, each line carries the combination's final price and the row
            // price is hidden. For modifier products, the row shows the product price plus the
            // combination price.
            if (product.productChoice) {
              tvs.text = getString(
                  R.string._item_product_categories_attributte_cross_sell_name, it,
                  product.selectedCombination!!.finalPriceText
              )
              llProductCombination.tvCategoryPrice.visibility = View.GONE
            } else {
              tvs.text =
                getString(R.string._item_product_categories_attributte_modifier_name, it)
              llProductCombination.tvCategoryPrice.visibility = View.VISIBLE
              llProductCombination.tvCategoryPrice.text = getString(
                  R.string.price,
                  product.selectedCombination!!.productPricePlusCombinationPriceText
              )
            }
            // The single-argument setTextAppearance is the API 23 form of this call.
            tvs.setTextAppearance(R.style.textoReducido)
            llProductCombination.llProductsCategories.addView(tvs)
          }
        } else {
          llProductCombination.llCombinationDescription.visibility = View.GONE
        }

        llProductCombination.ivCategoryMinus.setOnClickListener(getMinusClick(product))

        llProductCombination.tvCategoryItems.text = product.quantity.toString()

        // The container, hidden by setProductVisibleButtons, becomes visible as soon as one row is
        // added.
        llCategoryItems.visibility = View.VISIBLE
        llCategoryItems.addView(llProductCombination)
      }
    }

  }

  /**
   * Either chooser returning OK with data triggers a redraw from the order as it now stands.
   * Cancelled results or a null intent leave the screen unchanged.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK && data != null) {
      when (requestCode) {
        ProductViewHolder.CROSS_REQUEST -> {
          setUpProduct()
        }
        ProductViewHolder.MODIFIER_REQUEST -> {
          setUpProduct()
        }
      }
    }
  }

  /**
   * Each allergen flag shows or hides exactly one icon, so absent allergens take no space.
   */
  private fun setAllergens() {
    ivSoy.visibility = if (product.soja) View.VISIBLE else View.GONE
    ivFish.visibility = if (product.pescado) View.VISIBLE else View.GONE
    ivMolusk.visibility = if (product.moluscos) View.VISIBLE else View.GONE
    ivCrustaceans.visibility = if (product.crustaceos) View.VISIBLE else View.GONE
    ivMilky.visibility = if (product.lacteos) View.VISIBLE else View.GONE
    ivEggs.visibility = if (product.huevos) View.VISIBLE else View.GONE
    ivNuts.visibility = if (product.frutos_secos) View.VISIBLE else View.GONE
    ivPeanuts.visibility = if (product.cacahuetes) View.VISIBLE else View.GONE
    ivSesame.visibility = if (product.sessamo) View.VISIBLE else View.GONE
    ivMustard.visibility = if (product.mostaza) View.VISIBLE else View.GONE
    ivSulfurSulfites.visibility = if (product.azufreSulfitos) View.VISIBLE else View.GONE
    ivCelery.visibility = if (product.apio) View.VISIBLE else View.GONE
    ivLupins.visibility = if (product.altramuces) View.VISIBLE else View.GONE
    ivGluten.visibility = if (product.gluten) View.VISIBLE else View.GONE
  }
}
