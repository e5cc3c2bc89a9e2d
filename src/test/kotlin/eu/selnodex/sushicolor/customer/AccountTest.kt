/*
 * Exercises the account tab of a signed-in customer against the test server: order list and detail
 * with repeat-order, address add, edit and delete with server street suggestions, card add and
 * delete, the form checks, and behaviour when the server gives no answer. Most tests start from
 * accountTab, which brings the server up, signs in through CustomerRepository, builds MainActivity
 * and selects the account tab; open then clicks a view, takes the started intent and launches that
 * activity by hand. Results from forms come back through returnResult, which waits for the form to
 * finish and hands its result to MainActivity as the system would. Assertions read the views, the
 * static Customer.actual and ActualOrder models, and a fresh signIn to see what the server now
 * stores.
 */
package eu.selnodex.sushicolor.customer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.services.api.AddressRepository
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.address.AddressFormActivity
import eu.selnodex.sushicolor.view.activities.card.CreditCardFormActivity
import eu.selnodex.sushicolor.view.activities.order.OrderDetailActivity
import eu.selnodex.sushicolor.view.adapters.AutocompleteAddressAdapter
import eu.selnodex.sushicolor.view.fragments.TabAccountFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment.ActualOrderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The account tab of a signed-in customer (Ana): orders (A30–A32), addresses (A37–A39), cards (A40, A41). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    // ---- helpers ----

    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Signs Ana in through the server and returns the customer the server answers. */
    private fun signIn(): Customer {
        val app = RuntimeEnvironment.getApplication()
        var init: Boolean? = null
        // Initialization has to finish before signing in; its callback sets init, and the block
        // given to await yields null until then.
        CustomerRepository(context = app).initialization { _, _, _, _ -> init = true }
        ShopApi.await { init }
        var customer: Customer? = null
        // Credentials of the customer seeded on the test server; the callback sets customer once
        // the server answers, and await returns that customer.
        CustomerRepository(context = app).signIn("ana@example.com", "sushi1234") { c, _ -> customer = c }
        return ShopApi.await { customer }
    }

    private inline fun <reified F : Fragment> FragmentActivity.shown(): F = ShopApi.await {
        // Looks one level down, in the child fragment managers of the activity's fragments, for a
        // resumed fragment of type F that has a view; await repeats the search, so a tab switch
        // may finish asynchronously.
        supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<F>().firstOrNull { it.isResumed && it.view != null }
    }

    /** A City take-away order of Ana's placed straight on the server (as if paid in cash earlier). */
    private fun placeCityOrder() {
        val c = URL(ShopApi.server.baseUrl() + "/orders").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        // The order is made with the signed-in customer's auth token, so signIn must have run
        // first.
        c.setRequestProperty("Authorization", Customer.actual.authToken)
        // ShopID 3 places the order in the City shop; the City test later expects App.shopId to
        // become "3" when it is repeated.
        c.setRequestProperty("ShopID", "3")
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Products go as a URL-encoded JSON array inside a form body: two units of product 3002.
        val products = URLEncoder.encode("""[{"product_id":3002,"quantity":2}]""", "UTF-8")
        c.outputStream.use { it.write("payment_type=efectivo&serve_order=2&products=$products".toByteArray()) }
        // Any status other than 201 fails the test here, before the order list is looked at.
        assertEquals(201, c.responseCode)
    }

    /** MainActivity of signed-in Ana, on its account tab. */
    private fun accountTab(cityOrder: Boolean = false): Pair<MainActivity, TabAccountFragment> {
        // The test server must be up before the first sign-in request.
        ShopApi.up()
        signIn()
        // The City order needs the auth token of a first sign-in; signing in again makes the
        // customer answered by the server include it.
        if (cityOrder) {
            placeCityOrder()
            signIn()
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId switches tab as a tap would; shown then waits until
        // TabAccountFragment is resumed.
        main.requireViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.account
        return main to main.shown()
    }

    private fun <A : Activity> open(main: Activity, view: View): Pair<A, Intent> {
        view.performClick()
        // The click starts an activity through main; its intent is taken from main's started
        // activities, launched by hand, and also returned so extras can be checked and it can be
        // passed to returnResult.
        val intent = ShopApi.nextStarted(main)
        return ShopApi.launch<A>(intent) to intent
    }

    /** Waits for [form] to finish and hands its result back to [main] as the system does. */
    private fun returnResult(main: Activity, form: Activity, intent: Intent): Intent? {
        // Forms finish only after the server answers, so this polls until isFinishing is true.
        ShopApi.await { if (form.isFinishing) true else null }
        val s = shadowOf(form)
        // The result is delivered to main by hand through the shadow, paired with the intent that
        // started the form.
        shadowOf(main).receiveResult(intent, s.resultCode, s.resultIntent)
        // Runs whatever main posted while handling the result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the form finished without a result intent.
        return s.resultIntent
    }

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private fun Activity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    /** Taps OK in the app's confirmation dialog and lets the row fade out. */
    private fun confirmDialog() {
        // The latest dialog is the one the preceding click opened; OK is the view with id
        // acceptButton.
        ShadowDialog.getLatestDialog().requireViewById<TextView>(R.id.acceptButton).performClick()
        tick(1000)
    }

    /** Types [term] in the street field, waits for the server's suggestions and picks [street]. */
    private fun pickStreet(form: AddressFormActivity, term: String, street: String) {
        val field = form.requireViewById<AutoCompleteTextView>(R.id.etAddress1)
        field.setText(term)
        // Advances the main looper 1.1 s so any search delayed after typing is run.
        tick(1100)
        // Suggestions come from the server asynchronously; this waits until the adapter has at
        // least one.
        ShopApi.await { if (field.adapter!!.count > 0) true else null }
        // first throws if street is not among the suggestions, which fails the test.
        val position = (0 until field.adapter!!.count).first { field.adapter!!.getItem(it) == street }
        // A real row view is built by the adapter and passed to the item click listener, as a tap
        // on the drop-down would.
        val row = field.adapter!!.getView(position, null, field.parent as LinearLayout)
        field.onItemClickListener!!.onItemClick(null, row, position, position.toLong())
    }

    // ---- orders ----

    @Test
    fun ordersListDetailAndRepeat() {
        val (main, account) = accountTab()
        // A30: one row for the seed order, with its date and total
        val rows = account.requireView().requireViewById<LinearLayout>(R.id.llOrdersContainer)
        // The customer seeded on the server has exactly one order.
        assertEquals(1, rows.childCount)
        assertEquals("27,00 €", rows.getChildAt(0).text(R.id.tvPrice))
        // The date is checked by pattern only, so day and month do not matter.
        assertTrue(rows.getChildAt(0).text(R.id.tvLeft).matches(Regex("\\d\\d/\\d\\d/2023")))
        val (detail, intent) = open<OrderDetailActivity>(main, rows.getChildAt(0))
        assertEquals(1, intent.getIntExtra("orderId", 0))

        // A31: lines, total, address and observations from the server
        ShopApi.await { if (detail.shown(R.id.svOrderDetail)) true else null }
        assertEquals("Pedido SEEDORDER", detail.requireViewById<TextView>(R.id.tvOrderCode).text.toString())
        val lines = detail.requireViewById<LinearLayout>(R.id.llProductsContainer)
        // Three rows; by the asserted prices, the first line is 2 x Nigiri at 7,00 € and the third
        // carries the 27,00 € total shown in the list.
        assertEquals(3, lines.childCount)
        assertEquals("2 x Nigiri de salmón", lines.getChildAt(0).text(R.id.tvLeft))
        assertEquals("7,00 €", lines.getChildAt(0).text(R.id.tvPrice))
        assertEquals("27,00 €", lines.getChildAt(2).text(R.id.tvPrice))
        assertEquals("Casa", detail.requireViewById<TextView>(R.id.tvAlias).text.toString())
        assertEquals("Calle Mayor 10 2º B", detail.requireViewById<TextView>(R.id.tvAdress).text.toString())
        assertTrue(detail.requireViewById<TextView>(R.id.tvSendedAt).text.startsWith("Enviado a domicilio el "))
        assertEquals("Sin wasabi", detail.requireViewById<TextView>(R.id.tvObservations).text.toString())

        // A32: the cart of shop 1 becomes the order's products; the app moves to the order tab
        detail.requireViewById<TextView>(R.id.tvRepeatOrder).performClick()
        // The repeat button finishes the detail with RESULT_OK; returnResult hands that result to
        // main, which then shows the order tab.
        returnResult(main, detail, intent)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).resultCode)
        val cart = ActualOrder.sushicolorOrder.products.value!!
        // Cart as product id and quantity, in order: 1001 twice, 1030 once; the second line keeps
        // combination 31.
        assertEquals(listOf(1001 to 2, 1030 to 1), cart.map { it.id to it.quantity })
        assertEquals(31, cart[1].selectedCombination!!.id)
        assertEquals(R.id.order, main.requireViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId)
    }

    @Test
    fun cityPickupOrderDetailAndRepeatInCity() {
        val (main, account) = accountTab(cityOrder = true)
        val rows = account.requireView().requireViewById<LinearLayout>(R.id.llOrdersContainer)
        // The seed order plus the City order placed through the server.
        assertEquals(2, rows.childCount)
        // Row 1 is the City order.
        val (detail, intent) = open<OrderDetailActivity>(main, rows.getChildAt(1))
        ShopApi.await { if (detail.shown(R.id.svOrderDetail)) true else null }
        assertTrue(detail.requireViewById<TextView>(R.id.tvSendedAt).text.startsWith("Recogido en el restaurante el "))
        // The City order was placed without observations, and its observations row is hidden.
        assertEquals(View.GONE, detail.requireViewById<View>(R.id.llObservations).visibility)
        detail.requireViewById<TextView>(R.id.tvRepeatOrder).performClick()
        returnResult(main, detail, intent)
        // Repeating a City order switches the shop to "3" and starts CityMainActivity marked as a
        // repeat, with the City cart holding the order's two units of 3002.
        assertEquals("3", App.shopId)
        val city = ShopApi.nextStarted(main)
        assertEquals(CityMainActivity::class.java.name, city.component!!.className)
        assertTrue(city.getBooleanExtra("isRepeatOrder", false))
        assertEquals(listOf(3002 to 2), ActualOrder.sushicolorCityOrder.products.value!!.map { it.id to it.quantity })
    }

    @Test
    fun withoutAnAnswerNothingIsLostAndEachStepCanBeTriedAgain() {
        val (main, account) = accountTab()
        val order = account.requireView().requireViewById<LinearLayout>(R.id.llOrdersContainer).getChildAt(0)
        val detail = open<OrderDetailActivity>(main, order).first
        ShopApi.await { if (detail.shown(R.id.svOrderDetail)) true else null }
        // From here the server gives no answer; each failing request is expected to raise one
        // toast.
        ShopApi.down()
        // Waits until the total toast count reaches n; the count adds up over the whole test, so
        // each call names the running total.
        fun messages(n: Int) = ShopApi.await { if (ShadowToast.shownToastCount() == n) true else null }
        detail.requireViewById<TextView>(R.id.tvRepeatOrder).performClick()
        messages(1)
        // After the failure the repeat button is still shown and the detail stays open, so the
        // step can be tried again.
        assertTrue(detail.shown(R.id.tvSendRepeatOrder) && !detail.isFinishing)
        val failed = open<OrderDetailActivity>(main, order).first
        messages(2)
        // A detail opened while the server is down ends with neither loader nor content shown.
        assertTrue(!failed.shown(R.id.ivLoader) && !failed.shown(R.id.svOrderDetail))
        // A37–A41: the address and the card stay, on screen and in the customer's data.
        addresses(account).getChildAt(0).requireViewById<TextView>(R.id.tvRemove).performClick()
        confirmDialog()
        cards(account).getChildAt(0).requireViewById<TextView>(R.id.tvForgotCard).performClick()
        confirmDialog()
        // The failed address and card deletions bring the count from two to four.
        messages(4)
        assertEquals(listOf(1, 1, 1, 1), listOf(addresses(account).childCount, cards(account).childCount, Customer.actual.adresses.size, Customer.actual.creditCards.size))
        // The address row is fully opaque again rather than faded out.
        assertEquals(1f, addresses(account).getChildAt(0).alpha)
        assertTrue(!main.shown(R.id.tvNoAdresses) && !main.shown(R.id.tvNoCards))
        val form = open<AddressFormActivity>(main, addresses(account).getChildAt(0).requireViewById(R.id.tvModify)).first
        // Saving the unchanged address also fails: the fifth toast, the enabled button and the
        // open form show the save can be retried.
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        messages(5)
        assertTrue(form.shown(R.id.tvAddEnabled) && !form.shown(R.id.ivLoader) && !form.isFinishing)
        assertEquals(main.getString(R.string.request_error), ShadowToast.getTextOfLatestToast())
    }

    /** A new list given to the street suggestions replaces the old one. */
    @Test
    fun streetSuggestionsTakeANewList() {
        // The adapter starts with one street and is given a new list before any filtering.
        val adapter = AutocompleteAddressAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_dropdown_item_1line, arrayListOf("Calle Mayor"))
        adapter.items = listOf("Calle Colón")
        adapter.filter.filter("Col")
        // Filtering completes asynchronously, so await is given a 5_000 limit.
        ShopApi.await(5_000) { if (adapter.count == 1 && adapter.getItem(0) == "Calle Colón") true else null }
    }

    // ---- addresses ----

    private fun addresses(account: TabAccountFragment) = account.requireView().requireViewById<LinearLayout>(R.id.llAdressesContainer)

    @Test
    fun addAddressWithStreetSearch() {
        val (main, account) = accountTab()
        val (form, intent) = open<AddressFormActivity>(main, account.requireView().requireViewById(R.id.tvAddAdress))
        form.type(R.id.etAlias, "Trabajo")
        form.type(R.id.etFirstName, "Ana")
        form.type(R.id.etLastName, "García")
        form.type(R.id.etAddress2, "5, 1º A")
        form.type(R.id.etPhone, "600111333")
        // With every other field filled but no street picked, Add stays disabled.
        assertTrue(form.shown(R.id.tvAddDisabled))
        pickStreet(form, "Colo", "Calle Colón")
        assertEquals("Calle Colón", form.requireViewById<TextView>(R.id.selectedAddress).text.toString())
        assertTrue(form.shown(R.id.tvAddEnabled))
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        val saved = Gson().fromJson(returnResult(main, form, intent)!!.getStringExtra("address"), MyAddress::class.java)
        // The postcode 14003 was never typed: it arrives with the picked street or with the
        // server's answer.
        assertEquals("Calle Colón" to "14003", saved.adress1 to saved.postcode)
        assertEquals(2, addresses(account).childCount)
        assertEquals("Trabajo", addresses(account).getChildAt(1).text(R.id.tvAlias))
        // The local list gains the new address after the seed one, postcode 14001.
        assertEquals(listOf("14001", "14003"), Customer.actual.adresses.map { it.postcode })
        // A fresh sign-in shows the server stored the new address after the existing one.
        assertEquals(listOf("Casa", "Trabajo"), signIn().adresses.map { it.alias })
    }

    @Test
    fun addressFormChecksAndServerErrors() {
        ShopApi.up()
        signIn()
        // Built on its own, without MainActivity, so no result is handed back; only the form and
        // the server are checked.
        val form = Robolectric.buildActivity(AddressFormActivity::class.java).setup().get()
        val field = form.requireViewById<AutoCompleteTextView>(R.id.etAddress1)
        field.setText("Ca")
        tick(1100)
        shadowOf(Looper.getMainLooper()).idle()
        // Two letters bring no suggestions: after the delay and an idle looper the adapter is
        // still empty.
        assertEquals(0, field.adapter!!.count)
        val checks = listOf(
            R.id.etAlias to "Pon un nombre a esta dirección",
            R.id.etFirstName to form.getString(R.string.activity_add_address_firstname_empty),
            R.id.etLastName to form.getString(R.string.activity_add_address_lastname_empty),
            R.id.etAddress2 to form.getString(R.string.activity_add_address_adress2_empty),
            R.id.etPhone to "Introduce un teléfono de contacto")
        // Typing a character and then clearing the field raises that field's empty error, read
        // back from EditText.error.
        for ((id, error) in checks) {
            form.type(id, "x")
            form.type(id, "")
            assertEquals(error, form.requireViewById<EditText>(id).error.toString())
        }
        // Eight digits are rejected by the form.
        form.type(R.id.etPhone, "60011122")
        assertEquals("El teléfono no es válido", form.requireViewById<EditText>(R.id.etPhone).error.toString())
        for (id in listOf(R.id.etAlias, R.id.etFirstName, R.id.etLastName, R.id.etAddress2)) form.type(id, "x")
        pickStreet(form, "Mayor", "Calle Mayor")
        // Every other field is valid and a street is picked, yet the eight-digit phone alone keeps
        // Add disabled.
        assertTrue(form.shown(R.id.tvAddDisabled))
        // nine characters pass the form; the server wants digits
        form.type(R.id.etPhone, "600-111-x")
        assertTrue(form.shown(R.id.tvAddEnabled))
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        // Waits until the server's phone error is written to the form's phone error text.
        ShopApi.await { form.requireViewById<TextView>(R.id.errorPhone_mobile).text.toString().ifEmpty { null } }
        assertTrue(!form.isFinishing)
        // The server still holds only the seed address.
        assertEquals(1, signIn().adresses.size)
    }

    @Test
    fun editAddress() {
        val (main, account) = accountTab()
        val (form, intent) = open<AddressFormActivity>(main, addresses(account).getChildAt(0).requireViewById(R.id.tvModify))
        assertEquals("Casa", form.requireViewById<EditText>(R.id.etAlias).text.toString())
        // An existing address opens already valid, with Add enabled.
        assertTrue(form.shown(R.id.tvAddEnabled))
        form.type(R.id.etAlias, "Casa nueva")
        pickStreet(form, "Enme", "Calle Enmedio")
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        returnResult(main, form, intent)
        assertEquals("Casa nueva", addresses(account).getChildAt(0).text(R.id.tvAlias))
        assertEquals("Calle Enmedio 2º B", addresses(account).getChildAt(0).text(R.id.tvAdress))
        val server = signIn().adresses.single()
        // The server keeps postcode 14001 even though the street changed.
        assertEquals(listOf("Casa nueva", "Calle Enmedio", "14001"), listOf(server.alias, server.adress1, server.postcode))
    }

    @Test
    fun editOnlyTheAliasKeepsTheStreetAndPostcode() {
        val (main, account) = accountTab()
        val (form, intent) = open<AddressFormActivity>(main, addresses(account).getChildAt(0).requireViewById(R.id.tvModify))
        form.type(R.id.etAlias, "Piso")
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        returnResult(main, form, intent)
        val server = signIn().adresses.single()
        // Street and postcode on the server are those of the seed address; only the alias changed.
        assertEquals(listOf("Piso", "Calle Mayor 10", "14001"), listOf(server.alias, server.adress1, server.postcode))
    }

    @Test
    fun deleteAddress() {
        val (_, account) = accountTab()
        addresses(account).getChildAt(0).requireViewById<TextView>(R.id.tvRemove).performClick()
        confirmDialog()
        assertEquals(0, addresses(account).childCount)
        assertTrue(account.requireView().requireViewById<View>(R.id.tvNoAdresses).visibility == View.VISIBLE)
        // Deleting the only address also clears the address chosen for the current order.
        assertTrue(Customer.actual.adresses.isEmpty() && ActualOrder.actual.address == null)
        // The server deletion may land after the screen updates, so fresh sign-ins are polled
        // until the list is empty.
        ShopApi.await { if (signIn().adresses.isEmpty()) true else null }
    }

    @Test
    fun deleteAnotherAddressKeepsTheOrdersAddress() {
        ShopApi.up()
        signIn()
        val chosen = MyAddress(id = 902, alias = "Trabajo")
        // Two addresses, ids 901 and 902, are appended locally after the seed address, and 902 is
        // chosen for the order.
        Customer.actual.adresses.addAll(listOf(MyAddress(id = 901, alias = "Playa"), chosen))
        ActualOrder.actual.address = chosen
        var deleted: Boolean? = null
        // Index 0 is the seed address, not either appended one, so the chosen address is not the
        // one deleted.
        AddressRepository(context = RuntimeEnvironment.getApplication()).delete(Customer.actual.adresses[0].id) { ok, _ -> deleted = ok }
        assertTrue(ShopApi.await { deleted })
        // The order's address survives because a different address was deleted.
        assertEquals(chosen, ActualOrder.actual.address)
    }

    // ---- cards ----

    private fun cards(account: TabAccountFragment) = account.requireView().requireViewById<LinearLayout>(R.id.llCardsContainer)

    /**
     * Fills number, month, year and CVC in that order; callers check the Add button only after all
     * four are set.
     */
    private fun typeCard(form: Activity, number: String, month: String, year: String, cvc: String) {
        form.type(R.id.etCardNumber, number)
        form.type(R.id.etCardMonth, month)
        form.type(R.id.etCardYear, year)
        form.type(R.id.etCardCvc, cvc)
    }

    @Test
    fun addCardFromAccount() {
        val (main, account) = accountTab()
        val (form, intent) = open<CreditCardFormActivity>(main, account.requireView().requireViewById(R.id.tvAddCard))
        typeCard(form, "5555 5555 5555 4444", "11", "30", "321")
        assertTrue(form.shown(R.id.tvAddEnabled))
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        returnResult(main, form, intent)
        assertEquals(2, cards(account).childCount)
        // Only the last four digits are shown, after a masked prefix.
        assertEquals("•••• 4444", cards(account).getChildAt(1).text(R.id.tvLast4))
        assertEquals("11/30", cards(account).getChildAt(1).text(R.id.tvExpiration))
        // The server now lists the seed card, visa, followed by the new mastercard.
        assertEquals(listOf("visa", "mastercard"), signIn().creditCards.map { it.brand })
    }

    @Test
    fun cardFormChecksAndServerErrors() {
        ShopApi.up()
        signIn()
        val form = Robolectric.buildActivity(CreditCardFormActivity::class.java).setup().get()
        typeCard(form, "4242 4242 4242 4242", "12", "30", "123")
        assertTrue(form.shown(R.id.tvAddEnabled))
        // Each wrong value breaks one check: a number whose last digit fails the card check digit,
        // month 13, a past year 20, and a two-digit CVC.
        val wrong = listOf(R.id.etCardNumber to "4242 4242 4242 4241", R.id.etCardMonth to "13", R.id.etCardYear to "20", R.id.etCardCvc to "12")
        for ((id, text) in wrong) {
            // The current valid text is saved so it can be restored after the wrong one, keeping
            // each check tested on its own.
            val good = form.requireViewById<EditText>(id).text.toString()
            form.type(id, text)
            assertTrue(form.shown(R.id.tvAddDisabled) && !form.shown(R.id.tvAddEnabled))
            form.type(id, good)
            assertTrue(form.shown(R.id.tvAddEnabled))
        }
        // the form takes any later year; the server refuses years too far ahead
        form.type(R.id.etCardYear, "2099")
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        // Waits until the server's refusal is written to the year error text.
        ShopApi.await { form.requireViewById<TextView>(R.id.errorCard_year).text.toString().ifEmpty { null } }
        assertTrue(form.shown(R.id.tvAddEnabled) && !form.isFinishing)
        // The refused card was not stored: the server still holds only the seed card.
        assertEquals(1, signIn().creditCards.size)
        form.onBackPressed()
        // Leaving with back sets RESULT_CANCELED, so no card is handed to a caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).resultCode)
    }

    @Test
    fun addCardFromPaymentChoice() {
        val (main, _) = accountTab()
        main.requireViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.order
        // Selecting the order tab, then waiting until ActualOrderFragment is resumed with a view.
        val order = main.shown<ActualOrderFragment>()
        val list = order.requireView().requireViewById<LinearLayout>(R.id.llCreditCards)
        // The order tab's card list starts with the one seed card.
        assertEquals(1, list.childCount)
        val (form, intent) = open<CreditCardFormActivity>(main, order.requireView().requireViewById(R.id.tvAddCreditCard))
        // Here the year is typed with four digits.
        typeCard(form, "4000 0566 5566 5556", "10", "2031", "456")
        form.requireViewById<TextView>(R.id.tvAddEnabled).performClick()
        returnResult(main, form, intent)
        // The new card appears in the same list view kept from before, so the order tab refreshed
        // it from the returned result.
        assertEquals(2, list.childCount)
        assertEquals("•••• 5556", list.getChildAt(1).text(R.id.tvLast4))
    }

    @Test
    fun deleteCard() {
        val (_, account) = accountTab()
        cards(account).getChildAt(0).requireViewById<TextView>(R.id.tvForgotCard).performClick()
        confirmDialog()
        assertEquals(0, cards(account).childCount)
        assertTrue(account.requireView().requireViewById<View>(R.id.tvNoCards).visibility == View.VISIBLE)
        // Deleting the only card clears the order's card, yet the payment method stays tarjeta.
        assertTrue(Customer.actual.creditCards.isEmpty() && ActualOrder.actual.creditCard == null)
        assertEquals(PAYMENTMETHOD.tarjeta, ActualOrder.actual.paymentMethod)
        // Fresh sign-ins are polled until the server shows no cards.
        ShopApi.await { if (signIn().creditCards.isEmpty()) true else null }
    }
}
