/*
 * Drives the app's launch path under Robolectric: SplashScreenActivity is built with a launcher
 * intent, the activity it starts next is awaited, and its class is checked. ShopApi sets the
 * server per test: down points the app at a port where nothing listens, and up resets the
 * replacement server's data. The stored-account case seeds AccountManager and both carts in shared
 * preferences before launch, then checks that the launch restored the customer and both orders
 * from them.
 */
package eu.selnodex.sushicolor

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.SplashScreenActivity
import eu.selnodex.sushicolor.view.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: SplashScreenActivity launched as a phone's launcher does. Prints the screen reached. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * setup() runs the splash through create, start and resume; nextStarted then idles the main
     * looper until an activity was started, because network replies arrive on other threads. The
     * who label only appears in the printed line.
     */
    private fun start(who: String): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launcherIntent()).setup().get()
        val next = ShopApi.nextStarted(splash)
        println("Reached ($who): " + next.component!!.shortClassName)
        return next
    }

    @Test
    fun newUserWithNoServerReachesWelcome() {
        ShopApi.down()
        assertEquals(WelcomeActivity::class.java.name, start("no server").component!!.className)
    }

    @Test
    fun newUserReachesWelcome() {
        ShopApi.up()
        // Customer.actual is process-wide, so it is reset here to keep a customer left by an
        // earlier test from changing the route.
        Customer.actual = Customer()
        assertEquals(WelcomeActivity::class.java.name, start("new user").component!!.className)
    }

    @Test
    fun storedAccountReachesMainWithBothCarts() {
        ShopApi.up()
        val am = AccountManager.get(RuntimeEnvironment.getApplication())
        // Name "1", this account type and the "customer" token type match what a real sign-in
        // stores, as AuthTest checks.
        val account = Account("1", "eu.selnodex.sushicolor.account")
        am.addAccountExplicitly(account, "sushi1234", null)
        am.setAuthToken(account, "customer", "seed-token-ana")
        AppSharedPreferences.storeSushicolorOrder(ActualOrder().apply { products.value = arrayListOf(Product(id = 1001, quantity = 2)) })
        AppSharedPreferences.storeSushicolorCityCartOrder(ActualOrder().apply { products.value = arrayListOf(Product(id = 3002, quantity = 1)) })

        assertEquals(MainActivity::class.java.name, start("signed-in Ana").component!!.className)
        // Nothing set up here holds the email, so it proves the launch loaded the customer for the
        // stored token.
        assertEquals("ana@example.com", Customer.actual.email)
        val sushicolor = ActualOrder.sushicolorOrder.products.value!!.single()
        // Comparing pairs checks id and quantity in one assertion, here 1001 to 2.
        assertEquals(1001 to 2, sushicolor.id to sushicolor.quantity)
        assertEquals(3002, ActualOrder.sushicolorCityOrder.products.value!!.single().id)
    }
}
