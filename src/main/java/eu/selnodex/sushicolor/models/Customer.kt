/*
 * Holds a customer's profile, side-item preferences, cards, addresses and orders as a Gson-mapped
 * data class that implements ApiClient.JSONConvertable. The lastOrder property scans orders for
 * the newest date, and isLastOrderExpired builds on it, choosing its check by the order's state.
 * The companion object keeps one mutable Customer and two ShopState values shared across the
 * process.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * Every property has a default, so a no-argument Customer() exists, which the companion object
 * relies on; JSON keys come from the SerializedName annotations.
 */
data class Customer(@SerializedName("id") var id : Int = 0,
                    @SerializedName("email") var email : String = "",
                    @SerializedName("firstname") var firstname : String = "",
                    @SerializedName("lastname") var lastname : String = "",
                    @SerializedName("phone") var phone : String = "",
                    var passwd : String = "",
                    @SerializedName("chopsticks") var chopsticks : Boolean = false,
                    @SerializedName("ginger") var ginger : Boolean = false,
                    @SerializedName("wasabi") var wasabi : Boolean = false,
                    @SerializedName("sauce") var sauce : Boolean = false,
                    @SerializedName("cart_rules") var cartRules : ArrayList<CartRule> = ArrayList(),
                    @SerializedName("auth_token") var authToken : String = "",
                    @SerializedName("credit_cards") var creditCards : ArrayList<CreditCard> = ArrayList(),
                    @SerializedName("current_group") var currentGroup : CustomerGroup = CustomerGroup(),
                    @SerializedName("addresses") var adresses : ArrayList<MyAddress> = ArrayList(),
                    @SerializedName("orders") var orders : ArrayList<Order> = ArrayList(),
                    @SerializedName("self_managed") var isSelfManaged : Boolean = true) : ApiClient.JSONConvertable {

    val lastOrder: Order?
        get() {
            var lastOrder : Order? = null
            // An empty orders list skips the scan and leaves the result null.
            if(orders.size != 0) {
                lastOrder = orders[0]
                for(order in orders) {
                    // Strict less-than keeps the first of several orders that share the newest
                    // date, e.g. dates 5, 9, 9 yield the order at index 1.
                    if(lastOrder!!.date < order.date) {
                        lastOrder = order
                    }
                }
            }
            return lastOrder
        }

    fun isLastOrderExpired() : Boolean {
        // With no orders the customer is never reported as expired.
        val lastOrder : Order = this.lastOrder ?: return false
        return when {
            lastOrder.state == Order.State.DELIVERED.ordinal && lastOrder.isLastStateChangedAnTime() -> true
            // Orders not yet delivered use the explicit argument 86400 instead of the default
            // check.
            lastOrder.state != Order.State.DELIVERED.ordinal && lastOrder.isLastStateChangedAnTime(86400) -> true
            else -> false
        }
    }

    companion object {
        var actual = Customer()
        var sushicolorState = ShopState()
        var sushicolorCityState = ShopState()
    }

}
