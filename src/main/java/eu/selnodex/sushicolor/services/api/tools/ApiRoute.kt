/*
 * Describes each backend call the app makes as one subclass value, and derives from that value
 * everything an HTTP client needs: a Volley method constant, the full URL, a body parameter map,
 * headers and a timeout. Each derived property is a getter, so it is recomputed on every read and
 * reflects global state at that moment, not at construction. The body builders read shared state,
 * including Customer.actual for the auth token, App.shopId, App.isSushicolorShop() and
 * ActualOrder.actual's product list, which is sent as the cart on initialization, sign-in, sign-up
 * and session close. The order builder also branches on BuildConfig and Carrier.restaurantCarrier.
 */
package eu.selnodex.sushicolor.services.api.tools

import com.android.volley.Request
import com.google.gson.Gson

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Carrier
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Search
import eu.selnodex.sushicolor.models.combinations.CombinationAttribute

import java.net.URLEncoder

sealed class ApiRoute{
    // The JVM system property "sushicolor.api.url" overrides the default address.
    private val urlBase = System.getProperty("sushicolor.api.url") ?: "https://api.shop-service.example/v1"

    /**
     * Returns a Volley Request.Method constant. Because this `when` is an expression over a sealed
     * class, it must be exhaustive, so a new subclass will not compile until it gets a branch here
     * and in url.
     */
    val httpMethod: Int
        get ()= when (this) {
            is Inicialization -> Request.Method.POST
            is SignIn -> Request.Method.POST
            is SignUp ->Request.Method.POST
            is CloseSession -> Request.Method.POST
            is ForgotePassword -> Request.Method.POST
            is UpdateCustomer -> Request.Method.PATCH
            is UpdatePassword -> Request.Method.PATCH
            is UpdateCustomerGroup -> Request.Method.GET
            is CreateCard -> Request.Method.POST
            is DeleteCard -> Request.Method.DELETE
            is NotificationSubscription -> Request.Method.POST
            is GetCustomerAddresses -> Request.Method.GET
            is CreateAddress -> Request.Method.POST
            is DeleteAddress -> Request.Method.DELETE
            is UpdateAddress -> Request.Method.PATCH
            is SearchStreet -> Request.Method.GET
            is GetOrderDetail -> Request.Method.GET
            is CreateOrder -> Request.Method.POST
            is GetPaypalToken -> Request.Method.POST
            is RepeatOrder -> Request.Method.GET
            is GetProduct -> Request.Method.GET
            is GetCategory -> Request.Method.GET
            is SearchProduct -> Request.Method.POST
            is TheMost -> Request.Method.GET
            is GetStripeToken -> Request.Method.POST
            is CheckStripeOrder -> Request.Method.GET
        }

    /**
     * Built as urlBase, a slash and a per-route path. Only SearchStreet's term is URL-encoded, and
     * ids and the Stripe token are interpolated as they are. For example, SearchStreet("Gran Vía")
     * gives ".../street-search?term=Gran+V%C3%ADa". UpdateCustomer and UpdatePassword share
     * "customers/update" and differ only in their body keys. DeleteAddress() with its default id
     * gives "addresses/0".
     */
    val url: String
        get() = urlBase + "/" + when (this) {
            is Inicialization -> "customers/initialization"
            is SignIn -> "customers/signin"
            is SignUp -> "customers/signup"
            is CloseSession -> "customers/close-session"
            is ForgotePassword -> "customers/forgotten-password"
            is UpdateCustomer -> "customers/update"
            is UpdatePassword -> "customers/update"
            is UpdateCustomerGroup -> "customers/actualiza-grupo-clientes"
            is CreateCard -> "customers/add-card"
            is DeleteCard -> "customers/delete-card?id=$id"
            is NotificationSubscription -> "customers/notifications-subscription"
            is GetCustomerAddresses -> "addresses"
            is CreateAddress -> "addresses"
            is DeleteAddress -> "addresses/$id"
            is UpdateAddress -> "addresses/${myAddress.id}"
            is SearchStreet -> "street-search?term=${URLEncoder.encode(street, "UTF-8")}"
            is GetOrderDetail -> "orders/$id"
            is CreateOrder -> "orders"
            is GetPaypalToken -> "orders/get-paypal-token"
            is RepeatOrder -> "orders/$id/repeat-order"
            is GetProduct -> "product/$id"
            is GetCategory -> "category/$id"
            is SearchProduct -> "search"
            is TheMost -> "the-most"
            is GetStripeToken -> "orders/get-stripe-token"
            is CheckStripeOrder -> "orders/check-stripe-order?token=$randomToken"
        }

