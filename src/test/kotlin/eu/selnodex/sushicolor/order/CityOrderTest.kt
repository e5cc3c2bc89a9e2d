/*
 * Drives the Sushicolor City order tab of CityMainActivity, opened with openCityCart after
 * readyCart sets shop "3" with Ana signed in. One test covers the order type and the table number,
 * typed or read from a scanned link, and checks what ApiRoute.CreateOrder would send. Another
 * keeps the total in step with the lines when there is no cross-selling list. The last applies a
 * coupon from the customer's list, walks the checks and the confirmation dialog, and pays at the
 * counter through PaymentActivity until the success screen.
 */
package eu.selnodex.sushicolor.order

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.tools.ApiRoute
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The City cart (order tab of CityMainActivity): order type and table, checkout. */
@RunWith(RobolectricTestRunner::class)
class CityOrderTest {

    /** A47: in the restaurant with a table (typed or scanned) or take-away; both go with the order. */
    @Test
    fun orderTypeAndTableTypedOrScanned() {
        // Two units of 3004, at 7,80 each.
        readyCart("3", ANA, 3004 to 2)
        val main = openCityCart()
        val v = main.cityCart()
        // Take-away hides the table field; in-restaurant shows it.
        v.tap(R.id.rbTakeAway)
        assertEquals(BuildConfig.ORDER_TYPE_TAKE_AWAY, ActualOrder.actual.orderType)
        assertFalse(v.shown(R.id.llTable))
        v.tap(R.id.rbInRestaurant)
        assertEquals(BuildConfig.ORDER_TYPE_RESTAURANT, ActualOrder.actual.orderType)
        assertTrue(v.shown(R.id.llTable))
        // The table field is read as a number, and text that isn't one leaves table 0.
        v.type(R.id.etTable, "7")
        assertEquals(7, ActualOrder.actual.tableNumber)
        v.type(R.id.etTable, "siete")
        assertEquals(0, ActualOrder.actual.tableNumber)

        // a scanned table link brings back the restaurant with its table
        v.tap(R.id.rbTakeAway)
        // The QR icon starts the barcode CaptureActivity for a result.
        v.tap(R.id.ivQRCode)
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component!!.className)
        // The scanned link carries mesa=12: the table becomes 12, the order type turns to
        // in-restaurant, the field shows it and a toast confirms.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://www.shop.example/pedir?mesa=12"))
        settle()
        assertEquals(12, ActualOrder.actual.tableNumber)
        assertEquals(BuildConfig.ORDER_TYPE_RESTAURANT, ActualOrder.actual.orderType)
        assertTrue(v.shown(R.id.llTable))
        assertEquals("12", v.text(R.id.etTable))
        assertEquals(string(R.string.fragment_order_mesa_toast), ShadowToast.getTextOfLatestToast())
        // a link whose table is not a number changes nothing
        v.tap(R.id.ivQRCode)
        val again = shadowOf(main).nextStartedActivityForResult
        // mesa=doce isn't a number, so table 12 stays.
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://www.shop.example/pedir?mesa=doce"))
        settle()
        assertEquals(12, ActualOrder.actual.tableNumber)

