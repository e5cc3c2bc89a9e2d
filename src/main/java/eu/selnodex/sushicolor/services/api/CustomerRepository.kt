/*
 * Keeps the app's client-side customer state in step with the backend: it sends routes through
 * ApiClient.send, parses the JSON replies with Gson, and writes the results into static fields on
 * the model classes (Customer.actual, Product, Category, Carrier, Banner, Schedule, Group) and
 * into the two stored orders on ActualOrder. initialization loads the catalog, customer, shop
 * states and cart. signIn and signUp reload the cart and offers and register an Android account
 * holding the password and auth token. closeSession undoes all of this. Two private helpers set up
 * the orders. setUpInitialValues loads both orders from AppSharedPreferences and fills missing
 * defaults from Customer.actual and Carrier.all. refreshCartProducts re-prices the stored cart
 * items from the server's cart.
 */
package eu.selnodex.sushicolor.services.api

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Banner
import eu.selnodex.sushicolor.models.Carrier
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Group
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.Schedule
import eu.selnodex.sushicolor.models.ShopState
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.api.tools.ApiClient
import eu.selnodex.sushicolor.services.api.tools.ApiRoute
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import java.io.IOException
import org.json.JSONObject

/**
 * Each public call takes a completion callback and replies by status code: the success branch
 * fills static model state, a 409 or 404 branch (where handled) passes the body's "errors" object,
 * and any other status passes an empty JSONObject.
 */
class CustomerRepository(responseCode: Int? = 0, context: Context): ApiClient(responseCode, context){