    /**
     * Only routes that send a body have a branch here, and every other route falls to the empty
     * map. The three order routes differ only in which token reaches formatOrder: CreateOrder
     * passes its PayPal token, GetStripeToken passes its Stripe token, and GetPaypalToken passes
     * neither.
     */
    val parametros: HashMap<String, Any?>
        get() = when (this) {
                    is CreateAddress -> formatAdress(myAddress)
                    is UpdateAddress -> formatAdress(myAddress)
                    is SignIn -> formatSignIn(emailOrPhone, password, notificationToken)
                    is SignUp -> formatSignUp(email, phone, password, notificationToken)
                    is CloseSession -> formatCloseSession(notificationsToken)
                    is UpdateCustomer -> formatCustomer(customer)
                    is UpdatePassword -> formatPasswordChange(actualPassword, newPassword, newPasswordConfirmation)
                    is Inicialization -> formatInitialization()
                    is CreateCard -> hashMapOf(
                        "card_number" to creditCard.number,
                        "card_month" to creditCard.month,
                        "card_year" to creditCard.year,
                        "card_cvc" to creditCard.cvc)
                    is NotificationSubscription -> hashMapOf(
                        "notifications_token" to notificationToken,
                        "last_notifications_token" to oldNotificationToken)
                    is ForgotePassword -> hashMapOf("email" to email)
                    is CreateOrder -> formatOrder(actualOrder, paypalToken, null)
                    is GetPaypalToken -> formatOrder(actualOrder, null, null)
                    is SearchProduct -> formatSearch(searchParams)
            is GetStripeToken -> formatOrder(actualOrder, null, stripeToken)
            else -> hashMapOf()
        }

    /**
     * A new map is built on each read, so a changed Customer.actual.authToken or App.shopId
     * applies from the next request onward. The token is sent as the bare Authorization value with
     * no scheme prefix.
     */
    val cabeceras: HashMap<String, String> get() {
        val mapCabeceras = HashMap<String, String>()
        mapCabeceras.put("Accept", "application/json")
        mapCabeceras.put("Authorization", Customer.actual.authToken)
        mapCabeceras.put("ShopID", App.shopId)
        return mapCabeceras
    }

    /**
     * The address id is left out of the body because UpdateAddress carries it in the URL path.
     */
    private fun formatAdress(adress:MyAddress) :HashMap<String, Any?> {
        return hashMapOf(
            "alias" to adress.alias,
            "firstname" to adress.firstname,
            "lastname" to adress.lastname,
            "address1" to adress.adress1,
            "address2" to adress.adress2,
            "phone_mobile" to adress.phone,
            "postcode" to adress.postcode)
    }

    private fun formatCustomer(customer: Customer):HashMap<String, Any?> {
        val mapCustomer = hashMapOf<String, Any?>(
            "email" to customer.email,
            "firstname" to customer.firstname,
            "lastname" to customer.lastname,
            "telefono" to customer.phone,
            "palillos" to customer.chopsticks,
            "jengibre" to customer.ginger,
            "wasabi" to customer.wasabi,
            "salsa" to customer.sauce)

        // The password key is added only when the customer holds a non-empty passwd, so a profile
        // update with a blank password sends no passwd entry at all.
        if (customer.passwd.isNotEmpty()){
            mapCustomer["passwd"] = customer.passwd
        }
        return mapCustomer
    }

    private fun formatPasswordChange(actualPassword: String, newPassword: String, newPasswordConfirmation: String): HashMap<String, Any?> {
        return hashMapOf(
            "current_password" to actualPassword,
            "password" to newPassword,
            "password_confirmation" to newPasswordConfirmation)
    }

