/*
 * Drives the Sushicolor order tab of MainActivity under Robolectric, against the shop server that
 * readyCart brings up. It checks what the cart shows and what it writes into ActualOrder.actual
 * and Customer.actual. Every test builds its state through readyCart: the shop, a signed-in
 * customer or a guest, and the product lines. It then opens the tab with openCart and works on the
 * fragment's view through tap, type, text and shown, which run the main looper after each action
 * so the screen has reacted before an assertion. Tests that reach checkout pass the requested
 * PaymentActivity to startPayment and feed its result back with returnTo.
 */
package eu.selnodex.sushicolor.order

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CartRule
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Feature
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.Schedule
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.address.AddressFormActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TabMenuFragment
import eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment.ActualOrderFragment
import eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment.PaymentLinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** The Sushicolor cart (order tab of MainActivity): review, vouchers, delivery, payment choice, checks. */
@RunWith(RobolectricTestRunner::class)
class CartTest {

    /**
     * Number of items in the adapter of RecyclerView [id]; the !! makes a missing view or adapter
     * fail the test at once instead of reading as zero.
     */
    private fun View.items(id: Int) = findViewById<RecyclerView>(id)!!.adapter!!.itemCount
    /**
     * Selected item of the bottom bar, used to tell which tab a shortcut switched to.
     */
    private fun bottomTab(main: Activity) = main.findViewById<AppBottomNavigationView>(R.id.bottom_nav)!!.selectedItemId

    /** A20 */
    @Test
    fun cartShowsLinesCrossSellingShortcutsAndTotals() {
        // Ana is signed in at shop "1" with two units of product 1006 and one of 1050, which the
        // cart shows as two lines.
        readyCart("1", ANA, 1006 to 2, 1050 to 1)
        val main = openCart()
        val v = main.cart()
        assertEquals(2, v.items(R.id.rvMyOrder))
        assertTrue(v.shown(R.id.llLastLook))
        // The last-look list holds exactly the cross-selling products loaded at start-up.
        assertEquals(Product.crossSelling!!.size, v.items(R.id.rvLastLook))
        // 2 × 8,90 + 1,50 = 19,30, under the 25 of free delivery: home delivery adds 2,50
        assertEquals(string(R.string.price, "2,50"), v.text(R.id.tvShippingCost))
        // 19,30 of goods + 2,50 of delivery = 21,80.
        assertEquals(string(R.string.price, "21,80"), v.text(R.id.tvTotal))
        // With no voucher, the total before discount stays hidden.
        assertFalse(v.shown(R.id.tvTotalWithoutDiscount))
        // A signed-in customer gets the purchase panel.
        assertTrue(v.shown(R.id.llCustomerSigned))

        // Reset first, so the assertion below can only pass because the drinks shortcut set the
        // category, not from a value left by another test.
        CategoriesListFragment.CATEGORY_ID = "0"
        // The drinks shortcut switches the bottom bar to the menu tab.
        v.tap(R.id.tvAddDrink)
        assertEquals(R.id.menu, bottomTab(main))
        // the menu tab opens category 15 (drinks), consuming the choice when it builds its view
        assertTrue(TabMenuFragment.category.id == 15 || CategoriesListFragment.CATEGORY_ID == "15")
    }

    /** A20: a guest gets the sign-in panel instead of the purchase button; an emptied cart points to the menu. */
    @Test
    fun guestGetsSignInPanelAndEmptiedCartPointsToMenu() {
        // A guest (null email) with one unit of 1006.
        readyCart("1", null, 1006 to 1)
        val main = openCart()
        val v = main.cart()
        assertTrue(v.shown(R.id.layoutCustomerNotSigned))
        assertFalse(v.shown(R.id.llCustomerSigned))
        // The sign-in link sits inside the guest panel, so it is looked up there rather than in
        // the whole cart view.
        v.findViewById<View>(R.id.layoutCustomerNotSigned)!!.findViewById<View>(R.id.tvSignIn)!!.performClick()
        val signIn = shadowOf(main).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        // The sign-in screen opens with type 1 in its extras.
        assertEquals(1, signIn.getIntExtra("type", 0))

        // Removing the only line empties the cart; settle lets the fragment swap the order layout
        // for the empty-cart one.
        ActualOrder.actual.removeProduct(ActualOrder.actual.products.value!![0])
        settle()
        assertTrue(v.shown(R.id.layoutNoItems))
        assertFalse(v.shown(R.id.nsvOrderFragment))
        // The empty-cart link sends the customer to the menu tab.
        v.tap(R.id.tvWatchMenu)
        assertEquals(R.id.menu, bottomTab(main))
    }

