/*
 * Saves the current cart order to shared preferences and rebuilds it later, keeping two separate
 * sets of entries: each key is prefixed with "sushicolor" or "sushicolorCity". The store functions
 * turn each part of an ActualOrder into a JSON string with Gson. The getters read those strings
 * back; product and cart rule arrays are parsed one element at a time. Order type, table number
 * and the QR flag use unprefixed keys shared by both prefixes, and only the "sushicolorCity" path
 * writes and reads order type and table number.
 */
package eu.selnodex.sushicolor.services.android

import com.google.gson.Gson

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CartRule
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product

import org.json.JSONArray

object AppSharedPreferences {

    /**
     * Gives an empty list when nothing has been stored yet, because getProducts reads with the
     * default "[]".
     */
    val cartProductsSushicolor: List<Product>?
        get() = this.getProducts("sushicolor")

    val cartProductsSushicolorCity: List<Product>?
        get() = this.getProducts("sushicolorCity")

    /**
     * App.isSushicolorShop() decides which key prefix the global ActualOrder.actual is written
     * under.
     */
    fun storeOrder() {
        if (App.isSushicolorShop())
            storeSushicolorOrder(ActualOrder.actual)
        else
            storeSushicolorCityCartOrder(ActualOrder.actual)
    }

    fun storeSushicolorOrder(order: ActualOrder) {
        // Requires products to hold a value; the !! throws a NullPointerException if it is null.
        storeProducts(order.products.value!!, "sushicolor")
        storeCartRules(order.cartRules, "sushicolor")
        storeCartAddress(order.address, "sushicolor")
        storeCreditCard(order.creditCard, "sushicolor")
        storePaymentMethod(order.paymentMethod, "sushicolor")
    }

    fun storeSushicolorCityCartOrder(order: ActualOrder) {
        storeProducts(order.products.value!!, "sushicolorCity")
        storeCartRules(order.cartRules, "sushicolorCity")
        storeCartAddress(order.address, "sushicolorCity")
        storeCreditCard(order.creditCard, "sushicolorCity")
        storePaymentMethod(order.paymentMethod, "sushicolorCity")
        // Order type and table number are written to unprefixed keys, so a later save overwrites
        // them whichever prefix was used.
        storeOrderType(order.orderType)
        storeTableQrLink(order.tableNumber)
    }

    private fun storeProducts(products: List<Product>, key: String) {
        val json = Gson().toJson(products)
        // The key is the prefix joined directly to the field name, so "sushicolor" gives
        // "sushicolorproducts". Each store function calls apply() on its own edit.
        App.appPrefEdit.putString(key+"products", json)
        App.appPrefEdit.apply()
    }

    private fun storeCartRules(cartRules: List<CartRule>, key: String) {
        val json = Gson().toJson(cartRules)
        App.appPrefEdit.putString(key+"cartRules", json)
        App.appPrefEdit.apply()
    }

    private fun storeCartAddress(address: MyAddress?, key: String) {
        // Gson turns a null address into the text "null", which getAddress treats as absent.
        val json = Gson().toJson(address)
        App.appPrefEdit.putString(key+"address", json)
        App.appPrefEdit.apply()
    }

    private fun storeCreditCard(creditCard: CreditCard?, key: String) {
        val json = Gson().toJson(creditCard)
        App.appPrefEdit.putString(key+"creditCard", json)
        App.appPrefEdit.apply()
    }

    private fun storePaymentMethod(paymentMethod: PAYMENTMETHOD?, key: String) {
        // Only the enum name is stored, as a JSON string: paypal is saved with its surrounding
        // quotes as "\"paypal\"", which getPaymentMethod compares against. A null method is saved
        // as "null".
        val json = Gson().toJson(paymentMethod?.name)
        App.appPrefEdit.putString(key+"paymentMethod", json)
        App.appPrefEdit.apply()
    }

    private fun storeOrderType(storeType: Int) {
        App.appPrefEdit.putInt("orderType", storeType)
        App.appPrefEdit.apply()
    }

    fun storeTableQrLink(table: Int) {
        App.appPrefEdit.putInt("tableNumber", table)
        App.appPrefEdit.apply()
    }

    fun storeIsQrLink(isQrLink: Boolean) {
        App.appPrefEdit.putBoolean("isQrLink", isQrLink)
        App.appPrefEdit.apply()
    }

