/*
 * Holds one menu product as decoded from the API, together with local selection state, and works
 * out its price text and offer status. Offer checks compare the offer end time, given in seconds,
 * with the current time. setOfferExpired turns off a flash offer for this product across three
 * places: the matching lines of the current order, this instance when the cart is empty, and the
 * cross-selling list. The companion object keeps separate cross-selling and flash-offer lists for
 * each shop and serves the one chosen by App.isSushicolorShop() at the time of each access.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.models.combinations.Combination
import eu.selnodex.sushicolor.models.combinations.CombinationAttribute
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class Product(
        @SerializedName("id")
        var id: Int = 0,

        @SerializedName("image")
        var image: String = "",

        @SerializedName("name")
        var name: String = "",

        @SerializedName("description")
        var description: String = "",

        @SerializedName("pieces")
        var pieces: Int = 0,

        @SerializedName("maximum_quantity")
        var pedidoMaximo: Int = 0,

        @SerializedName("soy")
        var soja: Boolean = false,

        @SerializedName("fish")
        var pescado: Boolean = false,

        @SerializedName("mollusks")
        var moluscos: Boolean = false,

        @SerializedName("crustaceans")
        var crustaceos: Boolean = false,

        @SerializedName("milky")
        var lacteos: Boolean = false,

        @SerializedName("eggs")
        var huevos: Boolean = false,

        @SerializedName("nuts")
        var frutos_secos: Boolean = false,

        @SerializedName("peanuts")
        var cacahuetes: Boolean = false,

        @SerializedName("sesame")
        var sessamo: Boolean = false,

        @SerializedName("mustard")
        var mostaza: Boolean = false,

        @SerializedName("sulfur_sulfites")
        var azufreSulfitos: Boolean = false,

        @SerializedName("celery")
        var apio: Boolean = false,

        @SerializedName("lupins")
        var altramuces: Boolean = false,

        @SerializedName("gluten")
        var gluten: Boolean = false,

        @SerializedName("price")
        var price: Float = 0f,

        @SerializedName("final_price")
        var finalPrice: Float = 0f,

        @SerializedName("price_without_offer")
        var priceWithoutOffer: Float = 0f,

        @SerializedName("offer_end")
        var offerEnd: Long? = 0,

        @SerializedName("total_offer_quantity")
        var totalOfferQuantity: Int = 0,

        @SerializedName("total_offer_used")
        var totalOfferUsed: Int = 0,

        @SerializedName("flash_offer")
        var flashOffer: Boolean = false,

        @SerializedName("product_choice")
        var productChoice: Boolean = false,


        @SerializedName("combinations")
        var combinations: ArrayList<Combination> = arrayListOf(),

        @SerializedName("combinations_attributes")
        var combinationsAttributes: ArrayList<CombinationAttribute> = arrayListOf(),

        @SerializedName("features")
        var features: ArrayList<Feature> = arrayListOf(),

        var selectedFeatures: ArrayList<Feature> = arrayListOf(),

        @SerializedName("combination")
        var combination: Int = 0,

        var selectedCombination: Combination? = null,

        @SerializedName("quantity")
        var quantity: Int = 0,

        var isDummyProduct: Boolean = false,
        var categoryName: String = "",
        var isCategoryParent: Boolean = false,
        var categoryImage: String = "",
        @SerializedName("id_category_default")
        var categoryId: Int = 0,
        @SerializedName("ids_shop")
        var ids_shop: ArrayList<Int> = arrayListOf()

) : ApiClient.JSONConvertable {

    // Uses the default locale with two decimals, so 12.5 becomes "12.50", or "12,50" in a
    // comma-decimal locale.
    val priceText: String
        get() = String.format("%.2f", price)

    val finalPriceText: String
        get() = String.format("%.2f", finalPrice)

    val stringPieces: String
        get() = pieces.toString()


    fun isProductInOffer(): Boolean {
        // Any difference counts as an offer: price 10.0 with finalPrice 8.0 gives true.
        return price != finalPrice
    }

    val isFlashOffer: Boolean get() {
        // The flag alone is not enough; the offer end must also lie in the future.
        return flashOffer && stillOfferAvailable()
    }

    fun stillOfferAvailable(): Boolean {
        // offerEnd is in seconds and is scaled to milliseconds to compare with currentTimeMillis,
        // so 1700000000 becomes 1700000000000; a null end means no offer.
        return offerEnd != null && System.currentTimeMillis() < offerEnd?.times(1000)!!
    }

    // Integer division truncates: 30 used of 120 gives 25, and 1 used of 3 gives 33. When nothing
    // has been used, the result is 0 without dividing.
    val offerQuantityPercentage: Int get() {
        return if (totalOfferUsed != 0) {
            totalOfferUsed * 100 / totalOfferQuantity
        }else{
            0
        }
    }


    // Every order line matching a cart product gets this product's priceWithoutOffer, not its own,
    // so it is meant to be called on the product whose offer ended.
    fun setOfferExpired(cartProducts: List<Product>) {
        //productos del carrito

        for (p in cartProducts) {
            //productos del cliente
            var product: Product?
            for (orderProduct in ArrayList(ActualOrder.actual.products.value!!)) {
                // A line matches on the same id and on either both having no combination or both
                // sharing a combination id; the loop walks a copy so reassigning the list does not
                // disturb it.
                if (p.id == orderProduct.id && (p.selectedCombination == null && orderProduct.selectedCombination == null || p.selectedCombination?.id == orderProduct.selectedCombination?.id)) {
                    product =
                        ActualOrder.actual.products.value?.firstOrNull { p.id == it.id && (p.selectedCombination == null && it.selectedCombination == null || p.selectedCombination?.id == it.selectedCombination?.id) }
                    product!!.flashOffer = false
                    product.finalPrice = priceWithoutOffer
                    // Assigning the same list back makes observers of the order be notified again
                    // after the in-place edit.
                    ActualOrder.actual.products.value =
                        ActualOrder.actual.products.value
                    // The order is saved after each matched line, so a match found later is stored
                    // too.
                    AppSharedPreferences.storeOrder()
                }
            }
        }

        //si el carrito esta vacio -> quitamos las flashoffer de tb el producto seleccionado
        if(cartProducts.isEmpty()){
            // With an empty cart no order line exists, so this instance itself drops the offer.
            flashOffer = false
            finalPrice = priceWithoutOffer
        }

        // Only the first cross-selling entry with this id in the current shop's list is reset.
        Product.crossSelling?.firstOrNull { it.id == this.id }?.flashOffer = false
        Product.crossSelling?.firstOrNull { it.id == this.id }?.finalPrice = priceWithoutOffer

        // Posts the order once more so observers refresh even when no line matched.
        ActualOrder.actual.products.postValue(ActualOrder.actual.products.value)
    }

    companion object {
        /**
         * One cached list per shop; null means not yet loaded.
         */
        var crossSellingSushicolor: List<Product>? = null
        var crossSellingSushicolorCity: List<Product>? = null

        /**
         * Reads and writes the list of the shop chosen by App.isSushicolorShop().
         */
        var crossSelling: List<Product>?
            get() {
                return if(App.isSushicolorShop()){
                    crossSellingSushicolor
                }else{
                    crossSellingSushicolorCity
                }
            }
            set(value) {
                if (App.isSushicolorShop()) crossSellingSushicolor = value else crossSellingSushicolorCity = value
            }

        /**
         * Start empty rather than null, so readers always get a list.
         */
        var flashOffersSushicolor: ArrayList<Product> = arrayListOf()
        var flashOffersSushicolorCity: ArrayList<Product> = arrayListOf()

        /**
         * Reads and writes the list of the shop chosen by App.isSushicolorShop().
         */
        var flashOffers: ArrayList<Product>
            get() {
                return if(App.isSushicolorShop()){
                    flashOffersSushicolor
                }else{
                    flashOffersSushicolorCity
                }
            }
            set(value) {
                if (App.isSushicolorShop()) flashOffersSushicolor = value else flashOffersSushicolorCity = value
            }
    }

}
