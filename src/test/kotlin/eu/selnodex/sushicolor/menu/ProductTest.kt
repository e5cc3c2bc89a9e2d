/*
 * Exercises product cards, the add choosers and the product detail screen against the stub shop
 * server, reading the current order after each step. Helpers find a named product's bound card in
 * a RecyclerView, tap one of its views, and open a category from the drawer. They also follow a
 * card's add button into ModifiersActivity or CrossSellActivity: the chooser is built from the
 * intent MainActivity recorded, because Robolectric does not start it. Cart lines are read by
 * product id from ActualOrder.actual's products LiveData, or from ActualOrder.sushicolorCityOrder
 * for the shop 3 product. App.shopId and App.productShopIdFromProductDetail carry the shop switch
 * from the detail screen to a newly built MainActivity.
 */
package eu.selnodex.sushicolor.menu

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.menu.MenuKit.rows
import eu.selnodex.sushicolor.menu.MenuKit.texts
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.databinding.ItemProductBinding
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.activities.product.CrossSellActivity
import eu.selnodex.sushicolor.view.activities.product.ModifiersActivity
import eu.selnodex.sushicolor.view.activities.product.ProductDetailActivity
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TheMostFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A14 product detail, A15 cart changes from a product list, A16 modifiers, A17 cross-sell. */
@RunWith(RobolectricTestRunner::class)
class ProductTest {

    /** The bound card of [name] in [rv]. */
    private fun row(rv: RecyclerView, name: String): ItemProductBinding = ShopApi.await(5_000) {
        // the category is asked for twice on opening: the second answer may still rebuild the list
        rows(rv).map { rv.getChildViewHolder(it) }
            .filterIsInstance<ProductViewHolder>().map { it.binding }.firstOrNull { texts(it.root).contains(name) }
    }
    /**
     * view picks which view of the named card's binding to tap. The following await gives the
     * tap's effects time to land before the caller checks the cart.
     */
    private fun tapIn(rv: RecyclerView, name: String, view: (ItemProductBinding) -> View) { view(row(rv, name)).performClick(); ShopApi.await { true } }
    /**
     * Every cart line of product id. One product can take several lines with different choices, as
     * the gyoza and soup cases show.
     */
    private fun cart(id: Int) = ActualOrder.actual.products.value!!.filter { it.id == id }

    /** Opens a category from the drawer and gives its grid. */
    private fun category(main: MainActivity, name: String): RecyclerView {
        // The category label is found by its text inside the drawer's llMenu and tapped through
        // its clickable parent.
        MenuKit.tap(main.f(R.id.llMenu), name)
        val rv = MenuKit.fragment<CategoriesListFragment>(main).requireView().f<RecyclerView>(R.id.rvCategories)
        // Returning null keeps ShopApi.await polling until the adapter holds more than one item. A
        // missing adapter counts as 0.
        ShopApi.await { if ((rv.adapter?.itemCount ?: 0) > 1) true else null }
        return rv
    }

    /** Taps "add" on [name] in [rv]: the chooser the row starts, set up as the system would. */
    private inline fun <reified A : Activity> chooser(main: MainActivity, rv: RecyclerView, name: String): Pair<A, Intent> {
        // tvFirstOrderWithoutDiscount is the card's add button, which here starts the chooser
        // instead of adding the product.
        tapIn(rv, name) { it.tvFirstOrderWithoutDiscount }
        // The chooser is started for a result from MainActivity, so its intent is read from main's
        // shadow.
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(A::class.java.name, started.component!!.className)
        // The intent is returned as well, so a test can hand the chooser's result back to main
        // with receiveResult.
        return Robolectric.buildActivity(A::class.java, started).setup().get() to started
    }