    /**
     * Completion receives success, the server's api_version and android_sushicolor_api_version
     * strings, and an errors object; the version strings stay empty on any failure before they are
     * read.
     */
    fun initialization(completion: (Boolean, String, String, JSONObject?) -> Unit){
        // The body is parsed into a JSONObject before the status is checked, so a body that is not
        // a JSON object throws here for every status.
        send(ApiRoute.Inicialization(1)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            // Only 200 and 304 are treated as success; 409 forwards the body's errors and every
            // other code reports an empty error object.
            when (responseCode) {
                200, 304 -> {

                    // error tracks a failed customer parse; errors becomes non-null only when the
                    // catalog block below throws.
                    var error = false
                    var errors: JSONObject? = null
                    // Start gson parsing
                    try {
                        // If this parse throws, Customer.actual keeps its previous value and the
                        // call still goes on to load the catalog, but the completion then reports
                        // failure.
                        Customer.actual = Gson().fromJson<Customer>(resultJSON.getJSONObject("customer").toString(), Customer::class.java)
                    } catch (e: Exception) {
                        error = true
                    }

                    // Declared outside the try so that whatever was read before a later failure is
                    // still handed to completion.
                    var apiVersion = ""
                    var appVersion = ""
                    try {
                        apiVersion = resultJSON.getString("api_version")
                        appVersion = resultJSON.getString("android_sushicolor_api_version")

                        val groupsJSONArray = resultJSON.getJSONArray("groups")
                        val groupArrayList: ArrayList<Group> = arrayListOf()

                        for (i in 0 until groupsJSONArray.length()) {
                            val groupJSON = groupsJSONArray.getJSONObject(i)
                            val group = Gson().fromJson<Group>(groupJSON.toString(), Group::class.java)
                            groupArrayList.add(group)
                        }
                        Group.all = groupArrayList
                        // Categories
                        val categoriesJSONArray = resultJSON.getJSONArray("categories")
                        val categoriesArrayList: ArrayList<Category> = arrayListOf()

                        for (i in 0 until categoriesJSONArray.length()) {
                            val categoryJSON = categoriesJSONArray.getJSONObject(i)
                            val category = Gson().fromJson<Category>(categoryJSON.toString(), Category::class.java)
                            categoriesArrayList.add(category)
                        }
                        // Categories are split by shop id: idShop 1 goes to sushicolorCategories
                        // and 3 to sushicolorCityCategories; any other id is read but kept in
                        // neither list.
                        Category.sushicolorCategories = categoriesArrayList.filter{it.idShop == 1} as ArrayList<Category>
                        Category.sushicolorCityCategories = categoriesArrayList.filter{it.idShop == 3} as ArrayList<Category>

                        // FlashOffers
                         val flashOffersJSONArray = resultJSON.getJSONArray("flash_offers")
                        val flashOffersArrayList: ArrayList<Product> = arrayListOf()

                        for (i in 0 until flashOffersJSONArray.length()) {
                            val flashoferJSON = flashOffersJSONArray.getJSONObject(i)
                            val offer = Gson().fromJson<Product>(flashoferJSON.toString(), Product::class.java)
                            flashOffersArrayList.add(offer)
                        }
                         // A product whose ids_shop holds both 1 and 3 lands in both lists; one
                         // with neither is dropped.
                         Product.flashOffersSushicolor = flashOffersArrayList.filter{it.ids_shop.contains(1)} as ArrayList<Product>
                         Product.flashOffersSushicolorCity = flashOffersArrayList.filter{it.ids_shop.contains(3)} as ArrayList<Product>

                        // Sugested Products
                        val sugestedJSONArray = resultJSON.getJSONArray("cross_selling")
                        val sugestedArrayList: ArrayList<Product> = arrayListOf()

                        for (i in 0 until sugestedJSONArray.length()) {
                            val sugestedJSON = sugestedJSONArray.getJSONObject(i)
                            val sugested = Gson().fromJson<Product>(sugestedJSON.toString(), Product::class.java)
                            sugestedArrayList.add(sugested)
                        }

                         Product.crossSellingSushicolor = sugestedArrayList.filter{it.ids_shop.contains(1)} as ArrayList<Product>
                         Product.crossSellingSushicolorCity = sugestedArrayList.filter{it.ids_shop.contains(3)} as ArrayList<Product>

                        // Carriers (couriers)
                        val carriersJSONArray = resultJSON.getJSONArray("carriers")
                        val carriersArrayList: ArrayList<Carrier> = arrayListOf()

                        for (i in 0 until carriersJSONArray.length()) {
                            val carrierJSON = carriersJSONArray.getJSONObject(i)
                            val carrier = Gson().fromJson<Carrier>(carrierJSON.toString(), Carrier::class.java)
                            carriersArrayList.add(carrier)
                        }
                        Carrier.all = carriersArrayList

                        // When no carrier has id "28", homeCarrier is null and the next line picks
                        // the first carrier in the list. Example: carriers [28, 5, 7] give home 28
                        // and restaurant 5; [5, 7] give home null and restaurant 5.
                        Carrier.homeCarrier = Carrier.all.firstOrNull {it.id == "28"}
                        Carrier.restaurantCarrier = Carrier.all.firstOrNull{it != Carrier.homeCarrier}

                        // Banners
                        val bannersJSONArray = resultJSON.getJSONArray("banners")
                        val banners: ArrayList<Banner> = arrayListOf()

                        for (i in 0 until bannersJSONArray.length()) {
                            val bannerJSON = bannersJSONArray.getJSONObject(i)
                            val banner = Gson().fromJson<Banner>(bannerJSON.toString(), Banner::class.java)
                            banners.add(banner)
                        }
                        Banner.bannersSushicolor = banners.filter{it.idShop == 1} as ArrayList<Banner>
                        Banner.bannersSushicolorCity = banners.filter{it.idShop == 3} as ArrayList<Banner>

                        // Schedule
                        Schedule.actual = Gson().fromJson<Schedule>(resultJSON.getJSONObject("hours").toString(), Schedule::class.java)

                        // Cart
                        setUpInitialValues()//<-- Inicializa la información traída de las preferencias

                        // setUpInitialValues has to run before this point. It loads
                        // ActualOrder.sushicolorOrder and sushicolorCityOrder from preferences,
                        // and refreshCartProducts below writes into those objects. It also reads
                        // Customer.actual and Carrier.all, which were filled above.
                        val cartJSONArray = resultJSON.getJSONArray("cart")

                        val cartProducts : ArrayList<Product> = arrayListOf()

                        for (i in 0 until cartJSONArray.length()) {
                            val cartProductJSON = cartJSONArray.getJSONObject(i)

                            val cartProduct = Gson().fromJson<Product>(cartProductJSON.toString(), Product::class.java)
                            cartProducts.add(cartProduct)
                        }


                        // The server's cart entries are used only as a price source for products
                        // already stored locally; they are not added to the local cart.
                        refreshCartProducts(cartProducts)

                        // States
                        Customer.sushicolorState = Gson().fromJson<ShopState>(resultJSON.getJSONObject("sushicolor_state").toString(), ShopState::class.java)
                        Customer.sushicolorCityState = Gson().fromJson<ShopState>(resultJSON.getJSONObject("sushicolor_city_state").toString(), ShopState::class.java)

                        // Applies the edits pending on the app-wide preferences editor in one
                        // step, after every section has parsed.
                        App.appPrefEdit.apply()

                    } catch (e: Exception) { errors = JSONObject() }

                    // Any exception in the catalog block, such as a missing key or a carrier 28
                    // lookup, resets Customer.actual to an empty Customer. The lists already
                    // assigned before the failure keep their new values.
                    if (errors != null) {
                        Customer.actual = Customer()
                        error = true
                    }

                    // Success needs both the customer parse and the catalog block to succeed. A
                    // failed customer parse alone gives false with a null errors object.
                    completion(!error, apiVersion, appVersion, errors)
                }

                409 -> { completion(false, "", "", resultJSON.getJSONObject("errors")) }

                else -> { completion(false, "", "", JSONObject()) }
            }
        }
    }