    /** A21 */
    @Test
    fun voucherAppliedByCodeThenRemoved() {
        // The cart starts with 2 × 8,90 = 17,80 of goods.
        readyCart("1", ANA, 1006 to 2)
        val v = openCart().cart()
        // An unknown code puts the error on the input layout and applies nothing.
        v.type(R.id.etCartRuleCode, "NOEXISTE")
        v.tap(R.id.tvCartRuleExchange)
        assertEquals(string(R.string.fragment_order_cart_rule_error), v.findViewById<TextInputLayout>(R.id.tiCartRule)!!.error)

        v.type(R.id.etCartRuleCode, "DESCUENTO5")
        v.tap(R.id.tvCartRuleExchange)
        // A valid code clears the earlier error.
        assertNull(v.findViewById<TextInputLayout>(R.id.tiCartRule)!!.error)
        val rows = v.findViewById<LinearLayout>(R.id.llCartRuleContainer)!!
        assertEquals(1, rows.childCount)
        assertEquals("DESCUENTO5", rows.getChildAt(0).text(R.id.tvCartRuleName))
        assertEquals(string(R.string.negative_price, "5,0"), rows.getChildAt(0).text(R.id.tvCartRuleDiscount))
        // Applying voucher 2 moves it out of Ana's list into the order's, leaving her only voucher
        // 1.
        assertEquals(listOf(2), ActualOrder.actual.cartRules.map { it.id })
        assertEquals(listOf(1), Customer.actual.cartRules.map { it.id })
        // as the server prices it: 17,80 − 5,00 = 12,80, plus 2,50 of delivery
        assertEquals(string(R.string.price, "15,30"), v.text(R.id.tvTotal))
        // The price before discount is 17,80 + 2,50 = 20,30.
        assertEquals(string(R.string.price, "20,30"), v.text(R.id.tvTotalWithoutDiscount))

        // Giving the voucher up, with two seconds of clock for the change to show.
        rows.getChildAt(0).tap(R.id.tvDontUseCartRule)
        settle(2_000)
        assertEquals(0, rows.childCount)
        assertTrue(ActualOrder.actual.cartRules.isEmpty())
        // The voucher goes back to Ana's list beside 1, and the total returns to the undiscounted
        // 20,30.
        assertEquals(setOf(1, 2), Customer.actual.cartRules.map { it.id }.toSet())
        assertEquals(string(R.string.price, "20,30"), v.text(R.id.tvTotal))
    }

    /** A21: a percent voucher on an order over the free-delivery amount leaves delivery free. */
    @Test
    fun percentVoucherOnLargeOrderKeepsDeliveryFree() {
        // 4 × 8,90 = 35,60 of goods, already over the free-delivery amount before the discount.
        readyCart("1", ANA, 1006 to 4)
        val v = openCart().cart()
        v.type(R.id.etCartRuleCode, "BIENVENIDA10")
        v.tap(R.id.tvCartRuleExchange)
        // 4 × 8,90 = 35,60 less 10 % = 32,04, over the 25 of free delivery
        assertEquals(string(R.string.fragment_order_shipping_free_costs), v.text(R.id.tvShippingCost))
        assertEquals(string(R.string.price, "32,04"), v.text(R.id.tvTotal))
    }

    /** The plain product joins the cart as its own line beside a line of it with features. */
    @Test
    fun plainProductBesideItsFeaturedLine() {
        readyCart("1", ANA)
        // A line of 1010 with one selected feature, then the same product with none; the second
        // must not merge into the first, so both lines keep quantity 1.
        ActualOrder.actual.addProduct(Product(id = 1010, selectedFeatures = arrayListOf(Feature())))
        ActualOrder.actual.addProduct(Product(id = 1010))
        assertEquals(listOf(1, 1), ActualOrder.actual.products.value!!.map { it.quantity })
    }

    /** Signing in with a guest cart: each line takes its own price from the server's cart echo. */
    @Test
    fun signInRefreshesEachLineFromItsOwnServerPrice() {
        // A guest cart first, so that the sign-in below is what refreshes the lines.
        readyCart("1", null, 1006 to 2, 1050 to 1)
        var signed: Customer? = null
        // Signs in through the repository rather than the screen; its callback hands over the
        // customer, and ShopApi.await waits for it.
        CustomerRepository(context = RuntimeEnvironment.getApplication()).signIn(ANA, "sushi1234") { c, _ -> signed = c }
        ShopApi.await { signed }
        // The two lines take 8,90 and 1,50, each its own price rather than one shared value.
        assertEquals(listOf(8.9f, 1.5f), ActualOrder.actual.products.value!!.map { it.finalPrice })
    }

