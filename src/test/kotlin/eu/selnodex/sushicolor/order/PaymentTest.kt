package eu.selnodex.sushicolor.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Order
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.order.PaymentActivity
import eu.selnodex.sushicolor.view.activities.order.WebViewActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Paying the Sushicolor cart: on delivery, PayPal, Stripe (new and saved card), the result screen. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    @After
    fun unpaid() {
        PaymentLauncher.resultFor = PaymentLauncher.unpaid
    }

    private class Checkout(val main: MainActivity, val asked: ShadowActivity.IntentForResult, val pay: PaymentActivity)

    /** Opens the cart, picks [method], fills what [fill] types, accepts the terms and pays. */
    private fun checkout(method: Int, fill: (View) -> Unit = {}): Checkout {
        val main = openCart()
        val v = main.cart()
        v.tap(method)
        fill(v)
        v.tap(R.id.cbTermsAndConditions)
        v.tap(R.id.tvPayment)
        val (asked, pay) = startPayment(main)
        return Checkout(main, asked, pay)
    }

    private fun PaymentActivity.awaitShown(id: Int) = awaitClock { if (response().shown(id)) true else null }

    private fun placedOrder(): Order? = Customer.actual.orders.singleOrNull { it.reference != "SEEDORDER" }

    private val typeCard = { v: View ->
        for ((id, text) in listOf(R.id.etCardNumber to "4242424242424242", R.id.etCardMonth to "12", R.id.etCardYear to "2030", R.id.etCardCvc to "123")) v.type(id, text)
    }

    private fun cartEmpty() = ActualOrder.actual.products.value!!.isEmpty()

    /** A25 and A29: cash on home delivery; the success screen leads back to the shop. */
    @Test
    fun cashOrderIsPlacedAndLeadsBackToTheShop() {
        readyCart("1", ANA, 1006 to 2)
        val c = checkout(R.id.rbPurchasePaymentCash) { it.type(R.id.editText, "50") }
        c.pay.awaitShown(R.id.tvTitleSuccess)
        assertFalse(c.pay.response().shown(R.id.tvTitleFailure))
        assertTrue(cartEmpty())
        val placed = placedOrder()!!
        assertEquals(20.30f, placed.total, 0.001f)
        assertEquals(1, placed.address!!.id)
        assertFalse(placed.pickupRestaurant)

        c.pay.response().tap(R.id.tvButtonSuccess)
        val shop = shadowOf(c.pay).nextStartedActivity
        assertEquals(MainActivity::class.java.name, shop.component!!.className)
        assertTrue(shop.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        c.pay.findViewById<View>(R.id.ivBackButton)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(c.pay).resultCode)
        returnTo(c.main, c.asked, c.pay)
        assertEquals(R.id.menu, c.main.findViewById<AppBottomNavigationView>(R.id.bottom_nav)!!.selectedItemId)
    }

    /** A25 and A29: card on delivery while the server can't be reached: the failure screen, then a retry that places it. */
    @Test
    fun unreachableServerShowsFailureThenRetryPlacesTheOrder() {
        val server = readyCart("1", ANA, 1006 to 2)
        val c = checkout(R.id.rbPurchasePaymentCreditCardHome) { ShopApi.down() }
        c.pay.awaitShown(R.id.tvTitleFailure)
        assertTrue(c.pay.response().shown(R.id.tvButtonFailure))
        assertFalse(c.pay.isFinishing)
        assertFalse(cartEmpty())
        assertNull(placedOrder())

        System.setProperty("sushicolor.api.url", server.baseUrl())
        c.pay.response().tap(R.id.tvButtonFailure)
        c.pay.awaitShown(R.id.tvTitleSuccess)
        assertTrue(cartEmpty())
        assertEquals(20.30f, placedOrder()!!.total, 0.001f)
    }

    /** A26: the PayPal token from the server, its page, the return link, then the order with the payment id. */
    @Test
    fun payPalApprovedOnItsPageCreatesTheOrder() {
        val server = readyCart("1", ANA, 1006 to 2)
        val c = checkout(R.id.rbPurchasePaymentPaypal)
        val page = awaitClock { shadowOf(c.pay).nextStartedActivityForResult }
        assertEquals(WebViewActivity::class.java.name, page.intent.component!!.className)
        assertEquals(PaymentActivity.PAYPAL_PAYMENT, page.requestCode)
        val token = page.intent.getStringExtra("token")!!
        assertTrue(token.startsWith("EC-"))
        val web = Robolectric.buildActivity(WebViewActivity::class.java, page.intent).setup().get()
        val webView = web.findViewById<WebView>(R.id.webview)!!
        assertEquals("https://www.paypal.com/checkoutnow?token=$token", shadowOf(webView).lastLoadedUrl)
        assertNull(placedOrder())

        // The buyer pays on PayPal's page; PayPal sends them back through the app's return link
        assertTrue(server.markPayPalPaid(token))
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "sushicolor://paypal-payment?token=$token")
        assertTrue(web.isFinishing)
        shadowOf(c.pay).receiveResult(page.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        c.pay.awaitShown(R.id.tvTitleSuccess)
        assertTrue(cartEmpty())
        assertEquals(20.30f, placedOrder()!!.total, 0.001f)
    }

    /** A26: the PayPal page left without paying closes the payment; nothing is ordered. */
    @Test
    fun payPalPageLeftUnpaidClosesThePayment() {
        readyCart("1", ANA, 1006 to 2)
        val c = checkout(R.id.rbPurchasePaymentPaypal)
        val page = awaitClock { shadowOf(c.pay).nextStartedActivityForResult }
        shadowOf(c.pay).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        assertTrue(c.pay.isFinishing)
        assertFalse(cartEmpty())
        assertNull(placedOrder())
    }

    /** A27: a new card; Stripe (set paid by the test) completes, and the app polls until the server confirms. */
    @Test
    fun newCardPaidThroughStripeIsConfirmedByPolling() {
        val server = readyCart("1", ANA, 1006 to 2)
        PaymentLauncher.resultFor = { PaymentResult.Completed }
        val c = checkout(R.id.rbPurchasePaymentCreditCard, typeCard)
        assertEquals("4242424242424242", ActualOrder.actual.creditCard!!.number)
        awaitClock { if (c.pay.stripePaymentCompleted) true else null }
        // the server answers pending until the payment is confirmed; the app keeps asking
        repeat(10) { settle(300); Thread.sleep(50) }
        assertFalse(c.pay.response().shown(R.id.tvTitleSuccess))
        assertNull(placedOrder())
        assertTrue(server.markStripePaid(c.pay.stripeToken!!))
        c.pay.awaitShown(R.id.tvTitleSuccess)
        assertTrue(cartEmpty())
        assertEquals(20.30f, placedOrder()!!.total, 0.001f)
    }

    /** A27 and A29: a new card the stand-in answers unpaid: the failure screen; leaving it drops the typed card. */
    @Test
    fun newCardUnpaidShowsFailureAndLeavingDropsTheCard() {
        readyCart("1", ANA, 1006 to 2)
        val c = checkout(R.id.rbPurchasePaymentCreditCard, typeCard)
        c.pay.awaitShown(R.id.tvTitleFailure)
        assertFalse(c.pay.stripePaymentCompleted)
        c.pay.findViewById<View>(R.id.ivBackButton)!!.performClick()
        assertTrue(c.pay.isFinishing)
        assertNull(ActualOrder.actual.creditCard)
        assertFalse(cartEmpty())
        assertNull(placedOrder())
    }

    /** A28 and A29: the saved card, unpaid first (failure screen), then retried once paid. */
    @Test
    fun savedCardUnpaidThenRetriedPaid() {
        val server = readyCart("1", ANA, 1006 to 2)
        val c = checkout(R.id.rbPurchasePaymentOneClick)
        assertEquals("pm_seed_visa4242", ActualOrder.actual.creditCard!!.id)
        c.pay.awaitShown(R.id.tvTitleFailure)
        assertFalse(cartEmpty())

        PaymentLauncher.resultFor = { PaymentResult.Completed }
        c.pay.response().tap(R.id.tvButtonFailure)
        awaitClock { if (c.pay.stripePaymentCompleted) true else null }
        assertTrue(server.markStripePaid(c.pay.stripeToken!!))
        c.pay.awaitShown(R.id.tvTitleSuccess)
        assertTrue(cartEmpty())
        assertEquals("pm_seed_visa4242", ActualOrder.actual.creditCard!!.id)
        assertEquals(20.30f, placedOrder()!!.total, 0.001f)
    }
}