    /**
     * On 200 the customer, cart prices, flash offers and cross-selling are refreshed, and an
     * Android account is created for the customer.
     */
    fun signIn(emailOrPhone: String, password: String, completion: (Customer?, JSONObject?) -> Unit) {
        // Sends the push token stored under "notification_token", or an empty string when none has
        // been saved yet.
        val deviceToken = App.appPref.getString("notification_token", "")!!

        send(ApiRoute.SignIn(emailOrPhone, password, deviceToken)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                // Unlike initialization and signUp, only 200 counts as success here; 304 falls
                // through to the empty-error branch.
                200 -> {

                    // The customer is nested under the "customer" key here, whereas update and
                    // updatePassword parse the whole body as a Customer.
                    Customer.actual = Gson().fromJson<Customer>(
                        resultJSON.getJSONObject("customer").toString(),
                        Customer::class.java)

                    // Cart Products
                    val cartProducts: ArrayList<Product> = arrayListOf()
                    val cartJSONArray = resultJSON.getJSONArray("cart")

                    for (i in 0 until cartJSONArray.length()) {
                        val cartProduct = Gson().fromJson<Product>(
                            cartJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        cartProducts.add(cartProduct)
                    }

                    // Runs before setUpInitialValues in this method, the reverse of
                    // initialization's order. It therefore works on the order objects ActualOrder
                    // already holds, and those are replaced from preferences right after.
                    refreshCartProducts(cartProducts)

                    // Flash Offers
                    val flashOffers: ArrayList<Product> = arrayListOf()

                    val flashOffersJSONArray = resultJSON.getJSONArray("flash_offers")

                    for (i in 0 until flashOffersJSONArray.length()) {
                        val flashOfer = Gson().fromJson<Product>(
                            flashOffersJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        flashOffers.add(flashOfer)
                    }

                    // Stores the full list as the current shop's list. initialization splits
                    // offers by shop instead.
                    Product.flashOffers = flashOffers

                    // Sugested Products
                    val sugestedProducts: ArrayList<Product> = arrayListOf()

                    val sugestedProductsJSONArray = resultJSON.getJSONArray("cross_selling")

                    for (i in 0 until sugestedProductsJSONArray.length()) {
                        val sugestedProduct = Gson().fromJson<Product>(
                            sugestedProductsJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        sugestedProducts.add(sugestedProduct)
                    }

                    Product.crossSelling = sugestedProducts
                    // Must follow the customer parse, because the account name is built from
                    // Customer.actual.id.
                    createUserSession(password, Customer.actual.authToken)
                    // Reloads both orders and re-applies the payment, cart-rule, carrier and
                    // address defaults against the newly signed-in customer.
                    setUpInitialValues()
                    completion(Customer.actual, null)

                }

                // Failed credentials come back as 404 with an "errors" object, which is passed on
                // unchanged.
                404 -> {
                    completion(null, resultJSON.getJSONObject("errors"))
                }

                else -> { completion(null, JSONObject()) }
            }
        }
    }

    /**
     * Does the same as signIn but also accepts 201 and 304. Here the customer is parsed after the
     * cart and offers, so refreshCartProducts runs before Customer.actual is replaced.
     */
    fun signUp(email: String, phone: String, password: String, completion: (Customer?, JSONObject?) -> Unit) {
        val deviceToken = App.appPref.getString("notification_token", "")!!

        send(ApiRoute.SignUp(email, phone, password, deviceToken)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 201, 304 -> {

                    // Cart Products
                    val cartProducts: ArrayList<Product> = arrayListOf()
                    val cartJSONArray = resultJSON.getJSONArray("cart")

                    for (i in 0 until cartJSONArray.length()) {
                        val cartProduct = Gson().fromJson<Product>(
                            cartJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        cartProducts.add(cartProduct)
                    }

                    refreshCartProducts(cartProducts)

                    // Flash Offers
                    val flashOffers: ArrayList<Product> = arrayListOf()
                    val flashOffersJSONArray = resultJSON.getJSONArray("flash_offers")

                    for (i in 0 until flashOffersJSONArray.length()) {
                        val flashOfer = Gson().fromJson<Product>(
                            flashOffersJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        flashOffers.add(flashOfer)
                    }

                    Product.flashOffers = flashOffers

                    // Sugested Products
                    val sugestedProducts: ArrayList<Product> = arrayListOf()
                    val sugestedProductsJSONArray = resultJSON.getJSONArray("cross_selling")

                    for (i in 0 until sugestedProductsJSONArray.length()) {
                        val sugestedProduct = Gson().fromJson<Product>(
                            sugestedProductsJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        sugestedProducts.add(sugestedProduct)
                    }

                    Product.crossSelling = sugestedProducts

                    // Must precede createUserSession and setUpInitialValues, which both read
                    // Customer.actual.
                    Customer.actual = Gson().fromJson<Customer>(
                        resultJSON.getJSONObject("customer").toString(),
                        Customer::class.java)
                    createUserSession(password, Customer.actual.authToken)
                    setUpInitialValues()

                    completion(Customer.actual, null)
                }
                // A 409, for example a clash with existing account data reported by the server,
                // forwards its "errors" object; other failures give an empty one.
                409 -> { completion(null, resultJSON.getJSONObject("errors")) }

                else -> { completion(null, JSONObject()) }
            }
        }
    }

    /**
     * On success it refreshes the cart prices and offers from the reply, then removes the local
     * account, the push token, the carts and the customer. Every failure status reports false with
     * an empty JSONObject.
     */
    fun closeSession(completion: (Boolean, JSONObject?) -> Unit) {
        val deviceToken = App.appPref.getString("notification_token", "")!!

        send(ApiRoute.CloseSession(deviceToken)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 304 -> {

                    // Cart Products
                    val cartProducts: ArrayList<Product> = arrayListOf()
                    val cartJSONArray = resultJSON.getJSONArray("cart")

                    for (i in 0 until cartJSONArray.length()) {
                        val cartProduct = Gson().fromJson<Product>(
                            cartJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        cartProducts.add(cartProduct)
                    }

                    refreshCartProducts(cartProducts)

                    // Flash Offers
                    val flashOffers: ArrayList<Product> = arrayListOf()
                    val flashOffersJSONArray = resultJSON.getJSONArray("flash_offers")

                    for (i in 0 until flashOffersJSONArray.length()) {
                        val flashOfer = Gson().fromJson<Product>(
                            flashOffersJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        flashOffers.add(flashOfer)
                    }

                    Product.flashOffers = flashOffers

                    // Sugested Products
                    val sugestedProducts: ArrayList<Product> = arrayListOf()
                    val sugestedProductsJSONArray = resultJSON.getJSONArray("cross_selling")

                    for (i in 0 until sugestedProductsJSONArray.length()) {
                        val sugestedProduct = Gson().fromJson<Product>(
                            sugestedProductsJSONArray.getJSONObject(i).toString(),
                            Product::class.java)
                        sugestedProducts.add(sugestedProduct)
                    }

                    Product.crossSelling = sugestedProducts

                    val accountManager = AccountManager.get(App.context)

                    // Only the first account of this type is removed. createUserSession adds one
                    // per customer id, so any others stay registered.
                    val account = accountManager.getAccountsByType("eu.selnodex.sushicolor.account")
                    if (account.isNotEmpty()) {
                        accountManager.removeAccountExplicitly(account[0])
                    }

                    //Eliminar el token de notificaciones
                    Thread {
                        // Token deletion runs on its own thread and its IOException is only
                        // printed, so completion fires without waiting for it.
                        try {
                            FirebaseMessaging.getInstance().deleteToken()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }.start()

                    // The carts are cleared before the customer is reset, so the next session
                    // starts from empty orders.
                    ActualOrder.removeCarts()

                    Customer.actual = Customer()
                    // Clears the category and subcategory the menu fragment remembers, so the menu
                    // does not reopen a previous user's place.
                    CategoriesListFragment.oldCategoryId = null
                    CategoriesListFragment.oldSubCategoryId = null

                    // Completion is called on the thread that runs the send callback, while token
                    // deletion may still be running.
                    completion(true, null)
                }

                404 -> { completion(false, JSONObject()) }

                409 -> { completion(false, JSONObject()) }

                else -> { completion(false, JSONObject()) }
            }
        }
    }

    /**
     * Success carries no data; both 404 and 409 forward the body's "errors" object.
     */
    fun forgotePassword(email: String, completion: (Boolean, JSONObject?) -> Unit) {

        send(ApiRoute.ForgotePassword(email)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 304 -> { completion(true, null) }

                404 -> { completion(false, resultJSON.getJSONObject("errors")) }

                409 -> { completion(false, resultJSON.getJSONObject("errors")) }

                else -> { completion(false, JSONObject()) }
            }
        }
    }

    /**
     * On success the whole response body is read as the updated customer.
     */
    fun update(customer: Customer, completion: (Customer?, JSONObject?) -> Unit) {

        send(ApiRoute.UpdateCustomer(customer)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 304 -> {
                    // The body is parsed twice, so the caller receives a separate Customer
                    // instance from Customer.actual, and edits to one do not reach the other.
                    Customer.actual = Gson().fromJson<Customer>(result, Customer::class.java)
                    completion(Gson().fromJson<Customer>(result, Customer::class.java), null)
                }

                409 -> { completion(null, resultJSON.getJSONObject("errors")) }

                else -> { completion(null, JSONObject()) }
            }
        }
    }

    /**
     * Works like update: the server answers with the full customer, which replaces Customer.actual
     * and is also passed to completion as a separate copy.
     */
    fun updatePassword(actualPassword: String, newPassword: String, newPasswordConfirmation: String, completion: (Customer?, JSONObject?) -> Unit) {

        send(ApiRoute.UpdatePassword(actualPassword, newPassword, newPasswordConfirmation)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 304 -> {
                    Customer.actual = Gson().fromJson<Customer>(result, Customer::class.java)
                    completion(Gson().fromJson<Customer>(result, Customer::class.java), null)
                }

                409 -> { completion(null, resultJSON.getJSONObject("errors")) }

                else -> { completion(null, JSONObject()) }
            }
        }
    }
    //Credit Cards

    fun createCard(card: CreditCard, completion: (CreditCard?, JSONObject?) -> Unit) {
        // The created card is parsed from the whole body and appended to
        // Customer.actual.creditCards, so this call does not change the current order's payment
        // selection.
        send(ApiRoute.CreateCard(card)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 201, 304 -> {
                    val newCard = Gson().fromJson<CreditCard>(result, CreditCard::class.java)
                    Customer.actual.creditCards.add(newCard)
                    completion(newCard, null)
                }

                409 -> {
                    completion(null, resultJSON.getJSONObject("errors"))
                }
                else -> {
                    completion(null, JSONObject())
                }
            }
        }

    }

    /**
     * Changes local state before the request is sent: the card leaves the customer's list and the
     * current order's card and payment method are adjusted. These changes remain whatever status
     * comes back.
     */
    fun deleteCard(id: String, completion: (Boolean, JSONObject?) -> Unit) {
        val index = Customer.actual.creditCards.indexOfFirst { it.id == id }
        Customer.actual.creditCards.removeAt(index)

        if (ActualOrder.actual.creditCard?.id == id) {
            ActualOrder.actual.creditCard = null
        }

        // With one-click card payment selected, deleting the last card switches the order to
        // PAYMENTMETHOD.tarjeta; otherwise the order takes the first remaining card. Example:
        // cards [A, B] with A deleted gives card B; card [A] with A deleted gives tarjeta and a
        // null card.
        if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta_clic) {
            if (Customer.actual.creditCards.isEmpty()) {
                ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta
            } else {
                ActualOrder.actual.creditCard = Customer.actual.creditCards[0]
            }
        } else if (Customer.actual.creditCards.isNotEmpty()){
            ActualOrder.actual.creditCard = Customer.actual.creditCards[0]
        }

        // The request goes out only after the local removal, so a failed response leaves the card
        // missing locally while the server may still hold it.
        send(ApiRoute.DeleteCard(id)) { result, responseCode ->

            val resultJSON = JSONObject(result)

            when (responseCode) {
                200, 304 -> {
                    // Persists the order adjusted above, but only on success.
                    AppSharedPreferences.storeOrder()
                    completion(true, null)
                }

                409 -> { completion(false, resultJSON.getJSONObject("errors")) }

                else -> {completion(false, JSONObject()) }
            }
        }
    }

    /**
     * No completion is given, so the response to this subscription is not handled here; oldToken
     * may be null.
     */
    fun subscribeToNotifications(notificationToken: String, oldToken: String?) {
        send(ApiRoute.NotificationSubscription(notificationToken, oldToken))
    }

    // Private Functions


    private fun createUserSession(password: String, token: String?) {
        // Registers an account of the app's own type, named after the customer id, holding the
        // password and the auth token under the "customer" token type.
        val mAccountManager = AccountManager.get(App.context)
        val account = Account(Customer.actual.id.toString(), "eu.selnodex.sushicolor.account")

        // addAccountExplicitly adds nothing when an account with this name and type already
        // exists; setAuthToken below still updates that account's token.
        mAccountManager.addAccountExplicitly(account, password, null)
        mAccountManager.setAuthToken(account, "customer", token)
    }

    /**
     * The stored carts are the source of products. newCartProduct supplies only prices, and
     * products absent from the server cart keep their stored prices.
     */
    private fun refreshCartProducts(newCartProduct: List<Product>) {
        //Products cart data con Preferencias
        ActualOrder.sushicolorOrder.products.value = AppSharedPreferences.cartProductsSushicolor as ArrayList<Product>
        // Both shop carts are reloaded from preferences, and only the list in ActualOrder.actual
        // is re-priced below.
        ActualOrder.sushicolorCityOrder.products.value = AppSharedPreferences.cartProductsSushicolorCity as ArrayList<Product>

        val actualCartProducts = ActualOrder.actual.products.value!!

        for (product in actualCartProducts) {

            // Several server entries can share an id, one per combination, so all of them are
            // checked against the stored product.
            val newProducts = newCartProduct.filter { it.id == product.id }

            for (newProduct in newProducts) {
                //CHECAR EL SEGUIMIENTO DE LAS COMBINACIONES
                if (product.selectedCombination == null) {
                    // For products without a selected combination, prices come from the first
                    // server cart entry with this id and combination 0. The !! throws when there
                    // is none.
                    val basePriceAndFinalPrice = newProducts.firstOrNull { it.combination == 0 }!!

                    product.price = basePriceAndFinalPrice.price
                    product.finalPrice = basePriceAndFinalPrice.finalPrice
                } else {
                        // Only the server entry whose combination matches the stored selection
                        // updates the prices; the other entries for the same id are skipped.
                        if (newProduct.combination == product.selectedCombination!!.id) {
                            product.price = newProduct.price
                            product.finalPrice = newProduct.finalPrice

                            product.selectedCombination!!.price = newProduct.combinations.firstOrNull { it.id == product.selectedCombination!!.id }!!.price
                            product.selectedCombination!!.finalPrice = newProduct.combinations.firstOrNull { it.id == product.selectedCombination!!.id }!!.finalPrice
                            // Uses the product finalPrice set two lines above. Example: a new
                            // product finalPrice of 10.0 plus a combination finalPrice of 1.5
                            // stores 11.5.
                            product.selectedCombination!!.productPricePlusCombinationPrice = product.finalPrice + newProduct.combinations.firstOrNull { it.id == product.selectedCombination!!.id }!!.finalPrice

                        }
                    }
                }

                // Runs once per stored product, even when the server cart has no entry for it, and
                // reverts an expired flash offer to priceWithoutOffer.
                if (product.flashOffer && !product.stillOfferAvailable()) {
                    product.flashOffer = false
                    product.finalPrice = product.priceWithoutOffer
                }

            }

        // The items were changed in place, so the same list is posted again to notify observers;
        // then the order is saved.
        ActualOrder.actual.products.postValue(ActualOrder.actual.products.value)
        AppSharedPreferences.storeOrder()
    }

    /**
     * Needs Customer.actual and Carrier.all to be filled first, since it reads the customer's
     * cards, cart rules and addresses and the carrier list.
     */
    private fun setUpInitialValues() {
        //Inicializar los valores de la orden
            ActualOrder.sushicolorOrder = AppSharedPreferences.sushicolorOrder
            // These assignments replace the order objects entirely, so any in-memory order state
            // not yet stored in preferences is discarded.
            ActualOrder.sushicolorCityOrder = AppSharedPreferences.sushicolorCityOrder


        // A payment method is defaulted only when none is stored. With no cards it is tarjeta;
        // otherwise it is tarjeta_clic, using the first card when none is set. The city order
        // below follows the same rule.
        if (ActualOrder.sushicolorOrder.paymentMethod == null) {
            ActualOrder.sushicolorOrder.paymentMethod = when {
                Customer.actual.creditCards.isEmpty() -> PAYMENTMETHOD.tarjeta
                else -> {
                    if (ActualOrder.sushicolorOrder.creditCard == null) {
                        ActualOrder.sushicolorOrder.creditCard = Customer.actual.creditCards[0]
                    }
                    PAYMENTMETHOD.tarjeta_clic
                }
            }
        }

        if (ActualOrder.sushicolorCityOrder.paymentMethod == null) {
            ActualOrder.sushicolorCityOrder.paymentMethod = when {
                Customer.actual.creditCards.isEmpty() -> PAYMENTMETHOD.tarjeta
                else -> {
                    if (ActualOrder.sushicolorCityOrder.creditCard == null) {
                        ActualOrder.sushicolorCityOrder.creditCard = Customer.actual.creditCards[0]
                    }
                    PAYMENTMETHOD.tarjeta_clic
                }
            }
        }

        // Drops from the order any cart rule the customer no longer has. The ids are mapped into a
        // new list first, so removing from cartRules does not disturb the iteration.
        for (cartRuleId in ActualOrder.sushicolorOrder.cartRules.map { it.id}) {
            val customerCartRule = Customer.actual.cartRules.firstOrNull { it.id == cartRuleId }

            if (customerCartRule == null) {
                val sushicolorCartRuleToRemove = ActualOrder.sushicolorOrder.cartRules.firstOrNull { it.id == cartRuleId }
                if (sushicolorCartRuleToRemove != null)  {ActualOrder.sushicolorOrder.cartRules.remove(sushicolorCartRuleToRemove) }
            }
        }

        // Removes rules already applied to this order from the customer's list. Example: customer
        // {A, B} and order {A, C} end as customer {B} and order {A}.
        for (cartRule in ActualOrder.sushicolorOrder.cartRules) {
            val cartRuleToRemove = Customer.actual.cartRules.firstOrNull{it.id == cartRule.id}
            Customer.actual.cartRules.remove(cartRuleToRemove)
        }

        AppSharedPreferences.storeSushicolorOrder(ActualOrder.sushicolorOrder)

        // Runs after the first order has taken its rules out of the customer's list. A rule
        // applied to both orders is therefore no longer found and is dropped from the city order,
        // so the first order keeps it.
        for (cartRuleId in ActualOrder.sushicolorCityOrder.cartRules.map { it.id}) {
            val customerCartRule = Customer.actual.cartRules.firstOrNull { it.id == cartRuleId }

            if (customerCartRule == null) {
                val sushicolorCityCartRuleToRemove = ActualOrder.sushicolorCityOrder.cartRules.firstOrNull { it.id == cartRuleId }
                if (sushicolorCityCartRuleToRemove != null)  {ActualOrder.sushicolorCityOrder.cartRules.remove(sushicolorCityCartRuleToRemove) }
            }
        }

        for (cartRule in ActualOrder.sushicolorCityOrder.cartRules) {
            val cartRuleToRemove = Customer.actual.cartRules.firstOrNull{it.id == cartRule.id}
            Customer.actual.cartRules.remove(cartRuleToRemove)
        }

        AppSharedPreferences.storeSushicolorCityCartOrder(ActualOrder.sushicolorCityOrder)

        // Only the sushicolorOrder gets a default carrier and address here; sushicolorCityOrder's
        // delivery method and address are left as stored.
        if (ActualOrder.sushicolorOrder.deliveryMethod == null) {
            try {
                ActualOrder.sushicolorOrder.deliveryMethod = Carrier.all.firstOrNull { it.id == "28" }!!
            } catch (e: Exception) {
                // A missing carrier "28" is rethrown as an Error listing the carriers. Error is
                // not an Exception, so initialization's catch blocks do not handle it.
                throw Error(Carrier.all.toString())
            }
        }

        // Defaults to the customer's first address, or stays null when the customer has none.
        if (ActualOrder.sushicolorOrder.address == null) {
            ActualOrder.sushicolorOrder.address = Customer.actual.adresses.firstOrNull()
        }
    }
}
