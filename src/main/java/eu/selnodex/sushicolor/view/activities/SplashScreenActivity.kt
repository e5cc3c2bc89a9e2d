/*
 * Acts as the launch router. It first records whether the app was opened through a link carrying a
 * table number. Then, on a background thread, it loads an auth token for the first stored account
 * and runs the customer repository initialization. The callback picks exactly one next screen,
 * checked in this order: disabled shop, welcome on errors, update when either API version exceeds
 * 8, and finally main or welcome depending on whether data was received. Each branch returns
 * early, so that order decides which screen wins when several conditions hold.
 */
package eu.selnodex.sushicolor.view.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.services.plugings.NotificationsService
import org.jetbrains.anko.accountManager
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import org.jetbrains.anko.startActivity
import org.json.JSONObject

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the navigation bar while the splash is visible.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The shop id is set here, before the initialization call below runs.
        App.shopId = "1"
        val  accounts = accountManager.getAccountsByType("eu.selnodex.sushicolor.account")
        val  launchIntent = intent
        val  data = launchIntent.data

        // The flag is reset on every launch and is set back to true only when a mesa parameter is
        // present.
        AppSharedPreferences.storeIsQrLink(false)
        val query_mesa=data?.getQueryParameter("mesa")
        if (query_mesa!=null){
            // A link such as ?mesa=5 stores table 5 both in preferences and on the current order.
            AppSharedPreferences.storeTableQrLink(query_mesa.toInt())
            AppSharedPreferences.storeIsQrLink(true)

            ActualOrder.actual.tableNumber= query_mesa.toInt()
        }

        // blockingGetAuthToken blocks, so this whole block runs off the main thread.
        doAsync {

            if (accounts.isNotEmpty())
                // Only the first account of this type is used, and its token is assigned before
                // initialization starts.
                Customer.actual.authToken = accountManager.blockingGetAuthToken(accounts[0], "customer", true)

            CustomerRepository(context = App.context).initialization { received: Boolean, apiVersion: String, androidApiVersion: String, errors: JSONObject? ->

                if (!Customer.sushicolorState.available) {
                    // These starts use applicationContext, which is not an activity, so newTask is
                    // required; clearTask drops the splash from the back stack.
                    applicationContext.startActivity(intentFor<DisabledShopActivity>().clearTask().newTask())
                    return@initialization
                }

                // Errors send the user to welcome even when received is true.
                if (errors != null) {
                    applicationContext.startActivity(intentFor<WelcomeActivity>().clearTask().newTask())
                    return@initialization
                }

                // A newer API than this build supports requires an app update
                if (apiVersion.toInt() > 8 || androidApiVersion.toInt() > 8) {
                    startActivity<UpdateVersionActivity>()
                    // The update screen is started without clearTask, so finishAffinity closes
                    // this activity and those below it in the task.
                    finishAffinity()
                    return@initialization
                }

                if (received) {
                    val extras = launchIntent.extras
                    if (extras != null) {
                        // Both notification extras must be present; otherwise the main screen
                        // opens without a notification.
                        if (extras.getString("target") != null && extras.getString("target_elemento") != null) {
                            // Opened from a push notification: forward it to the main screen
                            val notification = NotificationsService.getNotification(
                                extras.getString("target")!!,
                                extras.getString("target_elemento")!!,
                                ""
                            )
                            applicationContext.startActivity(
                                intentFor<MainActivity>("notification" to notification.toJSON()).clearTask().newTask()
                            )
                        } else {
                            applicationContext.startActivity(intentFor<MainActivity>().clearTask().newTask())
                        }
                    } else {
                        applicationContext.startActivity(intentFor<MainActivity>().clearTask().newTask())
                    }
                } else {
                    // The account is removed when nothing was received, so the next launch skips
                    // the token fetch.
                    if (accounts.isNotEmpty()) accountManager.removeAccountExplicitly(accounts[0])
                    applicationContext.startActivity(intentFor<WelcomeActivity>().clearTask().newTask())

                }

            }
        }
    }
}
