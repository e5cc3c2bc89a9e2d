/*
 * Runs the main screen: a side drawer, a bottom navigation bar backed by five navigation graphs,
 * and a badge for the current order. onCreate styles the window, starts notification listening and
 * builds the drawer toggle. On a fresh start it wires the bottom bar itself; after recreation,
 * onRestoreInstanceState does this once the bar has restored its selected item. onCreate then
 * routes the launch intent and may jump straight to CityMainActivity. onResume resets the shop,
 * subscribes to the order's products and sets up the logo dialog, all through globals shared with
 * other screens such as App.shopId, NavigationExtensions.OPEN_MENU and ActualOrder.actual.
 */
package eu.selnodex.sushicolor.view.activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController

import com.google.gson.Gson

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Notification
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.plugings.NotificationsService
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.tools.NavigationExtensions
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.setupWithNavController
import eu.selnodex.sushicolor.view.tools.toHtmlSpan

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dialog_brand_change.view.*

import org.jetbrains.anko.startActivity

class MainActivity : AppCompatActivity() {

    /**
     * LiveData returned by setupWithNavController, whose value follows the selected tab; it stays
     * null until setupBottomNavigationBar runs, so up and back navigation must tolerate that.
     */
    private var currentNavController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // NavigationBar
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))

        // Registered here and again in every onResume.
        NotificationsService.listenNotifications(this)

        // Set the toolbar
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            my_toolbar,
            R.string.nav_app_bar_open_drawer_description,
            R.string.nav_app_bar_open_drawer_description
        )
        drawer_layout.addDrawerListener(toggle)
        // Hides the toolbar's drawer icon while the listener still follows the drawer's open and
        // closed state.
        toggle.isDrawerIndicatorEnabled = false
        toggle.syncState()

        // Now connect NavigationController with the BottomNavigationBar
        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        } /* Else, need to wait for onRestoreInstanceState */

        // An intent with action "Notification" must carry a "notification" JSON string; the
        // non-null assertions throw if it is missing, unlike the lenient branch below.
        if (intent != null && intent.action != null && intent.action.equals("Notification")) {
            val json = intent.extras!!.getString("notification")!!
            val notificationObtained: Notification =
                Gson().fromJson(json, Notification::class.java)
            NotificationsService.processNotification(this, notificationObtained)
        } else if (intent != null && intent.extras != null) {
            // A "type" extra takes precedence over a "notification" extra, and only
            // SignInActivity.TYPE_ORDER is acted on: it raises the shared flag and switches to the
            // order tab.
            if (intent.hasExtra("type")) {
                if (intent.extras!!.getInt("type") == SignInActivity.TYPE_ORDER) {
                    NavigationExtensions.OPEN_MENU = true

                    val navigation = findViewById<AppBottomNavigationView>(R.id.bottom_nav)
                    navigation.selectedItemId = R.id.order
                }
            } else if (intent.hasExtra("notification")) {
                // A missing or null string is skipped here, so nothing is parsed or processed.
                val json = intent.extras!!.getString("notification")
                val notificationObtained =
                    json?.let { Gson().fromJson(it, Notification::class.java) as Notification }
                if (notificationObtained != null) {
                    NotificationsService.processNotification(this, notificationObtained)
                }
            }
        }

        // A pending QR link opens the city screen only when the city brand is available. The flag
        // is cleared so this runs once, and the order is stored with shop "3" and the restaurant
        // order type before the activity starts.
        if (Customer.sushicolorCityState.available && AppSharedPreferences.isQrLink) {
            Toast.makeText(this, R.string.table_selected, Toast.LENGTH_LONG).show()
            App.shopId = "3"
            ActualOrder.actual.orderType = BuildConfig.ORDER_TYPE_RESTAURANT
            AppSharedPreferences.storeOrder()
            AppSharedPreferences.storeIsQrLink(false)
            startActivity<CityMainActivity>()
        }
        // Shows the brand dialog at most once, while App.isModalShowed is still false.
        showModal()
    }

    override
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Now that BottomNavigationBar has restored its instance state
        // and its selectedItemId, we can proceed with setting up the
        // BottomNavigationBar with Navigation
        setupBottomNavigationBar()
    }

    /**
     * Each graph id pairs with a bottom bar item; the returned LiveData is what back and up
     * navigation read.
     */
    private fun setupBottomNavigationBar() {
        val navGraphIds = listOf(
            R.navigation.menu,
            R.navigation.search,
            R.navigation.offers,
            R.navigation.account,
            R.navigation.order
        )

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottom_nav.setupWithNavController(
            navGraphIds = navGraphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.nav_host_container,
            intent = intent,
            drawerLayout = drawer_layout,
            context = this
        )

        currentNavController = controller
    }

    override
    fun onSupportNavigateUp(): Boolean {
        // Returns false when no controller has been set up yet or it has no current value.
        return currentNavController?.value?.navigateUp() ?: false
    }

    /**
     * Back closes the drawer first. On the destination labelled "Carta" it finishes the activity;
     * on any other destination it returns to the menu tab instead of popping inside the current
     * graph.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(llDrawerList)) {
            drawer_layout.closeDrawer(llDrawerList)
        } else {
            val currentDestination = currentNavController?.value?.currentDestination

            if (currentDestination?.label == "Carta") {
                finish()
            } else {
                NavigationExtensions.OPEN_MENU = true
                bottom_nav.selectedItemId = R.id.menu
            }
        }
    }

    override
    fun onResume() {
        super.onResume()

        // Every resume resets the shop to "1", so returning from CityMainActivity, which set "3",
        // switches back before the shop button is refreshed.
        App.shopId = "1"
        llMenu.setShopButton()

        NotificationsService.listenNotifications(this)

        // One-shot hand-off: any non-empty value is cleared after use, and only "3" opens the city
        // screen.
        if (App.productShopIdFromProductDetail.isNotEmpty()) {
            if (App.productShopIdFromProductDetail == "3") {
                startActivity<CityMainActivity>()
            }
            App.productShopIdFromProductDetail = ""
        }

        // Check when we have something on the order to change color. The observer of the
        // previous resume is removed first, so only one stays.
        ActualOrder.actual.products.removeObservers(this)
        // The badge shows the sum of the product quantities. For example, quantities 2 and 3 give
        // a badge of 5; an empty list hides the badge and the end-order button.
        ActualOrder.actual.products.observe(this, Observer {
            val menuOrderBadge = bottom_nav.getOrCreateBadge(R.id.order)
            var totalQuantity = 0

            if (it.isNotEmpty()) {
                // Set the button to end order
                if (bottom_nav.selectedItemId != R.id.order) {
                    tvEndOrder.visibility = View.VISIBLE
                    tvEndOrder.setOnClickListener {
                        bottom_nav.selectedItemId = R.id.order
                    }
                }

                // Change color if the order is not empty
                menuOrderBadge.backgroundColor = resources.getColor(R.color.morado)

                menuOrderBadge.isVisible = true
                for (product in it) totalQuantity += product.quantity
                // A non-empty list whose quantities are all 0 still hides the badge.
                menuOrderBadge.setVisible(totalQuantity != 0, false)
                menuOrderBadge.number = totalQuantity
            } else {

                // Hide the badge if the order is empty
                menuOrderBadge.setVisible(false, false)
                menuOrderBadge.number = 0
                tvEndOrder.visibility = View.GONE
            }
        })

        // The order status link is shown only for a signed-in customer (id not 0) whose last order
        // exists and has not expired.
        if (Customer.actual.id != 0) {
            if (Customer.actual.lastOrder != null) {
                llMenu.findViewById<LinearLayout>(R.id.seeState).visibility =
                    if (Customer.actual.isLastOrderExpired()) View.GONE else View.VISIBLE
            } else {
                llMenu.findViewById<LinearLayout>(R.id.seeState).visibility = View.GONE
            }
        } else {
            llMenu.findViewById<LinearLayout>(R.id.seeState).visibility = View.GONE
        }

        // Tapping the logo shows the same dialog as showModal without the once-only flag. The
        // dialog needs an auth token, but the shop button is refreshed whenever the city brand is
        // available.
        ivIsotype.setOnClickListener {
            if (Customer.sushicolorCityState.available) {
                if (Customer.actual.authToken.isNotEmpty()) {
                    val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_brand_change, null)
                    mDialogView.textView1.text = getString(R.string.modal_brand_text1).toHtmlSpan()
                    mDialogView.textView2.text = getString(R.string.modal_brand_text2).toHtmlSpan()
                    mDialogView.textView3.text = getString(R.string.modal_brand_text3).toHtmlSpan()

                    val mBuilder = AlertDialog.Builder(this)
                        .setView(mDialogView)
                        .setCancelable(true)
                    val mAlertDialog = mBuilder.show()
                    // White background inset by 56 pixels on every side.
                    mAlertDialog.window!!.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.WHITE), 56))
                    mDialogView.ivSushicolor.setOnClickListener {
                        mAlertDialog.dismiss()
                    }

                    // Choosing the city brand sets shop "3" before starting CityMainActivity; the
                    // next onResume here sets it back to "1".
                    mDialogView.ivSushicolorCity.setOnClickListener {
                        mAlertDialog.dismiss()
                        App.shopId = "3"
                        startActivity<CityMainActivity>()
                    }
                }
                llMenu.setShopButton()
            }
        }
    }

    /**
     * Sets the flag before showing, so recreation does not repeat the dialog. The flag is only set
     * when an auth token exists, so a signed-out customer can still get the dialog later, while
     * the shop button is refreshed either way.
     */
    private fun showModal() {
        if (!App.isModalShowed && Customer.sushicolorCityState.available) {
            if (Customer.actual.authToken.isNotEmpty()) {
                App.isModalShowed = true
                val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_brand_change, null)
                mDialogView.textView1.text = getString(R.string.modal_brand_text1).toHtmlSpan()
                mDialogView.textView2.text = getString(R.string.modal_brand_text2).toHtmlSpan()
                mDialogView.textView3.text = getString(R.string.modal_brand_text3).toHtmlSpan()

                val mBuilder = AlertDialog.Builder(this)
                    .setView(mDialogView)
                    .setCancelable(true)
                val mAlertDialog = mBuilder.show()
                mAlertDialog.window!!.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.WHITE), 56))
                mDialogView.ivSushicolor.setOnClickListener {
                    mAlertDialog.dismiss()
                }

                mDialogView.ivSushicolorCity.setOnClickListener {
                    mAlertDialog.dismiss()
                    App.shopId = "3"
                    startActivity<CityMainActivity>()
                }
            }
            llMenu.setShopButton()
        }
    }
}