    /** A21: a voucher the server refuses at order time (404 cart_rules_error) leaves the cart and the customer. */
    @Test
    fun voucherRefusedByServerIsDroppedFromTheCart() {
        readyCart("1", ANA, 1006 to 2)
        // VERANO15 is held by nobody on the server, yet the app still lists it for Ana
        Customer.actual.cartRules.add(CartRule(3, "VERANO15", 15f))
        val main = openCart()
        val v = main.cart()
        v.type(R.id.etCartRuleCode, "VERANO15")
        v.tap(R.id.tvCartRuleExchange)
        // Cash with 50, which covers the total, plus the ticked terms, so every cart check passes
        // and payment opens.
        v.tap(R.id.rbPurchasePaymentCash)
        v.type(R.id.editText, "50")
        v.tap(R.id.cbTermsAndConditions)
        v.tap(R.id.tvPayment)
        val (asked, pay) = startPayment(main)
        // Waits, letting the clock run, until the payment screen finishes itself.
        awaitClock { if (pay.isFinishing) true else null }
        // The payment screen closes cancelled, flags the error in its result intent and tells the
        // customer by toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
        assertTrue(shadowOf(pay).resultIntent.getBooleanExtra("error", false))
        assertEquals("Some of your discounts can no longer be used", ShadowToast.getTextOfLatestToast())
        // The cart only reacts once the result is handed back to MainActivity.
        returnTo(main, asked, pay)
        // The refused voucher leaves both the order and Ana's list.
        assertTrue(ActualOrder.actual.cartRules.isEmpty())
        assertFalse(Customer.actual.cartRules.any { it.id == 3 })
        // The terms box is unticked again, so the customer must accept once more and the terms
        // error shows.
        assertFalse(v.findViewById<CompoundButton>(R.id.cbTermsAndConditions)!!.isChecked)
        assertEquals(string(R.string.fragment_order_error_terms), v.text(R.id.tvError))
    }

    /** A22 */
    @Test
    fun homeDeliveryToChosenAddressOrRestaurantPickup() {
        readyCart("1", ANA, 1006 to 2)
        val main = openCart()
        val v = main.cart()
        // Home delivery is selected when the cart opens, with delivery method "28".
        assertTrue(v.findViewById<RadioButton>(R.id.rbShippingMethodHome)!!.isChecked)
        assertEquals("28", ActualOrder.actual.deliveryMethod!!.id)
        val rows = v.findViewById<RadioGroup>(R.id.rgAddresses)!!
        // Ana has one saved address. Its row is a LinearLayout whose first child is the radio
        // button, checked by default, and the order takes that address.
        assertEquals(1, rows.childCount)
        assertEquals("Calle Mayor 10", rows.getChildAt(0).text(R.id.tvAddress))
        assertTrue(((rows.getChildAt(0) as LinearLayout).getChildAt(0) as RadioButton).isChecked)
        assertEquals(1, ActualOrder.actual.address!!.id)
        val time = ActualOrder.actual.deliveryTime
        // The delivery time differs from the epoch formatted the same way, so a real time has been
        // filled in, and the description embeds it.
        assertNotEquals(SimpleDateFormat("HH:mm").format(Date(0)), time)
        assertEquals(string(R.string.fragment_order_delivery_type_home_description, time), v.text(R.id.tvDeliveryTypeHomeDescription))

        // Pickup switches the method to "30", hides the addresses and drops delivery, so the total
        // is the bare 17,80.
        v.tap(R.id.rbShippingMethodRestaurant)
        assertEquals("30", ActualOrder.actual.deliveryMethod!!.id)
        assertEquals("Pasa a recogerlo", v.text(R.id.rbShippingMethodRestaurantDescription))
        assertFalse(v.shown(R.id.llAddresses))
        assertEquals(string(R.string.fragment_order_shipping_free_costs), v.text(R.id.tvShippingCost))
        assertEquals(string(R.string.price, "17,80"), v.text(R.id.tvTotal))

        // Going back to home delivery brings the address list back.
        v.tap(R.id.rbShippingMethodHome)
        assertTrue(v.shown(R.id.llAddresses))
        // Adding an address starts AddressFormActivity for a result.
        v.tap(R.id.tvAddAdress)
        val form = shadowOf(main).nextStartedActivityForResult
        assertEquals(AddressFormActivity::class.java.name, form.intent.component!!.className)
        val added = MyAddress(id = 9, alias = "Trabajo", adress1 = "Calle Colón 3", phone = "600111222", postcode = "14003")
        // The form's result carries the new address as JSON under "address"; the cart makes it the
        // order's address, and the description shows the current delivery time.
        shadowOf(main).receiveResult(form.intent, Activity.RESULT_OK, Intent().putExtra("address", Gson().toJson(added)))
        settle()
        assertEquals(9, ActualOrder.actual.address!!.id)
        assertEquals(string(R.string.fragment_order_delivery_type_home_description, ActualOrder.actual.deliveryTime), v.text(R.id.tvDeliveryTypeHomeDescription))
    }

