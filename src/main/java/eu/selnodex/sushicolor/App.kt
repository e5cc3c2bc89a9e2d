/*
 * Initializes process-wide state when the application starts: private shared preferences with one
 * shared editor, the application context, Firebase with messaging auto-init, and the Stripe
 * payment configuration. The companion's lateinit fields are set only in onCreate, so reading them
 * before it runs throws.
 */
package eu.selnodex.sushicolor

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.stripe.android.PaymentConfiguration

class App : Application() {
    companion object {
        lateinit var context: Context

        /**
         * Only the value "1" makes isSushicolorShop true; Banner.all reads it to choose its list.
         */
        var shopId: String = "1"

        fun isSushicolorShop(): Boolean {
            return shopId == "1"
        }

        var productShopIdFromProductDetail = ""

        var isModalShowed = false

        lateinit var appPref: SharedPreferences
        lateinit var appPrefEdit: SharedPreferences.Editor
    }
    override fun onCreate() {
        super.onCreate()
        appPref = getSharedPreferences("appPref", Context.MODE_PRIVATE)
        appPrefEdit = appPref.edit()
        context = applicationContext

        // Firebase's content provider does not run everywhere (not under Robolectric): start it here.
        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        PaymentConfiguration.init(applicationContext, "YOUR_STRIPE_PUBLISHABLE_KEY");

    }
}
