/*
 * Drives the search and offers tabs of MainActivity against the stub shop server. Each test runs
 * MenuKit.init, builds MainActivity, and switches tabs by setting the bottom navigation's selected
 * item. The search test picks filters, then launches by hand the ProductListActivity intent that
 * the search tap recorded, and finally takes the network away to check that nothing starts. The
 * offers test moves vouchers from the customer to the current order. It also advances the main
 * looper's clock past a flash offer's end and watches the cart line's price and the card's time
 * bar change.
 */
package eu.selnodex.sushicolor.menu

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.menu.MenuKit.rows
import eu.selnodex.sushicolor.menu.MenuKit.texts
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.product.ProductListActivity
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.fragments.TabOffersFragment
import eu.selnodex.sushicolor.view.fragments.TabSearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A18 the search tab and its results, A19 the offers tab (vouchers and flash offers). */
@RunWith(RobolectricTestRunner::class)
class OffersSearchTest {

    /**
     * Selecting the item the way a tap would, then ShopApi.await with an already non-null result:
     * the same pause these tests use after each UI action before checking its effects.
     */
    private fun tab(main: MainActivity, id: Int) {
        main.f<BottomNavigationView>(R.id.bottom_nav).selectedItemId = id
        ShopApi.await { true }
    }

    /**
     * Robolectric only records startActivity calls. So ShopApi.nextStarted takes the intent the
     * search tap sent, and ShopApi.launch builds that activity from it, which gives the result
     * list to check.
     */
    private fun search(view: View, description: String): ProductListActivity {
        view.f<EditText>(R.id.etDescription).setText(description)
        view.f<View>(R.id.tvSearch).performClick()
        // A null latest toast means the tap ended in no error message; the offline case at the end
        // of the test expects one.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        val started = ShopApi.nextStarted()
        assertEquals(View.VISIBLE, view.f<View>(R.id.tvSearch).visibility)
        return ShopApi.launch(started)
    }

    @Test
    fun searchSendsTheFiltersAndListsResultsOrTheEmptyMessage() {
        MenuKit.init()
        val main = MenuKit.main()
        // A phone's connection reaches the internet; Robolectric's gives no capabilities by default.
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        tab(main, R.id.search)
        val view = MenuKit.fragment<TabSearchFragment>(main).requireView()
        // Each filter chip is found by its label inside its box and tapped through its nearest
        // clickable parent, as MenuKit.tap does.
        MenuKit.tap(view.f(R.id.fbSushi), "Maki")
        MenuKit.tap(view.f(R.id.fbIngredients), "Salmón")
        // The piece bounds stay at their shown defaults of 1 and 100, so only the Maki and Salmón
        // filters narrow the result.
        assertEquals("1", view.f<TextView>(R.id.tvMinPieces).text.toString())
        assertEquals("100", view.f<TextView>(R.id.tvMaxPieces).text.toString())
        // An empty description with both filters set returns two products, in this order; the
        // adapter's data is checked first, then the text of the first bound row.
        var list = search(view, "")
        var rv = list.f<RecyclerView>(R.id.rvProductList)
        assertEquals(listOf("Maki de salmón", "Temaki de salmón"), (rv.adapter as ProductAdapter).products.map { it.name })
        assertTrue(texts(rows(rv)[0]).contains("Maki de salmón"))
        assertEquals(View.GONE, list.f<View>(R.id.tvNoItems).visibility)

        // A second search from the same tab view: "pizza" matches nothing, which gives an empty
        // adapter and the no-items message instead of the list.
        list = search(view, "pizza")
        assertEquals(0, list.f<RecyclerView>(R.id.rvProductList).adapter!!.itemCount)
        assertEquals(View.VISIBLE, list.f<View>(R.id.tvNoItems).visibility)

        // No network: a toast, nothing sent, nothing opened.
        shadowOf(cm).setDefaultNetworkActive(false)
        // Both the default-network flag and the active network info are cleared, so the device
        // reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        // Tapped directly rather than through search(), because search() expects an activity to
        // start.
        view.f<View>(R.id.tvSearch).performClick()
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
        // Checked on the application's shadow, so any activity start, from whatever context, would
        // show up.
        assertEquals(null, shadowOf(App.context as android.app.Application).nextStartedActivity)
    }

    @Test
    fun offersTabUsesAVoucherAndShowsFlashOffersUntilTheyExpire() {
        MenuKit.init()
        // After init the customer holds vouchers 1 and 2, in that order.
        assertEquals(listOf(1, 2), Customer.actual.cartRules.map { it.id })
        // The flash offer ends 20 seconds from now (the server's ends in 2100).
        val offer = Product.flashOffers.single()
        assertEquals(1005, offer.id)
        // Changed in place on the shared Product.flashOffers entry, in epoch seconds, before the
        // tab is built so the list reads the new end.
        offer.offerEnd = System.currentTimeMillis() / 1000 + 20
        val main = MenuKit.main()
        tab(main, R.id.offers)
        val view = MenuKit.fragment<TabOffersFragment>(main).requireView()
        val rules = view.f<ViewGroup>(R.id.llCartRules)
        // One row per voucher the customer holds.
        assertEquals(2, rules.childCount)
        // Uses the first row's voucher (id 1). One second of idle main looper lets the move and
        // its toast finish.
        rules.getChildAt(0).f<View>(R.id.tvUseCartRule).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(2), Customer.actual.cartRules.map { it.id })
        assertEquals(listOf(1), ActualOrder.actual.cartRules.map { it.id })
        // The saved cart rules preference now contains the BIENVENIDA10 text.
        assertTrue(App.appPref.getString("sushicolorcartRules", "")!!.contains("BIENVENIDA10"))
        assertEquals(main.getString(R.string.cart_rule_added), ShadowToast.getTextOfLatestToast())
        // The used voucher's row is removed from the tab.
        assertEquals(1, rules.childCount)

        val rv = view.f<RecyclerView>(R.id.rvFlashOffers)
        // Adds the flash offer through its discount button, the one flash-offer cards show.
        rows(rv)[0].f<View>(R.id.rlFirstOrderWithDiscount).performClick()
        ShopApi.await { true }
        // 5.5 is the cart line's price while the offer runs.
        assertEquals(5.5f, ActualOrder.actual.products.value!!.single().finalPrice)
        assertEquals(View.VISIBLE, rows(rv)[0].f<View>(R.id.llFlashOfferTimeBar).visibility)
        // 25 seconds of looper time passes the offer's 20-second end, so the same cart line falls
        // back to 7.5 and the time bar hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(7.5f, ActualOrder.actual.products.value!!.single().finalPrice)
        assertEquals(View.GONE, rows(rv)[0].f<View>(R.id.llFlashOfferTimeBar).visibility)

        // The other voucher, used while leaving the tab: it still moves to the order.
        rules.getChildAt(0).f<View>(R.id.tvUseCartRule).performClick()
        // The tab is switched before any idle, so the move has to complete even though the offers
        // fragment is no longer shown.
        tab(main, R.id.menu)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Both vouchers are now in the order, the first one used coming first.
        assertEquals(listOf(1, 2), ActualOrder.actual.cartRules.map { it.id })
    }
}