    /** A23: PayPal, card on delivery, a saved card, cash with its amount check; the choice is stored. */
    @Test
    fun paymentMethodsAndCashAmountCheck() {
        readyCart("1", ANA, 1006 to 2)
        val main = openCart()
        val v = main.cart()
        // The fragment itself, found through nested fragment managers, to read its validity flags.
        val cart = main.fragment(ActualOrderFragment::class.java)
        // The terms are ticked first, so tvError reflects only the payment choice.
        v.tap(R.id.cbTermsAndConditions)
        v.tap(R.id.rbPurchasePaymentPaypal)
        assertEquals(PAYMENTMETHOD.paypal, ActualOrder.actual.paymentMethod)
        // PayPal needs nothing more, so there is no error.
        assertEquals("", v.text(R.id.tvError))
        v.tap(R.id.rbPurchasePaymentCreditCardHome)
        assertEquals(PAYMENTMETHOD.tarjeta_casa, ActualOrder.actual.paymentMethod)

        // Clicking the first saved-card row selects one-click payment with that card's id and
        // checks the one-click radio button.
        v.findViewById<LinearLayout>(R.id.llCreditCards)!!.getChildAt(0).performClick()
        settle()
        assertEquals(PAYMENTMETHOD.tarjeta_clic, ActualOrder.actual.paymentMethod)
        assertEquals("pm_seed_visa4242", ActualOrder.actual.creditCard!!.id)
        assertTrue(v.findViewById<RadioButton>(R.id.rbPurchasePaymentOneClick)!!.isChecked)

        // cash must cover the total of 20,30
        v.tap(R.id.rbPurchasePaymentCash)
        // 20 is under the total of 20,30 (17,80 + 2,50 of delivery): the amount is stored but
        // marked invalid, with the cash error.
        v.type(R.id.editText, "20")
        assertEquals(PAYMENTMETHOD.efectivo, ActualOrder.actual.paymentMethod)
        assertFalse(cart.validCashPrice)
        assertEquals(20f, ActualOrder.actual.cash)
        assertEquals(string(R.string.fragment_order_error_cash), v.text(R.id.tvError))
        // Text that is not a number is invalid too.
        v.type(R.id.editText, "veinte")
        assertFalse(cart.validCashPrice)
        // A dot decimal of exactly the total passes, so an amount equal to the total is enough.
        v.type(R.id.editText, "20.30")
        assertTrue(cart.validCashPrice)
        assertEquals("", v.text(R.id.tvError))
        // The chosen method is saved in the app preferences as a JSON string, hence the quotes.
        assertEquals("\"efectivo\"", App.appPref.getString("sushicolorpaymentMethod", null))
    }

    /** A23: the new-card form reports turning valid or invalid, and hands over the card typed. */
    @Test
    fun newCardFormTellsTheCartWhenValid() {
        readyCart("1", ANA, 1006 to 2)
        val main = openCart()
        val v = main.cart()
        val cart = main.fragment(ActualOrderFragment::class.java)
        v.tap(R.id.cbTermsAndConditions)
        // Choosing a new card shows the card form, and the card error stays until the form is
        // valid.
        v.tap(R.id.rbPurchasePaymentCreditCard)
        assertTrue(v.shown(R.id.llCard))
        assertEquals(string(R.string.fragment_order_error_card), v.text(R.id.tvError))
        // The number is typed with spaces; the four fields together make the form valid.
        v.type(R.id.etCardNumber, "4242 4242 4242 4242")
        v.type(R.id.etCardMonth, "12")
        v.type(R.id.etCardYear, "30")
        v.type(R.id.etCardCvc, "123")
        assertTrue(cart.validCardForm)
        assertEquals("", v.text(R.id.tvError))
        // getCard strips the spaces, turns year 30 into 2030 and leaves the id empty.
        assertEquals(CreditCard("", "4242424242424242", 12, 2030, 123), v.findViewById<PaymentLinearLayout>(R.id.llPaymentMethods)!!.getCard())

        v.type(R.id.etCardNumber, "4242 4242 4242 4241") // fails the check digit
        assertFalse(cart.validCardForm)
        assertEquals(string(R.string.fragment_order_error_card), v.text(R.id.tvError))
    }

