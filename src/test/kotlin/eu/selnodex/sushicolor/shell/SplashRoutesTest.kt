/*
 * Robolectric tests follow the splash screen's routes for a notification launch, a table link, an
 * unavailable shop and a newer API version, and then test the welcome screen's slides and buttons.
 * The splash helper can store an account, builds SplashScreenActivity with the given intent and
 * returns it with the intent it started next. Each test checks the target class of that intent
 * and, where needed, launches the target to check what it shows. Server answers are set with
 * ShopApi.up().setData before splash() runs, because the splash reads them while it is being set
 * up.
 */
package eu.selnodex.sushicolor.shell

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.ShopState
import eu.selnodex.sushicolor.view.activities.DisabledShopActivity
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.SplashScreenActivity
import eu.selnodex.sushicolor.view.activities.UpdateVersionActivity
import eu.selnodex.sushicolor.view.activities.WelcomeActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignUpActivity
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** A01–A05: the splash's routes and the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class SplashRoutesTest {

    /** Launches the splash (with Ana's stored account unless [token] is null); gives it and the screen it opens. */
    private fun splash(intent: Intent = Intent(Intent.ACTION_MAIN), token: String? = "seed-token-ana"): Pair<Activity, Intent> {
        // With a null token no account is stored, which gives the signed-out route.
        if (token != null) {
            val am = AccountManager.get(RuntimeEnvironment.getApplication())
            val account = Account("1", "eu.selnodex.sushicolor.account")
            am.addAccountExplicitly(account, "sushi1234", null)
            am.setAuthToken(account, "customer", token)
        }
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        return splash to ShopApi.nextStarted(splash)
    }

    /**
     * Targets are compared by component class name, because the intents are explicit.
     */
    private fun Intent.target() = component!!.className

    @Test
    fun notificationLaunchIsForwardedToMain() {
        ShopApi.up()
        // With these extras the splash adds a "notification" extra to the main intent, and the
        // main screen opens on the offers tab.
        val next = splash(Intent(Intent.ACTION_MAIN).putExtra("target", "3").putExtra("target_elemento", "0")).second
        assertEquals(MainActivity::class.java.name, next.target())
        assertTrue(next.hasExtra("notification"))
        val main = ShopApi.launch<MainActivity>(next)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.offers, main.findViewById<BottomNavigationView>(R.id.bottom_nav)!!.selectedItemId)
    }

    @Test
    fun tableLinkOpensCityAtThatTable() {
        ShopApi.up()
        // The table link gives a toast on the main screen, a restaurant City order for table 7 and
        // a start of CityMainActivity, which switches the shop to "3".
        val next = splash(Intent(Intent.ACTION_VIEW, Uri.parse("sushicolor://mesa?mesa=7"))).second
        val main = ShopApi.launch<MainActivity>(next)
        assertEquals(main.getString(R.string.table_selected), ShadowToast.getTextOfLatestToast())
        val city = ShopApi.nextStarted(main)
        assertEquals(CityMainActivity::class.java.name, city.target())
        assertEquals(BuildConfig.ORDER_TYPE_RESTAURANT, ActualOrder.sushicolorCityOrder.orderType)
        assertEquals(7, ActualOrder.sushicolorCityOrder.tableNumber)
        // Default values opposite to the expected ones (0 and true) prove that both preferences
        // were actually written.
        assertEquals(7, App.appPref.getInt("tableNumber", 0))
        assertFalse(App.appPref.getBoolean("isQrLink", true))
        ShopApi.launch<CityMainActivity>(city)
        assertEquals("3", App.shopId)
    }

    @Test
    fun unavailableShopShowsItsCause() {
        // The shop state answer marks the shop unavailable with a cause, which the disabled screen
        // shows word for word.
        ShopApi.up().setData("sushicolor_state", """{"available": false, "cause": "Cerrado por obras"}""")
        val next = splash(token = null).second
        assertEquals(DisabledShopActivity::class.java.name, next.target())
        val screen = ShopApi.launch<DisabledShopActivity>(next)
        assertEquals("Cerrado por obras", screen.findViewById<TextView>(R.id.tvShopDisabledCause)!!.text.toString())
        // Customer.sushicolorState is global and would keep the unavailable state for later tests,
        // so it is reset to a fresh ShopState.
        Customer.sushicolorState = ShopState()
    }

    @Test
    fun newerApiVersionAsksForUpdate() {
        // An API version of "9" counts as newer than the app's, so the splash routes to the update
        // screen and finishes.
        ShopApi.up().setData("api_version", "\"9\"")
        val (splash, next) = splash()
        assertEquals(UpdateVersionActivity::class.java.name, next.target())
        assertTrue(splash.isFinishing)
        val screen = ShopApi.launch<UpdateVersionActivity>(next)
        screen.findViewById<View>(R.id.buttonUpdate)!!.performClick()
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=eu.selnodex.sushicolor", store.dataString)
        // The update button opens the app's store listing, limited to the store app's package.
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun welcomeSlidesAndItsWaysIn() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val pager = welcome.findViewById<ViewPager>(R.id.vpWelcome)!!
        assertEquals(5, pager.adapter!!.count)
        val slides = listOf(R.string.activity_welcome_slide_1, R.string.activity_welcome_slide_2, R.string.activity_welcome_slide_3,
            R.string.activity_welcome_slide_4, R.string.activity_welcome_slide_5).map { welcome.getString(it) }
        // Each page holds one of text1..text5, and firstNotNullOf takes whichever one is present;
        // comparing sets makes the check independent of the pager's child order.
        assertEquals(slides.toSet(), (0 until pager.childCount).map { i ->
            listOf(R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5).firstNotNullOf { pager.getChildAt(i).findViewById<TextView>(it) }.text.toString()
        }.toSet())

        // Clicks the view and returns the next started intent, or null if the click started
        // nothing.
        fun tap(id: Int): Intent? { welcome.findViewById<View>(id)!!.performClick(); return shadowOf(welcome).nextStartedActivity }
        assertEquals(SignInActivity::class.java.name, tap(R.id.tvWelcomeSignIn)!!.target())
        assertEquals(SignUpActivity::class.java.name, tap(R.id.tvWelcomeSignUp)!!.target())
        val cm = welcome.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The guest button checks connectivity, and giving the active network the INTERNET
        // capability lets it pass.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        val guest = tap(R.id.tvWelcomeOrder)!!
        assertEquals(MainActivity::class.java.name, guest.target())
        // CLEAR_TASK makes the main screen replace the whole task, welcome screen included.
        assertTrue(guest.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // With no active network, the guest button starts nothing and shows the connection error
        // instead.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertNull(tap(R.id.tvWelcomeOrder))
        assertEquals(welcome.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast())
    }
}
