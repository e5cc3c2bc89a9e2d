/*
 * Sends order requests through the inherited ApiClient.send, decodes each JSON reply and reports
 * the outcome through a callback. pay chooses the request from ActualOrder.actual.paymentMethod:
 * PayPal asks for a token first when none is given, card methods ask for a Stripe secret, and the
 * rest create the order at once. After create succeeds, or checkStripeOrder gets a 201, the global
 * Product offer lists and Customer.actual are replaced from the reply. The current cart and the
 * remembered category selection are then cleared, and the order is saved with
 * AppSharedPreferences.storeOrder. repeatOrder refills one shop's order from a past order.
 */
package eu.selnodex.sushicolor.services.api

import android.content.Context
import com.google.gson.Gson
import androidx.lifecycle.MutableLiveData
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Order
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.combinations.Combination
import eu.selnodex.sushicolor.models.combinations.CombinationAttribute
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.api.tools.ApiClient
import eu.selnodex.sushicolor.services.api.tools.ApiRoute
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import org.json.JSONObject

/**
 * Both constructor arguments go to ApiClient unchanged, and responseCode defaults to 0.
 */
class OrderRepository(responseCode: Int? = 0, context: Context) : ApiClient(
    responseCode, context) {

    /**
     * Lets callers pass only a context, with responseCode fixed at 0.
     */
    constructor(applicationContext: Context) : this(0, applicationContext)

    /**
     * The callback gets an Order and no errors on 200 or 304, the server's errors object on 409,
     * and a null order with an empty JSONObject for any other status.
     */
    fun getOrderDetail(id: Int, completion: (Order?, JSONObject?) -> Unit) {
        send(ApiRoute.GetOrderDetail(id)) { body: String, responseCode: Int? ->


            val json = JSONObject(body)

            when (responseCode) {
                200, 304 -> {
                    val order = Gson().fromJson(body, Order::class.java)
                    completion(order, null)
                }
                409 -> completion(null, json.getJSONObject("errors"))
                else -> completion(null, JSONObject())
            }
        }
    }

    /**
     * The callback's first value changes type by path. It is a token String when a PayPal or
     * Stripe token is fetched, and true or false after an order is created. A PayPal order with a
     * null paypalToken only fetches the token and creates nothing.
     */
    fun pay(paypalToken: String?, stripeToken: String?, completion: (Any?, JSONObject?, Int?) -> Unit) {
        when (ActualOrder.actual.paymentMethod) {
            PAYMENTMETHOD.paypal -> {
                if (paypalToken == null)
                    getPaypalToken { key, error, responseCode ->
                        if (key != null)
                            completion(key, null, responseCode)
                        else
                            completion(null, error, responseCode)
                    }
                else
                    create(paypalToken) { success, error, responseCode ->
                        if (success)
                            completion(true, null, responseCode)
                        else
                            completion(false, error, responseCode)
                    }
            }
            // Both card methods need a non-null stripeToken, because the !! throws otherwise. A
            // failed request reports false with the errors.
            PAYMENTMETHOD.tarjeta, PAYMENTMETHOD.tarjeta_clic -> {
                getStripeToken(stripeToken!!) { key, error, responseCode ->
                    if (key != null)
                        completion(key, null, responseCode)
                    else
                        completion(false, error, responseCode)
                }
            }
            else -> {
                // Any other payment method creates the order directly and passes paypalToken
                // through, even when it is null.
                create(paypalToken) { success, error, responseCode ->
                    if (success)
                        completion(true, null, responseCode)
                    else
                        completion(false, error, responseCode)
                }
            }
        }
    }

    /**
     * Sends ActualOrder.actual together with the token. Statuses 200, 201 and 304 count as success
     * and reset the local cart. 404 removes the cart rules the server rejected, 409 passes the
     * errors on, and anything else reports an empty JSONObject.
     */
    private fun create(paypalToken: String?, completion: (Boolean, JSONObject?, Int?) -> Unit) {
        send(ApiRoute.CreateOrder(ActualOrder.actual, paypalToken)) { body: String, responseCode: Int? ->

            val json = JSONObject(body)
            when (responseCode) {
                200, 201, 304 -> {
                    // getJSONArray throws if "flash_offers" or "cross_selling" is missing. Each
                    // element is turned back into text so Gson can map it to a Product.
                    val flashOffersJson = json.getJSONArray("flash_offers")
                    val flashOffers = ArrayList<Product>()
                    (0 until flashOffersJson.length()).forEach {
                        val apiBody = flashOffersJson.getJSONObject(it).toString()
                        flashOffers.add(Gson().fromJson(apiBody, Product::class.java))
                    }
                    Product.flashOffers = flashOffers

                    val crossSellingJson = json.getJSONArray("cross_selling")
                    val crossSelling = ArrayList<Product>()
                    (0 until crossSellingJson.length()).forEach {
                        val apiBody = crossSellingJson.getJSONObject(it).toString()
                        crossSelling.add(Gson().fromJson(apiBody, Product::class.java))
                    }
                    Product.crossSelling = crossSelling

                    // The local customer is replaced wholesale by the server's copy, and its cart
                    // rules go with it.
                    val customerJson = json.getJSONObject("customer").toString()
                    Customer.actual = Gson().fromJson(customerJson, Customer::class.java)
                    // Empties the cart with a fresh LiveData list, no cart rules and blank
                    // observations. The stored credit card is reset only for tarjeta, not for
                    // tarjeta_clic.
                    ActualOrder.actual.products = MutableLiveData(ArrayList())
                    ActualOrder.actual.cartRules = ArrayList()
                    ActualOrder.actual.observations = ""
                    if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta)
                        ActualOrder.actual.creditCard = CreditCard()
                    CategoriesListFragment.oldCategoryId = null
                    CategoriesListFragment.oldSubCategoryId = null

                    // Saved after the reset, so the stored order is the empty cart.
                    AppSharedPreferences.storeOrder()
                    completion(true, null, responseCode)
                }
                404 -> {
                    // Drop the cart rules the server rejected from both the order and the customer
                    val errors = json.getJSONObject("errors")
                    // optJSONArray gives null when the key is absent, and then nothing is removed.
                    // Each entry is read as text and converted with toInt, so 12 and "12" both
                    // remove rule 12, while a non-numeric entry throws.
                    val cartRulesError = errors.optJSONArray("cart_rules_error")
                    cartRulesError?.let {
                        (0 until cartRulesError.length()).forEach {
                            val id = cartRulesError.get(it).toString().toInt()
                            ActualOrder.actual.cartRules.find { it.id == id }?.let {
                                ActualOrder.actual.cartRules.remove(it)
                            }
                            Customer.actual.cartRules.find { it.id == id }?.let {
                                Customer.actual.cartRules.remove(it)
                            }
                        }
                    }

                    // The trimmed rules are saved before the failure is reported, so the stored
                    // order no longer holds the rejected rules.
                    AppSharedPreferences.storeOrder()
                    completion(false, errors, responseCode)
                }
                409 -> completion(false, json.getJSONObject("errors"), responseCode)
                else -> completion(false, JSONObject(), responseCode)
            }
        }
    }

    /**
     * On success the raw body is passed on as the token without being parsed. The body is parsed
     * as JSON only on 409.
     */
    private fun getPaypalToken(completion: (String?, JSONObject?, Int?) -> Unit) {
        send(ApiRoute.GetPaypalToken(ActualOrder.actual)) { body: String,
                                                            responseCode: Int? ->

            when (responseCode) {
                200, 201, 304 -> {
                    completion(body, null, responseCode)
                }
                409 -> {
                    val json = JSONObject(body)
                    completion(null, json.getJSONObject("errors"), responseCode)
                }
                else -> {
                    completion(null, JSONObject(), responseCode)
                }
            }
        }
    }

    /**
     * Only status 200 succeeds, and it yields the "secret" string of the reply. Every other branch
     * yields a null token.
     */
    private fun getStripeToken(token: String, completion: (String?, JSONObject?, Int?) -> Unit) {
        send(ApiRoute.GetStripeToken(ActualOrder.actual, token)) { body: String,
                                                                   responseCode: Int? ->

            val json = JSONObject(body)
            when (responseCode) {
                200 -> {
                    completion(json.getString("secret"), null, responseCode)
                }
                // The errors object is passed on as received. Unlike create, no cart rules are
                // removed here.
                404 -> {
                    val errors = json.getJSONObject("errors")
                    try {
                        val cartRulesError = errors.getJSONArray("cart_rules_error")
                    } catch (e: Exception) {}

                    completion(null, errors, responseCode)
                }
                409 -> {
                    completion(null, json.getJSONObject("errors"), responseCode)
                }
                else -> {
                    completion(null, JSONObject(), responseCode)
                }
            }
        }
    }

    /**
     * Only 201 counts as success and gives true. 409 gives null with the errors, any other status
     * gives null with null errors, and false is never sent.
     */
    fun checkStripeOrder(randomToken: String, completion: (Boolean?, JSONObject?) -> Unit) {
        send(ApiRoute.CheckStripeOrder(randomToken)) { body: String, responseCode: Int? ->

            val json = JSONObject(body)
            when (responseCode) {
                201 -> {
                    val flashOffersJson = json.getJSONArray("flash_offers")
                    val flashOffers = ArrayList<Product>()
                    (0 until flashOffersJson.length()).forEach {
                        val apiBody = flashOffersJson.getJSONObject(it).toString()
                        flashOffers.add(Gson().fromJson(apiBody, Product::class.java))
                    }
                    Product.flashOffers = flashOffers

                    val crossSellingJson = json.getJSONArray("cross_selling")
                    val crossSelling = ArrayList<Product>()
                    (0 until crossSellingJson.length()).forEach {
                        val apiBody = crossSellingJson.getJSONObject(it).toString()
                        crossSelling.add(Gson().fromJson(apiBody, Product::class.java))
                    }
                    Product.crossSelling = crossSelling

                    // The same reset as in create follows: replace the customer, empty the cart
                    // and save.
                    val customer = json.getJSONObject("customer").toString()
                    Customer.actual = Gson().fromJson(customer, Customer::class.java)
                    ActualOrder.actual.products = MutableLiveData(ArrayList())
                    ActualOrder.actual.cartRules = ArrayList()
                    ActualOrder.actual.observations = ""
                    if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta)
                        ActualOrder.actual.creditCard = CreditCard()

                    AppSharedPreferences.storeOrder()
                    CategoriesListFragment.oldCategoryId = null
                    CategoriesListFragment.oldSubCategoryId = null

                    completion(true, null)
                }
                409 -> {
                    completion(null, json.getJSONObject("errors"))
                }
                else -> {
                    completion(null, null)
                }
            }
        }
    }

    /**
     * Replaces one shop's cart with the products of a past order. Each product that has a
     * combination gets its selected combination rebuilt from the reply. The shop and address come
     * from the reply as well.
     */
    fun repeatOrder(id: Int, completion: (Boolean?, JSONObject?) -> Unit) {
        send(ApiRoute.RepeatOrder(id)) { body: String, responseCode: Int? ->

            val json = JSONObject(body)
            when (responseCode) {
                200, 304 -> {
                    val productsJson = json.getJSONArray("products")
                    val products = ArrayList<Product>()
                    (0 until productsJson.length()).forEach {
                        val apiBody = productsJson.getJSONObject(it).toString()
                        products.add(Gson().fromJson(apiBody, Product::class.java))
                    }

                    if (products.isNotEmpty()) {
                        products.forEach {
                            // A combination of 0 means the product has none. Otherwise the !!
                            // throws if that id is missing from the product's combinations.
                            if (it.combination != 0) {
                                val selectedCombination: Combination =
                                  it.combinations.find { cb -> cb.id == it.combination }!!
                                // For example, a product finalPrice of 8.5 and a combination
                                // finalPrice of 1.5 store 10.0.
                                selectedCombination.productPricePlusCombinationPrice = it.finalPrice + selectedCombination.finalPrice
                                // This is true only when the first attribute group whose attribute
                                // ids all appear in the combination's values is named "Nada". When
                                // no group matches, the result is null, which never equals "Nada",
                                // so it is false.
                                selectedCombination.defaultCombination =
                                  it.combinationsAttributes.find { ca ->
                                    selectedCombination.values.containsAll(ca.attributes.map { v -> v.id })
                                }?.name == "Nada"
                                selectedCombination.combinationDescription =
                                  CombinationAttribute.getAttributesNames(selectedCombination.values.toIntArray(),
                                    it.combinationsAttributes)
                                it.selectedCombination = selectedCombination
                            }
                        }
                    }

                    // An id_shop of 1 selects sushicolorOrder, and any other value selects
                    // sushicolorCityOrder. App.shopId is updated before the isSushicolorShop check
                    // below.
                    App.shopId = json.getInt("id_shop").toString()
                    val order =
                      if (json.getInt("id_shop") == 1) ActualOrder.sushicolorOrder
                      else ActualOrder.sushicolorCityOrder
                    // LiveData allows assigning value only on the main thread, so this callback
                    // must run there. postValue also queues a later delivery of the same list.
                    order.products.postValue(products)
                    order.completed = false
                    order.products.value = products

                    if (App.isSushicolorShop()) {
                        // The order's address is replaced only when address_id matches one of the
                        // customer's addresses. Otherwise the previous address stays.
                        val address = Customer.actual.adresses.find { it.id == json.getInt("address_id") }
                        if (address != null) {
                            order.address = address
                        }
                    }

                    AppSharedPreferences.storeOrder()
                    completion(true, null)
                }
                409 -> {
                    completion(null, json.getJSONObject("errors"))
                }
                else -> {
                    // Unlike the other methods, an unexpected status here reports false rather
                    // than null, with an empty JSONObject.
                    completion(false, JSONObject())
                }
            }
        }
    }
}