    /** A23: a guest choosing a saved card is asked to sign in or sign up. */
    @Test
    fun guestChoosingSavedCardIsAskedForAnAccount() {
        // A guest with two units of 1006.
        readyCart("1", null, 1006 to 2)
        val main = openCart()
        val v = main.cart()
        v.tap(R.id.rbPurchasePaymentPaypal)
        // PayPal is chosen first, so the fallback below shows up as a change.
        v.tap(R.id.rbPurchasePaymentOneClick)
        // Choosing a saved card opens a dialog, and the selection falls back to a new card with
        // its form shown.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(v.findViewById<RadioButton>(R.id.rbPurchasePaymentCreditCard)!!.isChecked)
        assertEquals(PAYMENTMETHOD.tarjeta, ActualOrder.actual.paymentMethod)
        assertTrue(v.shown(R.id.llCard))
        // The dialog's sign-in link opens SignInActivity, and dismissing it closes the dialog.
        dialog.findViewById<View>(R.id.tvSignIn)!!.performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        dialog.findViewById<View>(R.id.tvDismiss)!!.performClick()
        assertFalse(dialog.isShowing)
    }

    /** A24: each check in its order, the first failure shown; then the payment screen. */
    @Test
    fun checkoutChecksRunInOrderThenOpenPayment() {
        readyCart("1", PEDRO, 1020 to 1) // Pedro has no address; the lunch box costs 9,90
        // A zero-width morning window makes the lunch-box check fail first.
        Schedule.actual.morningStart = 0
        Schedule.actual.morningEnd = 0 // lunch boxes are not served now
        val main = openCart()
        val v = main.cart()
        assertEquals(string(R.string.lunch_boxed_category_actual_order_error), v.text(R.id.tvError))
        // With the window widened the lunch-box check passes; on home delivery the single 9,90
        // line is under the minimum amount.
        Schedule.actual.morningEnd = 86_400
        v.tap(R.id.rbShippingMethodHome)
        assertEquals(string(R.string.fragment_order_error_min_amount), v.text(R.id.tvError))
        // Adding the same product again makes 2 × 9,90 = 19,80, above the minimum, so the next
        // failure is the missing address.
        ActualOrder.actual.addProduct(ActualOrder.actual.products.value!![0]) // 19,80
        settle()
        assertEquals(string(R.string.fragment_order_error_address), v.text(R.id.tvError))
        // Pickup needs no address; with no payment method chosen, the card error comes next.
        v.tap(R.id.rbShippingMethodRestaurant)
        assertEquals(string(R.string.fragment_order_error_card), v.text(R.id.tvError))
        // Cash with no amount fails the cash check.
        v.tap(R.id.rbPurchasePaymentCash)
        assertEquals(string(R.string.fragment_order_error_cash), v.text(R.id.tvError))
        // 20 covers 19,80, since pickup adds no delivery, which leaves only the terms.
        v.type(R.id.editText, "20")
        assertEquals(string(R.string.fragment_order_error_terms), v.text(R.id.tvError))
        // While a check fails, tapping pay starts nothing and the button stays grey.
        val pay = v.findViewById<View>(R.id.tvPayment)!!
        pay.performClick()
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals(main.getColor(R.color.gris), (pay.background as ColorDrawable).color)

        // Ticking the terms clears the error and turns the button green.
        v.tap(R.id.cbTermsAndConditions)
        assertEquals("", v.text(R.id.tvError))
        assertEquals(main.getColor(R.color.verde), (pay.background as ColorDrawable).color)
        // The typed observations are copied into the order when payment is tapped, and
        // PaymentActivity is requested.
        v.type(R.id.etObservations, "Sin wasabi")
        pay.performClick()
        assertEquals("Sin wasabi", ActualOrder.actual.observations)
        startPayment(main)
    }
}