    val sushicolorOrder: ActualOrder
        get() {
            val order = ActualOrder()
            // The cast works because getProducts builds its result with mutableListOf, which
            // creates an ArrayList.
            order.products.setValue(this.getProducts("sushicolor") as ArrayList<Product>)
            order.cartRules = this.getCartRules("sushicolor") as ArrayList<CartRule>
            order.address = this.getAddress("sushicolor")
            order.creditCard = this.getCard("sushicolor")
            // Falls back to tarjeta when no method was stored or the stored text matches no branch
            // of getPaymentMethod.
            order.paymentMethod = getPaymentMethod("sushicolor") ?: PAYMENTMETHOD.tarjeta
            return order
        }

    val sushicolorCityOrder: ActualOrder
        get() {
            val order = ActualOrder()
            order.products.setValue(this.getProducts("sushicolorCity") as ArrayList<Product>)
            order.cartRules = this.getCartRules("sushicolorCity") as ArrayList<CartRule>
            order.address = this.getAddress("sushicolorCity")
            order.creditCard = this.getCard("sushicolorCity")
            order.paymentMethod = getPaymentMethod("sushicolorCity") ?: PAYMENTMETHOD.tarjeta
            // These two values come from unprefixed keys that are shared by both prefixes.
            order.orderType = getOrderType()
            order.tableNumber = getTableNumber()
            return order
        }

    private fun getProducts(key: String): List<Product>? {
        // A missing key yields "[]", which parses to an empty list rather than null.
        val json = App.appPref.getString(key+"products", "[]") ?: return null

        // Every array element must be a JSON object, or getJSONObject throws. Each element is
        // turned back into text before Gson maps it to a Product.
        val ja = JSONArray(json)
        val ret = mutableListOf<Product>()
        for (i in 0 until ja.length()) {
            val jo = ja.getJSONObject(i)
            ret.add(Gson().fromJson(jo.toString(), Product::class.java))
        }
        return ret
    }

    private fun getCartRules(key: String): List<CartRule>? {
        val json = App.appPref.getString(key+"cartRules", "[]")?: return null

        val ja = JSONArray(json)
        val ret = mutableListOf<CartRule>()
        for (i in 0 until ja.length()) {
            val jo = ja.getJSONObject(i)
            ret.add(Gson().fromJson(jo.toString(), CartRule::class.java))
        }

        return ret
    }

    private fun getAddress(key: String): MyAddress? {
        val json = App.appPref.getString(key+"address", null)
        // Treats both a missing key and the stored text "null" as no address.
        return if (json != null && json != "null")
            Gson().fromJson(json, MyAddress::class.java)
        else
            null
    }

    private fun getCard(key: String): CreditCard? {
        val json = App.appPref.getString(key+"creditCard", null)
        return if (json != null && json != "null")
            Gson().fromJson(json, CreditCard::class.java)
        else
            null
    }

    // The payment method is stored as a JSON string, i.e. the enum name wrapped in quotes
    private fun getPaymentMethod(key: String): PAYMENTMETHOD? {
        var paymentMethod: PAYMENTMETHOD? = null
        val json = App.appPref.getString(key+"paymentMethod", null)
        // A missing key or an unknown name matches no branch and leaves the result null.
        when {
            json == "\"" + PAYMENTMETHOD.paypal.name + "\""
            -> paymentMethod = PAYMENTMETHOD.paypal
            json ==
                    "\"" + PAYMENTMETHOD.tarjeta.name + "\""
            -> paymentMethod = PAYMENTMETHOD.tarjeta
            json ==
                    "\"" + PAYMENTMETHOD.tarjeta_clic.name + "\""
            -> paymentMethod = PAYMENTMETHOD.tarjeta_clic
            json ==
                    "\"" + PAYMENTMETHOD.efectivo.name + "\""
            -> paymentMethod = PAYMENTMETHOD.efectivo
            json ==
                    "\"" + PAYMENTMETHOD.tarjeta_casa.name + "\""
            -> paymentMethod = PAYMENTMETHOD.tarjeta_casa
            json ==
                    "\"" + PAYMENTMETHOD.local.name + "\""
            -> paymentMethod = PAYMENTMETHOD.local
        }
        return paymentMethod
    }

    private fun getOrderType(): Int {
        // Without a stored value, the order type defaults to BuildConfig.ORDER_TYPE_RESTAURANT.
        return App.appPref.getInt("orderType", BuildConfig.ORDER_TYPE_RESTAURANT)
    }

    private fun getTableNumber(): Int {
        // Gives 0 when no table number has been stored.
        return App.appPref.getInt("tableNumber", 0)
    }

    val isQrLink: Boolean get() {
        // Stays false until storeIsQrLink writes a value.
        return App.appPref.getBoolean("isQrLink", false)
    }
}
