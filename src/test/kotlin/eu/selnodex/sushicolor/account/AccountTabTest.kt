/*
 * Exercises MainActivity's account tab against the replacement server. Each test starts as guest,
 * signs in with the default credentials and opens the account tab through the helpers in
 * AuthTest.kt. It then acts on views and checks both the screen and the server's copy of the
 * customer, which serverCustomer reads back without going through the app. Every check that
 * follows a network call waits with ShopApi.await, which idles the main looper until its block
 * gives a non-null value, since replies arrive on other threads. online sets what
 * ConnectivityManager reports, which the personal-data form consults before sending.
 */
package eu.selnodex.sushicolor.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.view.activities.user.ChangePasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The account tab of MainActivity for Ana, signed in through the app. */
@RunWith(RobolectricTestRunner::class)
class AccountTabTest {

    /**
     * Order matters: startAsGuest resets the server and Customer.actual and completes the launch
     * before signIn runs.
     */
    private fun anaAccountTab() = run { startAsGuest(); accountTab(signIn()) }

    /** Whether the device's network reaches the internet (the edit form checks it). */
    private fun online(internet: Boolean = true) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With internet false the capabilities stay empty, so the active network reports no
        // internet access.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun levelCardShowsCustomerGroup() {
        val main = anaAccountTab()
        // The first child of this container is the level card whose fields are read below.
        val card = main.requireViewById<LinearLayout>(R.id.llLangostine).getChildAt(0)
        assertEquals("Langostino", card.requireViewById<TextView>(R.id.tvLevelTitle).text.toString())
        // Expected strings come from the same resources with fixed arguments "3" and "1", so a
        // change of wording in the resources does not break the test.
        assertEquals(main.getString(R.string._item_group_your_adventages_description, "3"),
            card.requireViewById<TextView>(R.id.tvAdventagesDescription).text.toString())
        assertEquals(main.getString(R.string._item_group_your_moving_string_1, "1"),
            card.requireViewById<TextView>(R.id.tvMovingOn1String).text.toString())
        // shown is true only for VISIBLE; INVISIBLE and GONE both count as not shown.
        assertTrue(main.shown(R.id.ivVisibleJapapigu) && main.shown(R.id.ivInvisibleSalmon))
        assertEquals(0, main.requireViewById<LinearLayout>(R.id.llJapapigu).childCount)
        assertEquals(View.VISIBLE, card.requireViewById<View>(R.id.llSelfManaged).visibility)
        assertEquals(View.GONE, card.requireViewById<View>(R.id.llNotSelfManaged).visibility)
    }

    @Test
    fun eachSushiExtraTickIsSavedOnServer() {
        val main = anaAccountTab()
        val boxes = listOf(R.id.cbChopsticks to "chopsticks", R.id.cbGinger to "ginger",
            R.id.cbWasabi to "wasabi", R.id.cbSauce to "sauce")
        // Each box in turn is clicked once, then the server's flag must be the opposite of the
        // box's state before the click.
        for ((id, key) in boxes) {
            val box = main.requireViewById<CheckBox>(id)
            val (before, customer) = box.isChecked to Customer.actual
            box.performClick()
            // takeIf gives null while Customer.actual is still the same instance, so await keeps
            // idling until a new object is set.
            ShopApi.await { Customer.actual.takeIf { it !== customer } } // the server's answer replaced it
            assertEquals(!before, serverCustomer("ana@example.com", "sushi1234")!!.getBoolean(key))
        }
        val server = serverCustomer("ana@example.com", "sushi1234")!!
        // Each flag was toggled exactly once, so ending at false, true, false, false means the
        // seeded customer started at true, false, true, true.
        assertEquals(listOf(false, true, false, false), boxes.map { server.getBoolean(it.second) })
        assertEquals(listOf(false, true, false, false), with(Customer.actual) { listOf(chopsticks, ginger, wasabi, sauce) })
        assertTrue(Customer.actual.authToken.isNotEmpty())
    }

    @Test
    fun editPersonalDataSavesOnServer() {
        val main = anaAccountTab()
        // Without this the form would find no internet and send nothing.
        online()
        main.type(R.id.etName, "Anita")
        main.type(R.id.etLastName, "Ruiz")
        main.type(R.id.etPhone, "611000111")
        main.tap(R.id.tvSaveUserData)
        ShopApi.await { Customer.actual.takeIf { it.firstname == "Anita" } }
        // Two waits: the customer update arrives first, then the save button comes back once the
        // request is done; the loader must be hidden by then.
        ShopApi.await { if (main.shown(R.id.tvSaveUserData)) true else null }
        assertFalse(main.shown(R.id.llLoaderContainer))
        val server = serverCustomer("ana@example.com", "sushi1234")!!
        assertEquals(listOf("Anita", "Ruiz", "611000111"), listOf("firstname", "lastname", "phone").map { server.getString(it) })
        assertEquals("611000111", Customer.actual.phone)
    }

    @Test
    fun editPersonalDataFormChecks() {
        val main = anaAccountTab()
        val save = main.requireViewById<TextView>(R.id.tvSaveUserData)
        // offline, a valid form sends nothing
        online(false)
        // Offline, the click must not even show the loader.
        save.performClick()
        assertFalse(main.shown(R.id.llLoaderContainer))
        online()
        fun check(field: Int, input: String, error: Int?) {
            // The previous error is cleared first so an error left by an earlier input is not
            // mistaken for this one's; input is the assertion message naming the failing case.
            main.requireViewById<EditText>(field).error = null
            main.type(field, input)
            assertEquals(input, error?.let { main.getString(it) }, main.fieldError(field))
            assertEquals(input, error == null, save.isEnabled)
        }
        check(R.id.etName, "", R.string.fragment_account_sushigreen_my_data_empty_name)
        check(R.id.etName, "Ana?", R.string.fragment_account_sushigreen_my_data_invalid_name)
        // Spaces and underscores are accepted, while a question mark is rejected.
        check(R.id.etName, "Ana María", null)
        check(R.id.etName, "ana_maria", null)
        check(R.id.etEmail, "", R.string.fragment_account_sushigreen_my_data_empty_email)
        check(R.id.etEmail, "ana@", R.string.fragment_account_sushigreen_my_data_invalid_email)
        check(R.id.etEmail, "ana@example.com", null)
        // Eight digits is an invalid phone, yet an empty phone below is accepted, so the field is
        // optional.
        check(R.id.etPhone, "12345678", R.string.fragment_account_sushigreen_my_data_invalid_phone)
        // an invalid form sends nothing
        save.performClick()
        assertFalse(main.shown(R.id.llLoaderContainer))
        check(R.id.etPhone, "", null)
    }

    @Test
    fun changePasswordIsCheckedByServer() {
        val main = anaAccountTab()
        // Opens ChangePasswordActivity from the intent the tab started, types the new password
        // twice and waits until the activity finishes, which must happen whether the server
        // accepts or refuses.
        fun change(current: String, new: String) {
            main.tap(R.id.tvChangePassword)
            val a = ShopApi.launch<ChangePasswordActivity>(ShopApi.nextStarted(main))
            a.type(R.id.etActualPassword, current)
            a.type(R.id.etPassword, new)
            a.type(R.id.etConfirmPassword, new)
            a.tap(R.id.tvUpdateEnabled)
            ShopApi.await { if (a.isFinishing) true else null }
        }
        // With a wrong current password the old one still signs in and the new one does not.
        change("mala1", "nuevo123")
        assertNotNull(serverCustomer("ana@example.com", "sushi1234"))
        assertNull(serverCustomer("ana@example.com", "nuevo123"))
        change("sushi1234", "nuevo123")
        // Polled rather than asserted once, so the server has time to accept the new password.
        ShopApi.await { serverCustomer("ana@example.com", "nuevo123") }
        assertNull(serverCustomer("ana@example.com", "sushi1234"))
    }

    @Test
    fun changePasswordScreenChecks() {
        val main = anaAccountTab()
        main.tap(R.id.tvChangePassword)
        val a = ShopApi.launch<ChangePasswordActivity>(ShopApi.nextStarted(main))
        a.type(R.id.etActualPassword, "sushi1234")
        // Four characters is below the minimum, so the five-characters error and tvError appear.
        a.type(R.id.etPassword, "abcd")
        assertEquals(a.getString(R.string.activity_sign_up_five_chars), a.fieldError(R.id.etPassword))
        assertTrue(a.shown(R.id.tvError))
        a.type(R.id.etPassword, "")
        assertEquals(a.getString(R.string.activity_sign_up_password_empty), a.fieldError(R.id.etPassword))
        a.type(R.id.etPassword, "abcde")
        // Mismatched confirmation keeps the error visible and swaps the enabled update button for
        // the disabled one.
        a.type(R.id.etConfirmPassword, "abcdf")
        assertTrue(a.shown(R.id.tvError) && !a.shown(R.id.tvUpdateEnabled) && a.shown(R.id.tvUpdateDisabled))
        a.type(R.id.etConfirmPassword, "abcde")
        assertTrue(!a.shown(R.id.tvError) && a.shown(R.id.tvUpdateEnabled))
        // Clearing the current password disables the update again even with matching new
        // passwords.
        a.type(R.id.etActualPassword, "")
        assertTrue(a.shown(R.id.tvError) && !a.shown(R.id.tvUpdateEnabled))
    }
}
