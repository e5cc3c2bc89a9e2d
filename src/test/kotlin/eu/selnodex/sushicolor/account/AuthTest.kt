/*
 * Shared helpers for the account tests plus checks of sign in, sign up, forgotten password and log
 * out against the replacement server. startAsGuest gives every test the same start: a reset
 * server, no current customer and a completed launch ending on the welcome screen. The Activity
 * extensions drive and read views by id; signIn and accountTab chain into MainActivity's account
 * tab. api and serverCustomer post forms straight to the server, bypassing the app, so a test can
 * compare the app's state with the server's. Stored accounts are looked up in AccountManager by
 * ACCOUNT_TYPE.
 */
package eu.selnodex.sushicolor.account

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.SplashScreenActivity
import eu.selnodex.sushicolor.view.activities.WelcomeActivity
import eu.selnodex.sushicolor.view.activities.authentication.ForgotPasswordActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignUpActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The same account type LaunchTest uses when it seeds a stored account.
 */
private const val ACCOUNT_TYPE = "eu.selnodex.sushicolor.account"

/** Launches the app as a phone does, server up and nobody signed in: the start fills groups, categories... */
internal fun startAsGuest() {
    // The server is reset before the launch so the launch reads the data file's state, not one
    // left by another test.
    ShopApi.up()
    Customer.actual = Customer()
    val splash = Robolectric.buildActivity(SplashScreenActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    // Asserting the welcome screen stops a test here if the launch went anywhere else.
    assertEquals(WelcomeActivity::class.java.name, ShopApi.nextStarted(splash).component!!.className)
}

/**
 * setText replaces the whole content rather than appending to it.
 */
internal fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
internal fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()
internal fun Activity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
/**
 * Null when the field has no error set.
 */
internal fun Activity.fieldError(id: Int) = requireViewById<EditText>(id).error?.toString()
internal fun Activity.tap(id: Int) = requireViewById<View>(id).performClick()

/** Signs in on SignInActivity; returns the activity and the intent it started (null if none). */
internal fun signIn(login: String = "ana@example.com", password: String = "sushi1234"): Intent {
    // The screen is built directly, not started from WelcomeActivity.
    val a = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
    a.type(R.id.etEmailOrPhone, login)
    a.type(R.id.etPassword, password)
    a.tap(R.id.tvSendEnabled)
    // nextStarted never yields null: with no started activity it fails once the await times out.
    return ShopApi.nextStarted(a)
}

/** Opens MainActivity from [intent] and its account tab. */
internal fun accountTab(intent: Intent): MainActivity {
    val main = ShopApi.launch<MainActivity>(intent)
    // Setting selectedItemId fires the bottom bar's selection listener like a tap.
    main.requireViewById<AppBottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.account
    // Idling runs the fragment work that the selection queued on the main looper, so the tab's
    // views exist when the test reads them.
    ShadowLooper.idleMainLooper()
    return main
}

/** A form POST straight to the replacement server, to read its state. */
internal fun api(path: String, token: String = "", vararg form: Pair<String, String>): Pair<Int, JSONObject> {
    val c = URL(ShopApi.server.baseUrl() + "/" + path).openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    // The token is sent as the raw header value, empty by default.
    c.setRequestProperty("Authorization", token)
    c.outputStream.use { out ->
        out.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
    }
    val code = c.responseCode
    // The body is read from errorStream for codes of 400 and above because HttpURLConnection's
    // inputStream throws on them; either body must be JSON or JSONObject throws.
    return code to JSONObject((if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText())
}

/** The customer the server gives for these credentials, or null when it refuses them. */
internal fun serverCustomer(login: String, password: String): JSONObject? =
    api("customers/signin", "", "email_phone" to login, "passwd" to password)
        .let { if (it.first == 200) it.second.getJSONObject("customer") else null }

/**
 * Counts only accounts of the app's own type.
 */
internal fun storedAccounts() = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(ACCOUNT_TYPE)

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @Test
    fun signInWithPhoneStoresCustomerTokenAndAccount() {
        startAsGuest()
        // A phone number works as the login as well as an email.
        val next = signIn("600111222", "sushi1234")
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The flag is tested bitwise, since the intent may carry other flags too.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("ana@example.com", Customer.actual.email)
        assertTrue(Customer.actual.authToken.isNotEmpty())
        val account = storedAccounts().single()
        assertEquals("1", account.name)
        val am = AccountManager.get(RuntimeEnvironment.getApplication())
        // The token kept in AccountManager must equal the one held in memory.
        assertEquals(Customer.actual.authToken, am.peekAuthToken(account, "customer"))
        // the start's and the sign-in's calls all went through one request queue: four network threads
        assertEquals(4, Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher })
    }

    @Test
    fun signInWrongPasswordShowsServerErrorAndFieldChecks() {
        startAsGuest()
        val a = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        a.type(R.id.etEmailOrPhone, "ana@example.com")
        a.type(R.id.etPassword, "mala")
        a.tap(R.id.tvSendEnabled)
        // ifEmpty turns the empty error text into null, so await waits until the server's message
        // is shown.
        ShopApi.await { a.text(R.id.errorPasswd).ifEmpty { null } }
        assertEquals("Wrong password", a.text(R.id.errorPasswd))
        assertTrue(a.shown(R.id.tvSendEnabled))
        // A refused sign-in starts no activity and stores no account.
        assertNull(org.robolectric.Shadows.shadowOf(a).nextStartedActivity)
        assertEquals(0, storedAccounts().size)

        val empty = a.getString(R.string.activity_login_email_phone_empty)
        val invalid = a.getString(R.string.activity_login_email_phone_invalid)
        // Each input with its expected error: eight digits, an email without a domain dot and
        // twenty digits are invalid, while nine digits or a full email are accepted.
        for ((input, error) in listOf("" to empty, "60011122" to invalid, "ana@example" to invalid,
                "12345678901234567890" to invalid, "600111222" to null, "ana@example.com" to null)) {
            a.requireViewById<EditText>(R.id.etEmailOrPhone).error = null
            a.type(R.id.etEmailOrPhone, input)
            assertEquals(input, error, a.fieldError(R.id.etEmailOrPhone))
            // The enabled and disabled send buttons are two views toggled opposite to each other.
            assertEquals(input, error == null, a.shown(R.id.tvSendEnabled))
            assertEquals(input, error != null, a.shown(R.id.tvSendDisabled))
        }
        // An empty password disables sending even though the login is valid.
        a.type(R.id.etPassword, "")
        assertEquals(a.getString(R.string.activity_sign_up_password_empty), a.fieldError(R.id.etPassword))
        assertFalse(a.shown(R.id.tvSendEnabled))
    }

    @Test
    fun signUpFromWelcomeCreatesCustomerAndSignsIn() {
        startAsGuest()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.tap(R.id.tvWelcomeSignUp)
        // Robolectric records the intent without starting the activity, so it is launched by hand.
        val a = ShopApi.launch<SignUpActivity>(ShopApi.nextStarted(welcome))
        a.type(R.id.etEmail, "nueva@example.com")
        a.type(R.id.etPhone, "611222333")
        a.type(R.id.etPassword, "clave5")
        a.tap(R.id.tvSendEnabled)
        // A successful sign-up goes straight to MainActivity with no separate sign-in.
        val next = ShopApi.nextStarted(a)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("nueva@example.com", Customer.actual.email)
        assertTrue(Customer.actual.id != 0 && Customer.actual.authToken.isNotEmpty())
        // The stored account is named by the customer's numeric id.
        assertEquals(Customer.actual.id.toString(), storedAccounts().single().name)
        // Signing in with the new credentials shows the server saved the phone typed on the form.
        assertEquals("611222333", serverCustomer("nueva@example.com", "clave5")!!.getString("phone"))
    }

    @Test
    fun signUpTakenEmailShowsServerErrorAndFieldChecks() {
        startAsGuest()
        val a = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        a.type(R.id.etEmail, "ana@example.com")
        a.type(R.id.etPhone, "611222333")
        a.type(R.id.etPassword, "clave5")
        a.tap(R.id.tvSendEnabled)
        ShopApi.await { a.text(R.id.errorEmail).ifEmpty { null } }
        // The server's message is shown as sent, and sending stays enabled for another try.
        assertEquals("This email is already registered", a.text(R.id.errorEmail))
        assertTrue(a.shown(R.id.tvSendEnabled))
        assertEquals(0, storedAccounts().size)

        for ((input, error) in listOf("" to R.string.activity_sign_up_email_empty,
                "nueva@" to R.string.activity_sign_up_email_invalid, "nueva@example.com" to null)) {
            a.requireViewById<EditText>(R.id.etEmail).error = null
            a.type(R.id.etEmail, input)
            assertEquals(input, error?.let { a.getString(it) }, a.fieldError(R.id.etEmail))
            assertEquals(input, error == null, a.shown(R.id.tvSendEnabled))
        }
        for ((input, error) in listOf("" to R.string.activity_sign_up_password_empty,
                "abcd" to R.string.activity_sign_up_five_chars, "abcde" to null)) {
            a.requireViewById<EditText>(R.id.etPassword).error = null
            a.type(R.id.etPassword, input)
            assertEquals(input, error?.let { a.getString(it) }, a.fieldError(R.id.etPassword))
            assertEquals(input, error == null, a.shown(R.id.tvSendEnabled))
        }
    }

    @Test
    fun forgottenPasswordConfirmsKnownEmailAndShowsServerErrorOtherwise() {
        startAsGuest()
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        signIn.tap(R.id.tvForgotPassword)
        val a = ShopApi.launch<ForgotPasswordActivity>(ShopApi.nextStarted(signIn))
        // Sending is hidden until a valid email has been typed.
        assertFalse(a.shown(R.id.tvSendEnabled))
        a.type(R.id.etEmail, "")
        assertEquals(a.getString(R.string.activity_sign_up_email_empty), a.fieldError(R.id.etEmail))
        a.type(R.id.etEmail, "nadie@")
        assertEquals(a.getString(R.string.activity_sign_up_email_invalid), a.fieldError(R.id.etEmail))
        assertFalse(a.shown(R.id.tvSendEnabled))

        a.type(R.id.etEmail, "nadie@example.com")
        a.tap(R.id.tvSendEnabled)
        // An unknown email gets the server's error text, not a dialog.
        ShopApi.await { a.text(R.id.errorEmail).ifEmpty { null } }
        assertEquals("No account with this email", a.text(R.id.errorEmail))
        assertTrue(a.shown(R.id.tvSendEnabled))

        a.type(R.id.etEmail, "ana@example.com")
        a.tap(R.id.tvSendEnabled)
        // getLatestDialog is null until the dialog is built, so await waits for it.
        val dialog = ShopApi.await { ShadowDialog.getLatestDialog() as AlertDialog? }
        assertTrue(dialog.isShowing)
        dialog.requireViewById<View>(R.id.tvOpenEmail).performClick()
        val mail = ShopApi.nextStarted(a)
        // The dialog's button asks for the device's email app by category, not for a specific app.
        assertEquals(Intent.ACTION_MAIN, mail.action)
        assertTrue(mail.hasCategory(Intent.CATEGORY_APP_EMAIL))
    }

    @Test
    fun logOutReturnsToWelcomeClearsAccountAndTellsServer() {
        startAsGuest()
        val main = accountTab(signIn())
        val token = Customer.actual.authToken
        // Gives the order an address so the test can check that log out clears it.
        ActualOrder.actual.address = Customer.actual.adresses[0]
        main.tap(R.id.tvCloseSession)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Log out runs only after the confirmation dialog's accept button.
        dialog.requireViewById<View>(R.id.acceptButton).performClick()
        val next = ShopApi.nextStarted(main)
        assertEquals(WelcomeActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The customer is reset only after the asynchronous log out, so the test waits for id 0.
        ShopApi.await { if (Customer.actual.id == 0) true else null }
        assertEquals("", Customer.actual.authToken)
        assertEquals(0, storedAccounts().size)
        assertNull(ActualOrder.actual.address)
        // the session is closed on the server: its token no longer opens one
        assertEquals(404, api("customers/close-session", token).first)
        // Closing the session leaves the customer on the server, still able to sign in.
        assertNotNull(serverCustomer("ana@example.com", "sushi1234"))
    }
}