        // A payment method is set before the order parameters are built.
        v.tap(R.id.rbCashOrCard)
        // The order parameters carry the order type under "serve_order" and the table under
        // "table".
        val sent = ApiRoute.CreateOrder(ActualOrder.actual, null).parametros
        assertEquals(BuildConfig.ORDER_TYPE_RESTAURANT, sent["serve_order"])
        assertEquals(12, sent["table"])
        v.tap(R.id.rbTakeAway)
        // For take-away the "table" key is left out.
        assertFalse(ApiRoute.CreateOrder(ActualOrder.actual, null).parametros.containsKey("table"))
    }

    /** With no cross-selling list the cart still follows its lines. */
    @Test
    fun cityCartWithoutCrossSellingFollowsItsLines() {
        readyCart("3", ANA, 3004 to 2)
        // There is no cross-selling list for the City shop.
        Product.crossSellingSushicolorCity = null
        val v = openCityCart().cityCart()
        // Adding the line's product again gives 3 × 7,80 = 23,40.
        ActualOrder.actual.addProduct(ActualOrder.actual.products.value!![0])
        settle()
        assertEquals(string(R.string.price, "23,40"), v.text(R.id.tvTotal))
    }

    /** A48 and A25: coupon from the list, the checks, the confirmation dialog, paid at the counter. */
    @Test
    fun cityCheckoutWithCouponConfirmedAndPaidAtTheCounter() {
        readyCart("3", ANA, 3004 to 2) // 15,60
        val main = openCityCart()
        val v = main.cityCart()
        // The two units form one line.
        assertEquals(1, v.findViewById<RecyclerView>(R.id.rvMyOrder)!!.adapter!!.itemCount)
        assertEquals(string(R.string.price, "15,60"), v.text(R.id.tvTotal))
        val coupons = v.findViewById<LinearLayout>(R.id.llCartRules)!!
        // Ana's two coupons are listed, with voucher 1 first.
        assertEquals(2, coupons.childCount)
        assertEquals(1, Customer.actual.cartRules[0].id)
        // Uses the first coupon, with two seconds of clock for the change to show.
        coupons.getChildAt(0).tap(R.id.tvUseCartRule)
        settle(2_000)
        assertEquals(string(R.string.cart_rule_added), ShadowToast.getTextOfLatestToast())
        // The coupon moves from the offered list to the applied list.
        assertEquals(listOf(1), ActualOrder.actual.cartRules.map { it.id })
        assertEquals(1, v.findViewById<LinearLayout>(R.id.llCartRules)!!.childCount)
        assertEquals(1, v.findViewById<LinearLayout>(R.id.llCartRuleContainer)!!.childCount)
        // 15,60 less 10 % = 14,04, with the undiscounted 15,60 shown beside it.
        assertEquals(string(R.string.price, "14,04"), v.text(R.id.tvTotal))
        assertEquals(string(R.string.price, "15,60"), v.text(R.id.tvTotalWithoutDiscount))

        // No payment method is chosen yet, so the card error shows.
        assertEquals(string(R.string.fragment_order_error_card), v.text(R.id.tvError))
        // Paying at the counter sets the local method, and only the terms are left.
        v.tap(R.id.rbCashOrCard)
        assertEquals(PAYMENTMETHOD.local, ActualOrder.actual.paymentMethod)
        assertEquals(string(R.string.fragment_order_error_terms), v.text(R.id.tvError))
        v.tap(R.id.cbTermsAndConditions)
        assertEquals("", v.text(R.id.tvError))
        v.tap(R.id.rbInRestaurant)
        v.type(R.id.etTable, "7")
        v.type(R.id.etObservations, "Sin sésamo")

        // Paying opens a confirmation dialog: cancelling it starts no payment, and accepting it
        // starts PaymentActivity.
        v.tap(R.id.tvPayment)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(string(R.string.fragment_city_actual_payment_confirmation_title), dialog.findViewById<android.widget.TextView>(R.id.title)!!.text.toString())
        dialog.findViewById<View>(R.id.cancelButton)!!.performClick()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        v.tap(R.id.tvPayment)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.acceptButton)!!.performClick()
        val (_, pay) = startPayment(main)
        // Waits for the success screen, letting the clock run.
        awaitClock { if (pay.response().shown(R.id.tvTitleSuccess)) true else null }
        // The cart is emptied, and Ana has a new order beside the seeded one, for shop 3, at
        // 14,04, with the typed observations.
        assertTrue(ActualOrder.actual.products.value!!.isEmpty())
        val placed = Customer.actual.orders.single { it.reference != "SEEDORDER" }
        assertEquals(3, placed.idShop)
        assertEquals(14.04f, placed.total, 0.001f)
        assertEquals("Sin sésamo", placed.message)
        // The coupon used is gone from Ana's list.
        assertFalse(Customer.actual.cartRules.any { it.id == 1 })

        // Going back from the success screen restarts CityMainActivity on a cleared task.
        pay.findViewById<View>(R.id.ivBackButton)!!.performClick()
        val shop = shadowOf(pay).nextStartedActivity
        assertEquals(CityMainActivity::class.java.name, shop.component!!.className)
        assertTrue(shop.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