    @Test
    fun addPlusAndMinusFromAListUpdateTheCartTheBadgeAndTheFlashOffer() {
        MenuKit.init()
        val main = MenuKit.main()
        val rv = MenuKit.fragment<TheMostFragment>(main).requireView().f<RecyclerView>(R.id.rvSellers)
        // The first tap adds one, and the plus makes two, all on the card found again by name each
        // time.
        tapIn(rv, "Nigiri de salmón") { it.tvFirstOrderWithoutDiscount }
        tapIn(rv, "Nigiri de salmón") { it.ivPlusProductWithoutDisccount }
        var r = row(rv, "Nigiri de salmón")
        assertEquals(View.VISIBLE, r.llItemsWithoutDisccountCount.visibility)
        assertEquals("2", r.tvItemsWithoutDisccountCount.text.toString())
        assertEquals(2, cart(1001).single().quantity)
        // The order item's badge counts items over all cart lines: 2 here, then 1 after the minus,
        // then 2 again with the flash offer.
        val badge = main.f<BottomNavigationView>(R.id.bottom_nav).getBadge(R.id.order)!!
        assertEquals(2, badge.number)
        // The cart is saved to preferences under sushicolorproducts, and the saved text includes
        // the product id.
        assertTrue(App.appPref.getString("sushicolorproducts", "")!!.contains("1001"))

        tapIn(rv, "Nigiri de salmón") { it.ivMinusProductWithoutDisccount }
        assertEquals(1, cart(1001).single().quantity)
        assertEquals(1, badge.number)

        // The flash offer: 3 of 20 used, its countdown, its own add button.
        r = row(rv, "Uramaki California")
        // 3 sold of 20 gives 15 as the bar's percentage.
        assertEquals(15, r.pbOffer.progress)
        assertEquals("3 vendidos", r.tvOfferSellers.text.toString())
        // A flash-offer card hides the plain add button; rlFirstOrderWithDiscount is used instead.
        assertEquals(View.GONE, r.tvFirstOrderWithoutDiscount.visibility)
        tapIn(rv, "Uramaki California") { it.rlFirstOrderWithDiscount }
        assertEquals("1", row(rv, "Uramaki California").tvItemsWithDiscountCount.text.toString())
        // The line is priced at the offer's 5.5, and the badge counts 1 nigiri plus 1 uramaki.
        assertEquals(5.5f, cart(1005).single().finalPrice)
        assertEquals(2, badge.number)

        // A card rebound to another flash offer counts down to that offer's end.
        val holder = rv.adapter!!.createViewHolder(rv, ProductAdapter.PRODUCT_VIEW_HOLDER_TYPE) as ProductViewHolder
        holder.bind(cart(1005).single(), 0)
        // A copy with id 1099 whose end is 3600 seconds from now. After the await, the text must
        // start with the prefix checked below, unlike the first offer's remaining time.
        holder.bind(cart(1005).single().copy(id = 1099, offerEnd = System.currentTimeMillis() / 1000 + 3600), 0)
        ShopApi.await { true }
        // The actual text is the message, so a failure shows it.
        assertTrue(holder.binding.tvOfferEnds.text.toString(), holder.binding.tvOfferEnds.text.startsWith("Termina en 00:00:59:"))
    }

