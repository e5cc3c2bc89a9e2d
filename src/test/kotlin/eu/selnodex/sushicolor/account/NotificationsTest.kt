/*
 * Drives the push-message service under Robolectric and checks what it does with new device tokens
 * and incoming messages: where a token is stored and whether it reaches the server, how an order
 * message changes the signed-in customer's orders, and which screen a tapped notification opens.
 * Each step builds a fresh service, feeds it a token or a RemoteMessage, then reads the outcome
 * from app preferences, the server's subscription list, the shadow NotificationManager, or the
 * MainActivity started by the notification's content intent. Static state such as
 * TabMenuFragment.category is set before a message is opened, and the tests call startAsGuest
 * before signIn.
 */
package eu.selnodex.sushicolor.account

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.services.plugings.NotificationsService
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.product.ProductDetailActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TabMenuFragment
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TheMostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * Every call builds and creates a new service instance, so instance fields set during one call
     * are not seen by the next; what the tests check must live in preferences, the customer model
     * or the notification manager.
     */
    private fun service() = Robolectric.buildService(NotificationsService::class.java).create().get()

    /**
     * Reads the server's subscription answer for the given auth token and turns its
     * notifications_tokens JSON array into a list of strings in array order; an empty array gives
     * an empty list.
     */
    private fun tokens(authToken: String) =
        api("customers/notifications-subscription", authToken).second.getJSONArray("notifications_tokens")
            .let { a -> (0 until a.length()).map { a.getString(it) } }

    /** A message as the messaging host hands it over: data plus a notification part with [body]. */
    private fun receive(body: String, vararg data: Pair<String, String>): Notification {
        val message = RemoteMessage.Builder("x@fcm.googleapis.com").addData("gcm.n.e", "1").addData("gcm.n.body", body)
        // The caller's pairs are added after the body, so each test's routing keys travel with the
        // same notification part.
        data.forEach { message.addData(it.first, it.second) }
        service().onMessageReceived(message.build())
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is found by its title matching the message body, so the service is
        // expected to show the body as title; last picks the newest of several posted in one test
        // and throws if none matches, which fails the test.
        return shadowOf(nm).allNotifications.last { it.extras.getString(Notification.EXTRA_TITLE) == body }
    }

    /** Taps the notification: its content intent starts MainActivity. */
    private fun open(n: Notification): MainActivity {
        // Sending the content intent starts an activity; ShopApi.nextStarted takes that started
        // intent and ShopApi.launch builds the MainActivity from it.
        n.contentIntent.send()
        return ShopApi.launch(ShopApi.nextStarted())
    }

    /**
     * Selected item of the bottom navigation, used to tell which tab a notification opened.
     */
    private fun MainActivity.tab() = requireViewById<AppBottomNavigationView>(R.id.bottom_nav).selectedItemId

    @Test
    fun newTokenIsStoredAndSentForSignedInCustomer() {
        startAsGuest()
        // Token arriving before sign-in: it is stored in preferences, and the last assertion shows
        // it was not registered on the server.
        service().onNewToken("tok-invitado")
        assertEquals("tok-invitado", App.appPref.getString("notification_token", null))
        signIn()
        service().onNewToken("tok-nuevo")
        assertEquals("tok-nuevo", App.appPref.getString("notification_token", null))
        // Registration is asynchronous; takeIf yields null until the server's list is exactly the
        // new token, so await keeps polling until then.
        ShopApi.await { tokens(Customer.actual.authToken).takeIf { it == listOf("tok-nuevo") } }
        // the guest's token was kept on the device only
        assertEquals(listOf<String>(), tokens(""))
    }

    @Test
    fun orderMessageUpdatesOrderStateAndOpensMenu() {
        startAsGuest()
        signIn()
        // The static menu category is set before the message is opened; the assertions below
        // expect the menu tab with TheMostFragment selected.
        TabMenuFragment.category = Category(10)
        // Order message for order 1 with state 1 and a state_changed value; the service applies
        // both to the matching order of the signed-in customer.
        val n = receive("Tu pedido está listo", "type" to "order", "id_order" to "1", "state" to "1", "state_changed" to "1700007200")
        val order = Customer.actual.orders.first { it.id == 1 }
        assertEquals(1, order.state)
        assertEquals(1700007200, order.stateChanged)
        val main = open(n)
        assertEquals(R.id.menu, main.tab())
        assertTrue(TabMenuFragment.actualFragmentSelected is TheMostFragment)
        // orders not loaded yet, as when the message itself starts the app: still notified
        Customer.actual.orders.clear()
        // With the order list empty there is no order to update; receive still throws if nothing
        // was posted, so this line alone checks that the message is notified.
        receive("Tu pedido va en camino", "type" to "order", "id_order" to "1", "state" to "2", "state_changed" to "1700007300")
    }

    @Test
    fun messageOpensTabProductOrCategoryItTargets() {
        startAsGuest()
        signIn()
        // Both arrive before either is opened: each keeps its own target.
        val offers = receive("Ofertas", "target" to "3")
        val account = receive("Tu cuenta", "target" to "4")
        // Target 3 opens the offers tab and target 4 the account tab, each from its own
        // notification.
        assertEquals(R.id.offers, open(offers).tab())
        assertEquals(R.id.account, open(account).tab())

        // Target 6 opens MainActivity, which then starts ProductDetailActivity with
        // target_elemento 1030 passed as productId.
        val product = open(receive("Nuevo combinado", "target" to "6", "target_elemento" to "1030"))
        val started = shadowOf(product).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, started.component!!.className)
        assertEquals(1030, started.getIntExtra("productId", 0))

        // Target 7 opens the menu tab on CategoriesListFragment; the static ids read afterwards
        // are 10 for the category and 20, the target_elemento, for the sub-category.
        val category = open(receive("Nigiris", "target" to "7", "target_elemento" to "20"))
        assertEquals(R.id.menu, category.tab())
        assertTrue(TabMenuFragment.actualFragmentSelected is CategoriesListFragment)
        assertEquals("10" to "20", CategoriesListFragment.CATEGORY_ID to CategoriesListFragment.SUB_CATEGORY_ID)

        // An unknown target still posts a notification, since receive finds it, but one with no
        // content intent, so tapping it opens nothing.
        assertNull(receive("Hola", "target" to "99").contentIntent)
    }
}
