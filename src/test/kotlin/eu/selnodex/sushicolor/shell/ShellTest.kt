/*
 * Robolectric tests drive the two shops' main activities through their bottom-navigation tabs,
 * drawer category rows, order badge, finish-order shortcut, back presses and the moves from one
 * shop to the other. Most tests begin with signedInMain, which stores an account and token before
 * building the splash and then launches the main screen the splash started. City tests then set
 * App.shopId to "3" before building CityMainActivity. The helpers tab, label and shown all read
 * the attached NavHostFragment, so they report whichever tab is selected when they are called.
 * Tests write global state (ActualOrder.actual, App.shopId, CityCategoriesListFragment fields),
 * and the main looper is idled after clicks so that posted navigation and updates land before each
 * assertion.
 */
package eu.selnodex.sushicolor.shell

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.SplashScreenActivity
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityCategoriesListFragment
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityTheMostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A09, A10, A45, A49: the two shops' main screens, their tabs, drawers, badges and the moves between them. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /** Ana's stored account through the splash, then the main screen it opens. */
    private fun signedInMain(): MainActivity {
        // The shop API is brought up before the splash is built, so the requests the splash makes
        // during setup() get answers.
        ShopApi.up()
        val am = AccountManager.get(RuntimeEnvironment.getApplication())
        val account = Account("1", "eu.selnodex.sushicolor.account")
        am.addAccountExplicitly(account, "sushi1234", null)
        // The token is stored under the "customer" token type; SplashRoutesTest skips this step
        // when it wants the path with no stored account.
        am.setAuthToken(account, "customer", "seed-token-ana")
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // The intent the splash started is launched as a real MainActivity, so the caller gets the
        // screen the splash routed to.
        return ShopApi.launch(ShopApi.nextStarted(splash))
    }

    /**
     * Runs the tasks already queued on the main looper; navigation and observers posted by clicks
     * only take effect after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The host of the tab on screen (the attached one). */
    private fun tab(activity: AppCompatActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().single { !it.isDetached }

    /**
     * This is the label of the current destination in the selected tab's graph; the tests expect
     * "Carta" on the menu tab and "Buscar" on the search tab.
     */
    private fun label(activity: AppCompatActivity) = tab(activity).navController.currentDestination!!.label

    /** The fragment the selected tab shows in [container]. */
    private fun shown(activity: AppCompatActivity, container: Int) = tab(activity).childFragmentManager.findFragmentById(container)

    /**
     * Item ids in menu order, so comparing the list checks both which tabs exist and their order.
     */
    private fun BottomNavigationView.ids() = (0 until menu.size()).map { menu.getItem(it).itemId }

    /** The drawer row of the category [name]. */
    private fun row(activity: AppCompatActivity, name: String): View {
        // Rows are matched by their tvCategoryName text, and rows without that view give null and
        // are passed over; first throws when no row matches, which fails the test.
        val menu = activity.findViewById<ViewGroup>(R.id.llMenu)!!
        return (0 until menu.childCount).map { menu.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvCategoryName)?.text == name }
    }

    @Test
    fun mainScreenTabsDrawerBadgeAndBack() {
        val main = signedInMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        // Five tabs in this order, and the menu tab is the one selected at start.
        assertEquals(listOf(R.id.menu, R.id.search, R.id.offers, R.id.account, R.id.order), nav.ids())
        assertEquals("Carta", label(main))
        nav.selectedItemId = R.id.search
        idle()
        assertEquals("Buscar", label(main))

        // the drawer: the server's categories; a row opens the menu tab at it (sub-rows: CategoryTest)
        val sushi = row(main, "Sushi")
        // The Sushi row holds three sub-rows built from the server's categories.
        assertEquals(3, sushi.findViewById<ViewGroup>(R.id.llSubCategories)!!.childCount)
        sushi.performClick()
        idle()
        assertEquals(R.id.menu, nav.selectedItemId)
        assertTrue(shown(main, R.id.fl_fragment_container) is CategoriesListFragment)
        // The row click records its choice in CategoriesListFragment's companion fields: category
        // "10", with the sub-category left at "0" because the row itself, not a sub-row, was
        // clicked.
        assertEquals("10" to "0", CategoriesListFragment.CATEGORY_ID to CategoriesListFragment.SUB_CATEGORY_ID)

        // the badge counts units; the finish-order shortcut opens the order tab
        ActualOrder.actual.products.value = arrayListOf(Product(id = 1001, quantity = 2), Product(id = 1002, quantity = 3))
        idle()
        // The badge counts units, not products: quantities 2 + 3 give 5, where the number of
        // products would be 2.
        assertEquals(5, nav.getBadge(R.id.order)!!.number)
        val endOrder = main.findViewById<View>(R.id.tvEndOrder)!!
        assertEquals(View.VISIBLE, endOrder.visibility)
        endOrder.performClick()
        idle()
        assertEquals(R.id.order, nav.selectedItemId)

        // back: closes the drawer, then goes to the menu tab, then closes the screen from "Carta"
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(main.findViewById<View>(R.id.llDrawerList)!!, false)
        main.onBackPressed()
        // Closing is animated: three 400 ms clock advances, each followed by computeScroll, drive
        // the drawer's scroller to its end so that isDrawerOpen can read false.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); drawer.computeScroll() }
        assertFalse(drawer.isDrawerOpen(main.findViewById<View>(R.id.llDrawerList)!!))
        // The first back press only closed the drawer; the order tab stays selected.
        assertEquals(R.id.order, nav.selectedItemId)
        main.onBackPressed()
        idle()
        assertEquals(R.id.menu, nav.selectedItemId)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        // From the menu tab, back finishes the activity; isFinishing is set at once, so no idle is
        // needed.
        assertTrue(main.isFinishing)
    }

    @Test
    fun brandDialogAndDrawerButtonSwitchShops() {
        val main = signedInMain()
        // The isotype opens the brand dialog; its City image switches App.shopId to "3" and starts
        // CityMainActivity from the main screen.
        main.findViewById<View>(R.id.ivIsotype)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivSushicolorCity)!!.performClick()
        assertEquals("3", App.shopId)
        val cityIntent = ShopApi.nextStarted(main)
        assertEquals(CityMainActivity::class.java.name, cityIntent.component!!.className)

        // the City home's call carried ShopID 3: the server answered with City products only
        val city = ShopApi.launch<CityMainActivity>(cityIntent)
        // The block yields null until rvLatest has its ProductAdapter, and await returns the
        // adapter once it is there.
        val latest = ShopApi.await { city.findViewById<RecyclerView>(R.id.rvLatest)?.adapter as ProductAdapter? }
        // The isNotEmpty check keeps the all() test from passing on an empty list; every id in
        // 3000..3999 shows the list holds only City products.
        assertTrue(latest.products.isNotEmpty() && latest.products.all { it.id in 3000..3999 })

        // the City drawer's shop button goes back to Sushicolor
        city.findViewById<View>(R.id.changeShop)!!.findViewById<View>(R.id.tv)!!.performClick()
        assertEquals("1", App.shopId)
        assertTrue(city.isFinishing)

        // and the Sushicolor drawer's shop button opens the City shop again
        main.findViewById<View>(R.id.changeShop)!!.findViewById<View>(R.id.tv)!!.performClick()
        assertEquals("3", App.shopId)
        assertEquals(CityMainActivity::class.java.name, ShopApi.nextStarted(main).component!!.className)
    }

    /**
     * Sign-in comes first so the customer data is in place, then the City screen is built directly
     * with shop "3" instead of through the dialog.
     */
    private fun cityMain(): CityMainActivity {
        signedInMain()
        App.shopId = "3"
        return Robolectric.buildActivity(CityMainActivity::class.java).setup().get()
    }

    @Test
    fun cityScreenTabsBadgeDrawerAndOrderState() {
        signedInMain()
        // Sets the last order's state change to now, in seconds since the epoch; the seeState
        // entry is then visible, as asserted below.
        Customer.actual.lastOrder!!.stateChanged = (System.currentTimeMillis() / 1000).toInt()
        App.shopId = "3"
        val city = Robolectric.buildActivity(CityMainActivity::class.java).setup().get()
        val nav = city.findViewById<BottomNavigationView>(R.id.bottom_nav_city)!!
        assertEquals(listOf(R.id.city_menu, R.id.city_order, R.id.exit), nav.ids())
        assertEquals("Carta", label(city))

        // the drawer lists the City categories; a sub-row opens the City menu at it
        val sushi = row(city, "City sushi")
        // The second sub-row of "City sushi" selects category "70" with sub-category "72".
        sushi.findViewById<ViewGroup>(R.id.llSubCategories)!!.getChildAt(1).performClick()
        idle()
        assertTrue(shown(city, R.id.flContainer) is CityCategoriesListFragment)
        assertEquals("70" to "72", CityCategoriesListFragment.CATEGORY_ID to CityCategoriesListFragment.SUB_CATEGORY_ID)

        // the order-state entry shows for a recent last order and opens the City home
        val state = city.findViewById<View>(R.id.seeState)!!
        assertEquals(View.VISIBLE, state.visibility)
        state.performClick()
        idle()
        // seeState selects the City menu tab and shows CityTheMostFragment there.
        assertEquals(R.id.city_menu, nav.selectedItemId)
        assertTrue(shown(city, R.id.flContainer) is CityTheMostFragment)

        // badge and finish-order shortcut
        ActualOrder.actual.products.value = arrayListOf(Product(id = 3002, quantity = 2))
        idle()
        // One product with quantity 2 gives a badge of 2.
        assertEquals(2, nav.getBadge(R.id.city_order)!!.number)
        city.findViewById<View>(R.id.tvEndOrder)!!.performClick()
        idle()
        assertEquals(R.id.city_order, nav.selectedItemId)
        city.onBackPressed()
        idle()
        // Back from the order tab returns to the menu tab; a second back finishes the screen.
        assertEquals(R.id.city_menu, nav.selectedItemId)
        city.onBackPressed()
        assertTrue(city.isFinishing)
    }

    @Test
    fun cityMenuWithoutServerStopsItsLoadersAndSaysSo() {
        signedInMain()
        App.shopId = "3"
        // The API goes down only after sign-in, so only the City screen's own requests fail.
        ShopApi.down()
        val city = Robolectric.buildActivity(CityMainActivity::class.java).setup().get()
        val home = shown(city, R.id.flContainer)!!.requireView().findViewById<View>(R.id.layoutLoader)!!
        // The error toast can come after setup, so await waits for it.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.request_error), ShopApi.await { ShadowToast.getTextOfLatestToast() })
        // After the failure the home loader is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.ivLoader)!!.visibility)

        ShadowToast.reset()
        // Clearing oldCategoryId makes the fragment treat the category as newly opened.
        CityCategoriesListFragment.oldCategoryId = null // not opened before
        row(city, "City sushi").findViewById<ViewGroup>(R.id.llSubCategories)!!.getChildAt(1).performClick()
        // the category is asked for twice on opening: the loader stops once both have failed
        ShopApi.await(5_000) {
            val loader = shown(city, R.id.flContainer)!!.requireView().findViewById<View>(R.id.ivLoader)!!
            // The block yields null until at least two error toasts have been shown and the loader
            // is gone.
            if (ShadowToast.shownToastCount() >= 2 && loader.visibility == View.GONE) true else null
        }
    }

    @Test
    fun cityExitTabGoesBackToSushicolor() {
        val city = cityMain()
        val nav = city.findViewById<BottomNavigationView>(R.id.bottom_nav_city)!!
        nav.selectedItemId = R.id.exit
        assertEquals("1", App.shopId)
        val main = shadowOf(city).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(city.isFinishing)
        // Selecting exit restores shop "1", starts MainActivity with CLEAR_TOP and finishes the
        // City screen, while the selection stays on city_menu.
        assertEquals(R.id.city_menu, nav.selectedItemId)
    }
}