    @Test
    fun modifiersAddTheCombinationAtItsPriceAndKeepFeaturesWithinLimits() {
        MenuKit.init()
        val main = MenuKit.main()
        var rv = category(main, "Combinados")
        val (mods, intent) = chooser<ModifiersActivity>(main, rv, "Combinado sashimi")
        // Picks the "18 piezas" combination, found by its label in the modifiers list.
        MenuKit.tap(mods.f(R.id.llModifiers), "18 piezas")
        mods.f<View>(R.id.tvDone).performClick()
        // Done adds the line, finishes the chooser and sets RESULT_OK.
        assertTrue(mods.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(mods).resultCode)
        val line = cart(1030).single()
        assertEquals(31, line.selectedCombination!!.id)
        // Combination 31 costs 20 in total, product price included.
        assertEquals(20f, line.selectedCombination!!.productPricePlusCombinationPrice)
        // The result is handed to main by hand because Robolectric does not route it, and the
        // grid's card then shows the choice.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, Intent())
        val card = texts(row(rv, "Combinado sashimi").root)
        // The card shows the option's name, a count of 1 and a price that starts with 20; only the
        // prefix is checked, so any price format passes.
        assertTrue("$card", card.containsAll(listOf("18 piezas", "1")) && card.any { it.startsWith("20") })

        rv = category(main, "Entrantes")
        // Opens a new gyoza chooser each time and checks that Done starts disabled. It then ticks
        // each named sauce's CheckBox in the order given.
        fun gyozas(vararg picks: String): ModifiersActivity {
            val m = chooser<ModifiersActivity>(main, rv, "Gyozas de pollo").first
            val done = m.f<TextView>(R.id.tvDone)
            assertFalse(done.isEnabled)
            for (p in picks) (MenuKit.withText(m.f(R.id.llModifiers), p) as CheckBox).performClick()
            return m
        }
        // The third sauce goes over the limit: a toast, Picante stays unticked, and the first two
        // picks leave Done enabled.
        val m = gyozas("Teriyaki", "Soja", "Picante")
        assertEquals(m.getString(R.string.features_limit_reached), ShadowToast.getTextOfLatestToast())
        assertFalse((MenuKit.withText(m.f(R.id.llModifiers), "Picante") as CheckBox).isChecked)
        assertTrue(m.f<TextView>(R.id.tvDone).isEnabled)
        m.f<View>(R.id.tvDone).performClick()
        // The same pair, ticked in the other order, joins the first line. Its values read Soja
        // then Teriyaki either way, so that line's quantity becomes 2.
        gyozas("Soja", "Teriyaki").f<View>(R.id.tvDone).performClick()
        // Picante alone differs and makes a second line with quantity 1.
        gyozas("Picante").f<View>(R.id.tvDone).performClick()
        val lines = cart(1010)
        assertEquals(listOf(listOf("Soja", "Teriyaki"), listOf("Picante")), lines.map { l -> l.selectedFeatures.single().selectedValues.map { it.name } })
        assertEquals(listOf(2, 1), lines.map { it.quantity })
    }

