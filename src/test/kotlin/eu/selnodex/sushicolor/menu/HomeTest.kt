/*
 * Drives the menu tab's home fragment under Robolectric against the stub shop server that ShopApi
 * brings up or takes down. Each test first runs MenuKit.init, which loads the stored customer and
 * their last order. It then changes that last order in place or takes the server down, and only
 * after that builds MainActivity with MenuKit.main, so the home fragment reads the changed state
 * as it starts. Views are looked up by id with the f extension, and each one's visibility and text
 * is compared with the expected values and strings.
 */
package eu.selnodex.sushicolor.menu

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.menu.MenuKit.rows
import eu.selnodex.sushicolor.menu.MenuKit.texts
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.view.adapters.MenuSlidesAdapter
import eu.selnodex.sushicolor.view.components.AdjustedViewPager
import eu.selnodex.sushicolor.view.fragments.menu_fragment.OrderWaitingFragment
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TheMostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A11 home ("the most") and A12 the last order's state, on the menu tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Lays the list out through MenuKit.rows so its rows get bound, then gives each row's TextView
     * texts in order. A later contains check on one row compares whole texts, not substrings.
     */
    private fun firstTexts(rv: RecyclerView) = rows(rv).map { texts(it) }

    @Test
    fun homeShowsBannersServerListsAndDaysSinceLastOrder() {
        MenuKit.init()
        // Ana's last order, delivered 372 days ago: a year and a week is a long absence.
        Customer.actual.lastOrder!!.date = (System.currentTimeMillis() / 1000).toInt() - 372 * 86400
        val main = MenuKit.main()
        val view = MenuKit.fragment<TheMostFragment>(main).requireView()
        val pager = view.f<AdjustedViewPager>(R.id.vpSlides)
        assertEquals(View.VISIBLE, pager.visibility)
        // Two slides are expected, and the pager only shows here; the third test checks that it is
        // hidden while an order is in progress.
        assertEquals(2, (pager.adapter as MenuSlidesAdapter).count)

        // Each list's first row must hold a given server product, which also proves the list was
        // filled and bound, not just created.
        val reduced = firstTexts(view.f(R.id.rvReduceds))
        assertTrue(reduced[0].contains("Maki de pepino"))
        assertEquals(View.VISIBLE, view.f<View>(R.id.llReduceds).visibility)
        assertTrue(firstTexts(view.f(R.id.rvSellers))[0].contains("Nigiri de salmón"))
        assertTrue(firstTexts(view.f(R.id.rvLatest))[0].contains("Tarta de queso"))

        assertEquals(View.VISIBLE, view.f<View>(R.id.llDaysTillLastTimeContainer).visibility)
        // With 372 days since the order, the title is the "a lot" variant of the
        // days-since-last-order string.
        assertEquals(main.getString(R.string.fragment_menu_day_till_last_time_title_a_lot),
            view.f<TextView>(R.id.tvDayTillLastTimeTitle).text.toString())
        // The current-order panel stays hidden while the pager and the days count show; the third
        // test checks the reverse.
        assertEquals(View.GONE, view.f<View>(R.id.fcvActualOrder).visibility)
    }

    @Test
    fun homeWithoutAnAnswerStopsItsLoaderWithAMessage() {
        MenuKit.init()
        // Taken down after init, so the initialization still succeeds and only the home fragment's
        // own requests go unanswered.
        ShopApi.down()
        val view = MenuKit.fragment<TheMostFragment>(MenuKit.main()).requireView()
        // ShopApi.await keeps polling until the block gives a non-null toast text, because the
        // failure arrives after the fragment is already shown.
        assertEquals(view.context.getString(R.string.request_error), ShopApi.await { ShadowToast.getTextOfLatestToast() })
        // The loader image sits inside the included layoutLoader, so it is looked up in two steps.
        assertEquals(View.GONE, view.f<View>(R.id.layoutLoader).f<View>(R.id.ivLoader).visibility)
    }

    @Test
    fun orderStateFollowsTheLastOrderOnEachTrack() {
        MenuKit.init()
        // Epoch seconds, used as stateChanged so that each state looks freshly changed.
        val now = (System.currentTimeMillis() / 1000).toInt()
        // pickup, shop, state (0 kitchen, 1 ready, 2 delivered) -> the track shown and its first card
        val cases = listOf(
            Triple(Triple(false, 1, 0), R.id.llHomeMethod, R.string.activity_product_waiting_kitchen_string_1),
            Triple(Triple(false, 1, 1), R.id.llHomeMethod, R.string.activity_product_waiting_ready_home_string_1),
            Triple(Triple(true, 1, 1), R.id.llRestaurantMethod, R.string.activity_product_waiting_ready_restaurant_string_1),
            Triple(Triple(true, 3, 1), R.id.llCity, R.string.activity_product_waiting_city_string),
            Triple(Triple(true, 3, 2), R.id.llCity, R.string.activity_product_waiting_delivered_string_1),
        )
        // Each case rewrites the same last order and builds a new MainActivity, so no view state
        // carries over from the previous case.
        for ((order, track, card) in cases) {
            Customer.actual.lastOrder!!.apply {
                // For example, case (true, 3, 1) means pickup at the restaurant, shop 3 and state
                // 1: the test expects the llCity track and the city card.
                pickupRestaurant = order.first; idShop = order.second; state = order.third; stateChanged = now
            }
            val main = MenuKit.main()
            val home = MenuKit.fragment<TheMostFragment>(main).requireView()
            assertEquals(View.VISIBLE, home.f<View>(R.id.fcvActualOrder).visibility)
            // While an order is shown, the banner pager is hidden.
            assertEquals(View.GONE, home.f<View>(R.id.vpSlides).visibility)
            // seeState belongs to the activity's layout, so it is found on main rather than on the
            // home fragment's view.
            assertEquals(View.VISIBLE, main.f<View>(R.id.seeState).visibility)
            val state = MenuKit.fragment<OrderWaitingFragment>(main).requireView()
            // The case's Triple is the assertion message, so a failure names the case.
            assertEquals("$order", View.VISIBLE, state.f<View>(track).visibility)
            assertEquals("$order", main.getString(card), state.f<TextView>(R.id.tvCard1).text.toString())
            // The expected step icon: state 0 is always the kitchen; state 1 depends on the track
            // (delivering for home, city for llCity, ready for restaurant pickup); any other state
            // is delivered. So (false, 1, 1) expects ivDeliveringVisible.
            val step = when (order.third) { 0 -> R.id.ivKitchenVisible; 1 -> if (track == R.id.llHomeMethod) R.id.ivDeliveringVisible
                else if (track == R.id.llCity) R.id.ivCityVisible else R.id.ivReadyVisible; else -> R.id.ivDeliveredVisible }
            assertEquals("$order", View.VISIBLE, state.f<View>(step).visibility)
        }
    }
}