    /**
     * Builds one map per cart line. The precondition is that actualOrder.products holds a non-null
     * value, because `!!` throws otherwise.
     */
    private fun formatOrder(actualOrder: ActualOrder, paypalToken: String?, stripeToken: String?): HashMap<String, Any?> {
        val products = mutableListOf<HashMap<String, Any?>>()
        for (product in actualOrder.products.value!!) {
            val productJson = hashMapOf<String, Any?>()
            if (product.selectedCombination != null){
                // The selected combination's values are turned into an IntArray and resolved
                // against the product's attributes into the name that is sent.
                val attrName = CombinationAttribute.getCombinationAndAttributesNames(product.selectedCombination!!.values.toIntArray(),product.combinationsAttributes)
                productJson.putAll(hashMapOf("product_attribute_name" to attrName))
            }

            if (product.selectedFeatures.isNotEmpty()){
                // Maps each selected feature's name to the names of its selected values. If two
                // features share a name, the later one replaces the earlier one.
                val features = HashMap<String, List<String?>>()
                for (feature in product.selectedFeatures){
                    val key = feature.name
                    val value = feature.selectedValues.map {featureValue -> featureValue.name }
                    features.set(key,value)
                }
                productJson["features"] = features
            }

            // A line without a combination sends attribute id 0. For example, product 12 with
            // quantity 2 and no combination becomes {product_id=12, product_attribute_id=0,
            // quantity=2}.
            productJson.putAll(hashMapOf<String, Any?>(
                    "product_id" to product.id,
                    "product_attribute_id" to (if (product.selectedCombination != null) product.selectedCombination!!.id else 0),
                    "quantity" to product.quantity))
            // Later, the whole list is serialised by Gson into one JSON string under "products",
            // while voucher_ids stays a plain list.
            products.add(productJson)
        }

        // Only in the Sushicolor shop does the carrier come from deliveryMethod, which must then
        // be non-null. Every other shop sends the string "0".
        val id_carrier = if (App.isSushicolorShop()) {
            actualOrder.deliveryMethod!!.id
        } else {
            "0"
        }
        val vouncherIds = actualOrder.cartRules.map { voucher-> voucher.id }
        val mapOrder = hashMapOf<String, Any?>(
            "id_carrier" to id_carrier,
            "payment_type" to actualOrder.paymentMethod.name,
            "products" to Gson().toJson(products),
            "voucher_ids" to vouncherIds,
            "observations" to actualOrder.observations)



        if (App.isSushicolorShop()){
            // Carrier "28" adds the address id and deliveryTime. The restaurant carrier adds
            // deliveryTimeWithoutAddress instead. Any other carrier adds neither. The second
            // branch condition runs only when the id is not "28", and Carrier.restaurantCarrier
            // must then be non-null.
            when (actualOrder.deliveryMethod!!.id) {
                "28" ->{
                    mapOrder["id_address"] = actualOrder.address?.id
                    mapOrder.put("estimated_delivery_time" , actualOrder.deliveryTime)
                }
                Carrier.restaurantCarrier!!.id -> mapOrder.put("estimated_delivery_time" , actualOrder.deliveryTimeWithoutAddress)
            }
        }else{
            // If BuildConfig.ORDER_TYPE_RESTAURANT is null, the safe call yields null, and `==
            // true` makes the test false, so no table is sent. serve_order is sent for every
            // non-Sushicolor order.
            if (BuildConfig.ORDER_TYPE_RESTAURANT?.equals(actualOrder.orderType) == true){
                mapOrder["table"] = actualOrder.tableNumber
            }
            mapOrder["serve_order"] = actualOrder.orderType
        }

        // Both card methods require a non-null creditCard. Their "token" entry is the Stripe
        // token, which is null when the request comes through CreateOrder. PayPal sends payment_id
        // instead. Any other payment method adds no payment keys.
        when (actualOrder.paymentMethod) {
            PAYMENTMETHOD.efectivo -> mapOrder["efectivo"] = actualOrder.cash
            PAYMENTMETHOD.tarjeta -> {
                mapOrder["card_number"] = actualOrder.creditCard!!.number
                mapOrder["card_month"] = actualOrder.creditCard!!.month
                mapOrder["card_year"] = actualOrder.creditCard!!.year
                mapOrder["card_cvc"] = actualOrder.creditCard!!.cvc
                mapOrder["token"] = stripeToken
            }
            PAYMENTMETHOD.tarjeta_clic -> {
                mapOrder["card_token"] = actualOrder.creditCard!!.id
                mapOrder["token"] = stripeToken
            }
            PAYMENTMETHOD.paypal -> mapOrder["payment_id"] = paypalToken
            else -> {}
        }

        return mapOrder
    }

    /**
     * Search filters are passed through unchanged, nulls included, under the server's field names.
     */
    private fun formatSearch(searchParams: Search): HashMap<String, Any?> {
        return hashMapOf(
            "sushi_type" to searchParams.sushiType,
            "ingredients" to searchParams.ingredients,
            "description" to searchParams.description,
            "min_pieces" to searchParams.minPieces,
            "max_pieces" to searchParams.maxPieces
        )
    }

