/*
 * ActualOrder holds a shopping cart: cart rules, a LiveData list of products, and the delivery,
 * address, payment and table data for one order. The companion keeps two instances, one per shop.
 * actual returns the instance for the current shop, and removeCarts resets both and stores them.
 * addProduct and removeProduct change line quantities, post the same list back to its LiveData,
 * then call AppSharedPreferences.storeOrder(). The price getters build totals from products and
 * rules and add the price of the carrier looked up in Carrier.all. The time getters place the
 * current time within the Schedule.actual morning and afternoon slots and format it as HH:mm.
 */
package eu.selnodex.sushicolor.models

import androidx.lifecycle.MutableLiveData

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.services.android.AppSharedPreferences

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Every property is mutable and has a default, so ActualOrder() starts as an empty cart with
 * tarjeta payment and the restaurant order type.
 */
data class ActualOrder(
    var cartRules: ArrayList<CartRule> = arrayListOf(),
    var products: MutableLiveData<ArrayList<Product>> = MutableLiveData(arrayListOf()),
    var deliveryMethod: Carrier? = null,
    var address: MyAddress? = null,
    var paymentMethod: PAYMENTMETHOD = PAYMENTMETHOD.tarjeta,
    var orderType: Int = BuildConfig.ORDER_TYPE_RESTAURANT,
    var creditCard: CreditCard? = null,
    var tableNumber: Int = 0,
    var cash: Float = 0f,
    var completed: Boolean = false,
    var observations: String = ""
) {
    /**
     * Each shop keeps its own cart. actual picks one by App.isSushicolorShop().
     */
    companion object {
        var sushicolorOrder = ActualOrder()
        var sushicolorCityOrder = ActualOrder()
        /**
         * A getter, so the shop is checked on every access, and a shop switch changes which cart
         * is returned from then on.
         */
        val actual: ActualOrder get() {
            return if (App.isSushicolorShop())
                sushicolorOrder
            else
                sushicolorCityOrder
        }

        /**
         * Only rules, observations and address are reset. The product lists stay as they are, and
         * both carts are stored whichever shop is current.
         */
        fun removeCarts() {
            sushicolorOrder.cartRules = arrayListOf()
            sushicolorOrder.observations = ""
            sushicolorOrder.address = null
            sushicolorCityOrder.cartRules = arrayListOf()
            sushicolorCityOrder.observations = ""
            sushicolorCityOrder.address = null
            AppSharedPreferences.storeSushicolorOrder(sushicolorOrder)
            AppSharedPreferences.storeSushicolorCityCartOrder(sushicolorCityOrder)
        }
    }

    /**
     * The products total less the rules' discount. Delivery is added here only in the Sushicolor
     * shop, and only below the carrier's free-shipping amount.
     */
    val total: String get() {
        // The carrier is taken from Carrier.all by deliveryMethod's id, so its prices come from
        // that list. It is null when deliveryMethod is null or no id matches.
        val carrier: Carrier? = findDeliveryCarrier()
        var cartRulesPrice = productsTotal - cartRulesTotal

        // The clamp runs before delivery is added. Products 10 with a discount of 12 become 0, and
        // the carrier price is then added if 0 is below freeShippingAmount.
        if (cartRulesPrice < 0) cartRulesPrice = 0f
        if (App.isSushicolorShop() && carrier != null) if (cartRulesPrice < carrier.freeShippingAmount) cartRulesPrice += carrier.price
        // The number is formatted in the default locale and any dot becomes a comma, so 12.5 gives
        // "12,50".
        return String.format("%.2f", cartRulesPrice).replace(".", ",")
    }
    /**
     * Like total, delivery is added only in the Sushicolor shop, here only when isFreeCarrier
     * is false.
     */
    val totalWithoutDisscount: String get() {
        var productsPrice = this.productsTotalWithoutDisscount
        if (productsPrice < 0) productsPrice = 0f
        val carrier: Carrier? = findDeliveryCarrier()
        if (App.isSushicolorShop() && carrier != null) if (!isFreeCarrier) productsPrice += carrier.price
        return String.format("%.2f", productsPrice).replace(".", ",")
    }
    /**
     * Unlike total, the shop is not checked and the clamp comes after delivery is added. carrier!!
     * throws when no carrier matches deliveryMethod. Example: products 30, discount 5,
     * freeShippingAmount 25, price 3 gives 25, which is not below 25, so the result is 25.
     */
    val totalFloat: Float
        get() {
            var totalPrice= 0f
            val cartRulesPrice = productsTotal - cartRulesTotal
            totalPrice = cartRulesPrice

            val carrier: Carrier? = findDeliveryCarrier()
            if (cartRulesPrice < carrier!!.freeShippingAmount) totalPrice += carrier.price

            if (totalPrice < 0) totalPrice = 0f
            return totalPrice
        }

    /**
     * The discount of the rules: a percent rule adds its share of the products total (20 at 10%
     * adds 2), any other rule its reductionAmount. With no rules the result is 0.
     */
    private val cartRulesTotal: Float
        get() {
            var cartRulesPrice = 0f
            for (cartRule in cartRules) {
                if (cartRule.isPercent) cartRulesPrice += (productsTotal * cartRule.reductionPercent) / 100 else cartRulesPrice += cartRule.reductionAmount
            }
            return cartRulesPrice
        }
    /**
     * A product with a selected combination is priced by productPricePlusCombinationPrice.
     * Any other product uses finalPrice.
     */
    val productsTotal: Float
        get() {
            var totalPrice = 0f
            for (product in products.value.orEmpty()) {
                totalPrice += if (product.selectedCombination != null) {
                    product.selectedCombination!!.productPricePlusCombinationPrice * product.quantity
                } else product.finalPrice * product.quantity
            }
            return totalPrice
        }
    /**
     * The product price and the combination's finalPrice are added together. Product 8 plus
     * combination 2 at quantity 3 gives 30.
     */
    val productsTotalWithoutDisscount: Float
        get() {
            var totalPrice = 0f
            for (product in products.value.orEmpty()) {
                totalPrice += if (product.selectedCombination != null) {
                    (product.finalPrice + product.selectedCombination!!.finalPrice) * product.quantity
                } else product.finalPrice * product.quantity
            }
            return totalPrice
        }
    /**
     * Throws when deliveryMethod is null. This uses deliveryMethod's own freeShippingAmount, not
     * the one from Carrier.all.
     */
    val isFreeCarrier: Boolean
        get() = productsTotal - cartRulesTotal >= deliveryMethod!!.freeShippingAmount

    private fun findDeliveryCarrier(): Carrier? =
        Carrier.all.find { it.id == deliveryMethod?.id }

    /**
     * The selectedValues lists are compared in feature order, so the same values in a different
     * order do not match.
     */
    private fun sameFeatureValues(a: Product, b: Product): Boolean =
        a.selectedFeatures.map { it.selectedValues } == b.selectedFeatures.map { it.selectedValues }
    fun addProduct(product: Product): Unit {
        val productsByIdList: List<Product> = products.value!!.filter { it.id == product.id }
        if (productsByIdList.isNotEmpty()) {
            // A plain product matches only a plain line. A product with a combination or features
            // needs an equal combination id and equal feature values.
            val productChosen = if (product.selectedCombination == null && product.selectedFeatures.isEmpty())
                productsByIdList.find { it.selectedCombination == null && it.selectedFeatures.isEmpty() }
            else
                productsByIdList.find {
                    it.selectedCombination?.id == product.selectedCombination?.id && sameFeatureValues(it, product)
                }
            // The existing line gains one, and the passed product itself is not added.
            if (productChosen != null) {
                products.value!!.apply {
                    productChosen.quantity += 1
                    // postValue posts the same list object, so observers are told on the main
                    // thread after this returns.
                    products.postValue(this)
                }
            } else {
                // Diferente combinación o características: se añade al carro
                product.apply { quantity = 1 }
                products.value!!.apply {
                    add(product)
                    products.postValue(this)
                }
            }
        } else {
            // The first line for an id adds one to the passed product's own quantity, so a product
            // arriving with 0 becomes 1 and one arriving with 2 becomes 3.
            product.apply { quantity += 1 }
            products.value!!.apply {
                add(product)
                products.postValue(this)
            }
        }
        AppSharedPreferences.storeOrder()
    }

    fun removeProduct(product: Product) {
        val productsByIdList: List<Product> = products.value!!.filter { it.id == product.id }
        // With several lines for an id, the line is found by combination id and equal
        // selectedFeatures objects, not by selectedValues as in addProduct. With one line, that
        // line is taken. With none, productsByIdList[0] throws.
        val productChosen = when (productsByIdList.size > 1) {
            true -> productsByIdList.find {
                it.selectedCombination?.id == product.selectedCombination?.id && it.selectedFeatures == product.selectedFeatures
            }
            else -> productsByIdList[0]
        }
        // Throws when none of several lines matches.
        productChosen!!.apply {
            // A line at quantity 1 drops to 0 and is removed from the list. Any other line only
            // loses one.
            if (quantity == 1) {
                quantity -= 1
                products.value!!.apply { remove(productChosen) }.apply { products.postValue(this) }
            } else {
                quantity -= 1
                products.value!!.apply { products.postValue(this) }
            }
        }
        AppSharedPreferences.storeOrder()
    }

    val distinctProducts: List<Product>? get() {
        // Keeps the first line for each id. It is null when the LiveData holds no list.
        return products.value?.distinctBy(Product::id)
    }

    val deliveryTime: String get() {
        // Uses the default locale and time zone. When time returns 0, the result is the epoch
        // instant in local time.
        val sdf: SimpleDateFormat = SimpleDateFormat("HH:mm")
        return sdf.format(Date(time))
    }


    val deliveryTimeWithoutAddress: String get() {
        val sdf: SimpleDateFormat = SimpleDateFormat("HH:mm")
        return sdf.format(Date(this.timeWithoutAddress))
    }
    /**
     * Schedule values are seconds after today's midnight, scaled to milliseconds.
     */
    private val time: Long
        get() {
            val cal = Calendar.getInstance()
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal.set(Calendar.MILLISECOND, 0)
            val todayMidnight = cal.getTimeInMillis()

            try {
                // getCPExtraTime is added straight to the millisecond clock. A missing address or
                // postcode, or a non-numeric one, throws and the catch gives 0.
                var now = System.currentTimeMillis() + Schedule.actual.getCPExtraTime(address?.postcode?.toInt()!!)
                val startMorning: Long = todayMidnight + (1000L * Schedule.actual.morningStart)
                val endMorning: Long = todayMidnight + (1000L * Schedule.actual.morningEnd)

                val startAfternoon: Long = todayMidnight + (1000L * Schedule.actual.afternoonStart)
                val endAfternoon: Long = todayMidnight + (1000L * Schedule.actual.afternoonEnd)

                // Example with morning 45000 to 57600 (12:30 to 16:00) and afternoon 72000 to
                // 84600 (20:00 to 23:30): at 17:00 with no extra time, the between-shifts branch
                // gives 20:00 plus the extra time.
                if (startMorning + 1L <= now && endMorning > now) {
                    // Mañana
                } else if (endMorning + 1L <= now && startAfternoon > now) {
                    // Entre turnos
                    now =
                        startAfternoon + Schedule.actual.getCPExtraTime(address?.postcode?.toInt()!!)
                } else if (startAfternoon + 1L <= now && endAfternoon > now) {
                    // Tarde
                } else if (now > endAfternoon) {
                    // Mañana siguiente día
                    now =
                        todayMidnight + 24 * 60 * 60 * 1000 + 1000L * Schedule.actual.morningStart + Schedule.actual.getCPExtraTime(address?.postcode?.toInt()!!)
                } else if (now < startMorning) {
                    // Antes del primer turno
                    now =
                        startMorning + Schedule.actual.getCPExtraTime(address?.postcode?.toInt()!!)
                } else {
                    // Reached when now equals startMorning, endMorning or endAfternoon exactly,
                    // because each range starts at its bound plus 1.
                    now = 0
                }
                return now
            } catch (e: Exception) {
            }

            return 0
        }


    /**
     * The same slot rules as time, with no postcode extra time and no try block.
     */
    private val timeWithoutAddress: Long
        private get() {
            val cal = Calendar.getInstance()
            cal[Calendar.HOUR_OF_DAY] = 0
            cal[Calendar.MINUTE] = 0
            cal[Calendar.SECOND] = 0
            cal.set(Calendar.MILLISECOND, 0)
            val todayMidnight = cal.getTimeInMillis()

            var now = System.currentTimeMillis()
            val startMorning: Long = todayMidnight + (1000L * Schedule.actual.morningStart)
            val endMorning: Long = todayMidnight + (1000L * Schedule.actual.morningEnd)

            val startAfternoon: Long = todayMidnight + (1000L * Schedule.actual.afternoonStart)
            val endAfternoon: Long = todayMidnight + (1000L * Schedule.actual.afternoonEnd)

            if (startMorning + 1L <= now && endMorning > now) {
                // Mañana
            } else if (endMorning + 1L <= now && startAfternoon > now) {
                // Entre turnos
                now = startAfternoon
            } else if (startAfternoon + 1L <= now && endAfternoon > now) {
                // Tarde
            } else if (now > endAfternoon) {
                // Mañana siguiente día
                now =
                    todayMidnight + 24 * 60 * 60 * 1000 + 1000L * Schedule.actual.morningStart
            } else if (now < startMorning) {
                // Antes del primer turno
                now = startMorning
            } else{
                // As in time, an exact startMorning, endMorning or endAfternoon lands here and
                // gives 0.
                now = 0
            }

            return now
        }

    val isSomeProductLunchBox: Boolean
        get() = products.value!!.any { it.categoryId == 12 }

    /**
     * Sums the quantities, so two lines of 3 give 6, not 2.
     */
    val productsCount: Int
        get() = products.value!!.sumOf { it.quantity }
}
