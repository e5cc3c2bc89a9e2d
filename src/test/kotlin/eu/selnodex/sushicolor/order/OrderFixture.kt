package eu.selnodex.sushicolor.order

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.order.PaymentActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment.ActualOrderFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.sushicolorcity.order_fragment.CityActualOrderFragment
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import shopapi.ShopApiServer
import java.time.Duration

/* Shared set-up of the order tests. */

internal const val ANA = "ana@example.com"
internal const val PEDRO = "pedro@example.com"

/** Server up, launch data loaded, [email] signed in (guest when null), then [lines] (id to quantity) in the cart of [shop]. */
internal fun readyCart(shop: String, email: String?, vararg lines: Pair<Int, Int>): ShopApiServer {
    val server = ShopApi.up()
    PaymentLauncher.resultFor = PaymentLauncher.unpaid
    App.shopId = "1"
    Customer.actual = Customer()
    ActualOrder.sushicolorOrder = ActualOrder()
    ActualOrder.sushicolorCityOrder = ActualOrder()
    val app = RuntimeEnvironment.getApplication()
    var ready = false
    CustomerRepository(context = app).initialization { _, _, _, _ -> ready = true }
    ShopApi.await { if (ready) true else null }
    if (email != null) {
        var signed: Customer? = null
        CustomerRepository(context = app).signIn(email, if (email == ANA) "sushi1234" else "maki5678") { c, _ -> signed = c }
        ShopApi.await { signed }
    }
    App.shopId = shop
    for ((id, quantity) in lines) {
        var product: Product? = null
        ProductRepository(context = app).get(id) { p, _ -> product = p }
        ShopApi.await { product }
        repeat(quantity) { ActualOrder.actual.addProduct(product!!) }
    }
    settle()
    return server
}

/** Runs the main looper, letting [ms] of clock pass (animations, delayed polls). */
internal fun settle(ms: Long = 1_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Like ShopApi.await, but lets the clock run, for the app's delayed calls. */
internal fun <T> awaitClock(what: () -> T?): T = ShopApi.await { settle(200); what() }

/** The shop's main screen with its order tab chosen in the bottom bar. */
private fun <A : Activity> openTab(type: Class<A>, bar: Int, tab: Int): A =
    Robolectric.buildActivity(type).setup().get().also { it.findViewById<AppBottomNavigationView>(bar)!!.selectedItemId = tab; settle() }

internal fun openCart() = openTab(MainActivity::class.java, R.id.bottom_nav, R.id.order)
internal fun openCityCart() = openTab(CityMainActivity::class.java, R.id.bottom_nav_city, R.id.city_order)

internal fun <F : Fragment> FragmentActivity.fragment(type: Class<F>): F {
    fun find(list: List<Fragment>): Fragment? = list.firstNotNullOfOrNull { if (type.isInstance(it)) it else find(it.childFragmentManager.fragments) }
    return type.cast(find(supportFragmentManager.fragments))!!
}

internal fun FragmentActivity.cart(): View = fragment(ActualOrderFragment::class.java).requireView()
internal fun FragmentActivity.cityCart(): View = fragment(CityActualOrderFragment::class.java).requireView()

internal fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
internal fun View.tap(id: Int) { findViewById<View>(id)!!.performClick(); settle() }
internal fun View.type(id: Int, text: String) { findViewById<EditText>(id)!!.setText(text); settle() }
internal fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

internal fun string(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

/** The payment the cart asked for (PaymentActivity, request 3 of the fragment), started as the system would. */
internal fun startPayment(from: Activity): Pair<ShadowActivity.IntentForResult, PaymentActivity> {
    val asked = shadowOf(from).nextStartedActivityForResult
    assertEquals(PaymentActivity::class.java.name, asked.intent.component!!.className)
    return asked to Robolectric.buildActivity(PaymentActivity::class.java, asked.intent).setup().get()
}

/** Hands the result [pay] finished with back to the cart that started it. */
internal fun returnTo(from: Activity, asked: ShadowActivity.IntentForResult, pay: PaymentActivity) {
    shadowOf(from).receiveResult(asked.intent, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
    settle()
}

/** The purchase result screen of [pay]. */
internal fun PaymentActivity.response(): View = findViewById(R.id.fcvPurchaseResponseFragment)!!