    @Test
    fun crossSellAddsTheChosenAddOnOrNothing() {
        MenuKit.init()
        val main = MenuKit.main()
        val rv = category(main, "Entrantes")
        // Adding Sopa miso opens the cross-sell chooser, not a cart change.
        var cross = chooser<CrossSellActivity>(main, rv, "Sopa miso").first
        val items = cross.f<android.view.ViewGroup>(R.id.llItems)
        // Each child of llItems is a RadioButton, and its label is the add-on text followed by a
        // price.
        val labels = (0 until items.childCount).map { (items.getChildAt(it) as RadioButton).text.toString() }
        assertEquals(2, labels.size)
        assertTrue(labels[0], labels[0].startsWith("Con tofu 1"))
        // Tapping an option both picks it and returns RESULT_OK at once.
        items.getChildAt(0).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(cross).resultCode)
        cross = chooser<CrossSellActivity>(main, rv, "Sopa miso").first
        // "Don't add" still adds the soup, as combination 50 at 3, after the tofu line with
        // combination 51 at 4.
        cross.f<View>(R.id.tvDontAdd).performClick()
        assertTrue(cross.isFinishing)
        val lines = cart(1040)
        assertEquals(listOf(51, 50), lines.map { it.selectedCombination!!.id })
        assertEquals(listOf(4f, 3f), lines.map { it.selectedCombination!!.productPricePlusCombinationPrice })
    }

    @Test
    fun productDetailFromANotificationShowsTheServerProductAndSwitchesShopOnReturn() {
        MenuKit.init()
        val main = MenuKit.main()
        // Builds the detail screen as a notification would, with only the productId extra and no
        // product object.
        fun detail(id: Int) = Robolectric.buildActivity(ProductDetailActivity::class.java,
            Intent(main, ProductDetailActivity::class.java).putExtra("productId", id)).setup().get()
        var d = detail(1001)
        // The detail scroll view turning visible shows that the server's product has loaded.
        ShopApi.await { d.f<View>(R.id.svDetail).takeIf { it.visibility == View.VISIBLE } }
        assertEquals("Nigiri de salmón", d.f<TextView>(R.id.tvProductName).text.toString())
        // Icons for product 1001: fish and soy shown, gluten hidden.
        assertEquals(View.VISIBLE, d.f<View>(R.id.ivFish).visibility)
        assertEquals(View.VISIBLE, d.f<View>(R.id.ivSoy).visibility)
        assertEquals(View.GONE, d.f<View>(R.id.ivGluten).visibility)
        // Add, plus, then minus leaves the line at 1, on the detail screen and in the cart alike.
        d.f<View>(R.id.tvFirstOrderWithoutDiscount).performClick()
        d.f<View>(R.id.ivPlusProductWithoutDisccount).performClick()
        d.f<View>(R.id.ivMinusProductWithoutDisccount).performClick()
        assertEquals("1", d.f<TextView>(R.id.tvItemsWithoutDisccountCount).text.toString())
        assertEquals(1, cart(1001).single().quantity)
        d.f<View>(R.id.ivBackButton).performClick()
        // Going back from a shop 1 product keeps shop 1.
        assertEquals("1", App.shopId)
        // A product with features and no combinations: its sauce is chosen first.
        d = detail(1010)
        ShopApi.await { d.f<View>(R.id.svDetail).takeIf { it.visibility == View.VISIBLE } }
        d.f<View>(R.id.tvFirstOrderWithoutDiscount).performClick()
        // For 1010 the add button starts ModifiersActivity for a result and adds nothing until a
        // sauce is chosen.
        assertEquals(ModifiersActivity::class.java.name, shadowOf(d).nextStartedActivityForResult.intent.component!!.className)
        assertTrue(cart(1010).isEmpty())
        d.f<View>(R.id.ivBackButton).performClick()

        // A City product: its cart is the City one, and the main screen then opens the City shop.
        d = detail(3040)
        ShopApi.await { d.f<View>(R.id.svDetail).takeIf { it.visibility == View.VISIBLE } }
        // Loading the shop 3 product switches App.shopId to 3 while the detail screen is open.
        assertEquals("3", App.shopId)
        d.f<View>(R.id.tvFirstOrderWithoutDiscount).performClick()
        d.f<View>(R.id.ivPlusProductWithoutDisccount).performClick()
        // The line goes to the City order, not to ActualOrder.actual.
        assertEquals(2, ActualOrder.sushicolorCityOrder.products.value!!.single { it.id == 3040 }.quantity)
        d.f<View>(R.id.ivBackButton).performClick()
        // Back restores shop 1 for now, and a newly built MainActivity then starts
        // CityMainActivity.
        assertEquals("1", App.shopId)
        // Cleared so that earlier starts do not get in the way of the new main screen's start.
        shadowOf(main).clearNextStartedActivities()
        Robolectric.buildActivity(MainActivity::class.java).setup()
            .also { assertEquals(CityMainActivity::class.java.name, ShopApi.nextStarted(it.get()).component!!.className) }
        // Opened again and left unchanged: no switch.
        App.shopId = "1"
        d = detail(3040)
        ShopApi.await { d.f<View>(R.id.svDetail).takeIf { it.visibility == View.VISIBLE } }
        d.f<View>(R.id.ivBackButton).performClick()
        // Leaving without adding anything leaves no pending shop switch.
        assertEquals("", App.productShopIdFromProductDetail)
        // Left with the system back, as with the toolbar's.
        d = detail(3040)
        ShopApi.await { d.f<View>(R.id.svDetail).takeIf { it.visibility == View.VISIBLE } }
        // The system back restores shop 1, just as the toolbar's back button does.
        d.onBackPressed()
        assertEquals("1", App.shopId)
        // No answer from the server: the loader stops and a message shows.
        ShopApi.down()
        d = detail(1001)
        assertEquals(d.getString(R.string.request_error), ShopApi.await { ShadowToast.getTextOfLatestToast() })
        // The loader image lives inside llLoaderContainer, so it is looked up in two steps.
        assertEquals(View.GONE, d.f<View>(R.id.llLoaderContainer).f<View>(R.id.ivLoader).visibility)
    }
}