    /**
     * The current cart is attached as produced by getAuthenticationCartParams, which reads the
     * global order and not anything passed to this route.
     */
    private fun formatSignIn(login: String, password: String, token: String): HashMap<String, Any?> {
        val mapLogin = HashMap<String, Any?>()
        mapLogin["email_phone"] = login
        mapLogin["passwd"] = password
        mapLogin.put("notifications_token",token)
        mapLogin["cart"] = getAuthenticationCartParams()
        return mapLogin
    }

    /**
     * This is the same shape as sign-in, with email and telefono sent as separate keys instead of
     * a single email_phone.
     */
    private fun formatSignUp(email: String, telefono: String, password: String, token: String):HashMap<String, Any?> {
        val datos = HashMap<String, Any?>()
        datos.put("email", email)
        datos.put("telefono", telefono)
        datos.put("passwd", password)
        datos.put("notifications_token",token)
        datos["cart"] = getAuthenticationCartParams()
        return datos
    }

    private fun formatCloseSession(notificationsToken: String): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        map["notifications_token"] = notificationsToken
        map["cart"] = getAuthenticationCartParams()
        return map
    }

    private fun formatInitialization():HashMap<String, Any?> {
        val datos = HashMap<String, Any?>()
        datos["cart"] = getAuthenticationCartParams()
        return datos
    }

    /**
     * Reads ActualOrder.actual, whose products value must be non-null. Each line becomes id,
     * combination id (0 when none) and quantity, and an empty cart yields an empty list.
     */
    private fun getAuthenticationCartParams(): ArrayList<HashMap<String, Any>> {
        val cartParam = ArrayList<HashMap<String, Any>>()
        for (product in ActualOrder.actual.products.value!!) {
            cartParam.add(hashMapOf(
                "id" to product.id,
                "combination" to (if (product.selectedCombination != null) product.selectedCombination!!.id else 0),
                "quantity" to product.quantity))
        }
        return cartParam
    }

    /**
     * Every route uses the same timeout: 5 × 60 × 1000 = 300000 ms.
     */
    val tiempoEspera: Int
        get() = 5 * 60 * 1000 // 5 min in millis

    /**
     * A Kotlin data class needs at least one primary-constructor property, so the parameter-free
     * routes declare a defaulted dummy to satisfy that rule.
     */
    data class Inicialization(val shopId: Int = 1) : ApiRoute()
    data class SignIn(val emailOrPhone: String, val password: String, val notificationToken: String) : ApiRoute()
    data class SignUp(val email: String, val phone: String, val password: String, val notificationToken: String) : ApiRoute()
    data class CloseSession(val notificationsToken:String) : ApiRoute()
    data class ForgotePassword(val email: String) : ApiRoute()
    data class UpdateCustomer(val customer: Customer) : ApiRoute()
    data class UpdatePassword(val actualPassword: String, val newPassword : String, val newPasswordConfirmation : String) : ApiRoute()
    data class UpdateCustomerGroup(val dummy: Boolean = true) : ApiRoute()
    data class CreateCard(val creditCard: CreditCard) : ApiRoute()
    data class DeleteCard(val id: String) : ApiRoute()
    data class NotificationSubscription(var notificationToken: String, var oldNotificationToken: String?) : ApiRoute()
    data class GetCustomerAddresses(val dummy: Boolean = true) : ApiRoute()
    data class CreateAddress(val myAddress: MyAddress) : ApiRoute()
    data class DeleteAddress(val id: Int = 0) : ApiRoute()
    data class UpdateAddress(val myAddress: MyAddress) : ApiRoute()
    data class SearchStreet(val street: String) : ApiRoute()
    data class GetOrderDetail(val id: Int) : ApiRoute()
    /**
     * A null paypalToken is sent as a null payment_id when the order's payment method is PayPal.
     */
    data class CreateOrder(val actualOrder: ActualOrder, val paypalToken: String?) : ApiRoute()
    data class GetPaypalToken(val actualOrder: ActualOrder) : ApiRoute()
    data class RepeatOrder(val id: Int) : ApiRoute()
    data class GetProduct(val id: Int) : ApiRoute()
    data class GetCategory(val id: Int) : ApiRoute()
    data class SearchProduct(val searchParams: Search) : ApiRoute()
    data class TheMost(val dummy: Boolean = true) : ApiRoute()
    /**
     * stripeToken reaches the body only through the two card branches in formatOrder.
     */
    data class GetStripeToken(val actualOrder: ActualOrder, val stripeToken: String) : ApiRoute()
    /**
     * randomToken is placed in the query string without encoding.
     */
    data class CheckStripeOrder(val randomToken: String) : ApiRoute()
}
