/*
 * Hosts the city shop screen: a drawer, a bottom navigation bar backed by several navigation
 * graphs, notification handling and a badge that tracks the current order. onCreate colours the
 * window, starts listening for notifications, attaches the drawer toggle, builds the bottom
 * navigation and handles a notification intent. On a recreated activity, the bottom navigation is
 * built in onRestoreInstanceState instead. onResume resets the shop id, re-observes the order
 * products, updates drawer items and handles intent extras. currentNavController is shared by up
 * navigation and the back button.
 */
package eu.selnodex.sushicolor.view.sushicolorcity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Notification
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.plugings.NotificationsService
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.sushicolorcity.tools.CityNavigationExtensions
import eu.selnodex.sushicolor.view.sushicolorcity.tools.setupWithNavController
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.toHtmlSpan

import kotlinx.android.synthetic.main.activity_city_main.*

import org.jetbrains.anko.startActivity

class CityMainActivity : AppCompatActivity() {


    /**
     * LiveData from setupWithNavController whose value is the controller of the selected tab; null
     * until setup runs, so up navigation returns false before then.
     */
    private var currentNavController: LiveData<NavController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_city_main)

        window.statusBarColor = Color.BLACK

        window.navigationBarColor = resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))
        NotificationsService.listenNotifications(this)
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, my_toolbar,
            R.string.nav_app_bar_open_drawer_description,
            R.string.nav_app_bar_open_drawer_description
        )
        drawer_layout.addDrawerListener(toggle)

        // With the indicator disabled the toolbar shows no drawer icon, while syncState still
        // aligns the toggle with the drawer's open state.
        toggle.isDrawerIndicatorEnabled = false
        toggle.syncState()


        if (savedInstanceState == null) {
            setupBottomNavigationBar()
        } // Else, need to wait for onRestoreInstanceState
        // A "Notification" action carries a JSON Notification in the "notification" extra; the
        // double-bang operators throw if the extras or that string are absent.
        if (intent != null && intent.action != null) {
            if (intent.action == "Notification") {
                val notification =
                    Gson().fromJson(intent.extras!!.getString("notification")!!, Notification::class.java)
                NotificationsService.processNotification(this, notification)
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Now that BottomNavigationBar has restored its instance state
        // and its selectedItemId, we can proceed with setting up the
        // BottomNavigationBar with Navigation
        setupBottomNavigationBar()
    }

    /**
     * Called on first creation and when restoring state.
     */
    private fun setupBottomNavigationBar() {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav_city)

        // Each graph id is passed to setupWithNavController together with the host container, the
        // intent, the drawer and this activity.
        val navGraphIds = listOf(
            R.navigation.city_menu,
            R.navigation.city_order,
            R.navigation.exit
        )

        // Setup the bottom navigation view with a list of navigation graphs
        val controller = bottomNavigationView.setupWithNavController(
            navGraphIds = navGraphIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.city_nav_host_container,
            intent = intent,
            drawerLayout = drawer_layout,
            mainActivity = this
        )

        currentNavController = controller
    }

    override fun onSupportNavigateUp(): Boolean {
        // Delegates to the active tab's controller, so up only pops within that tab's stack.
        return currentNavController?.value?.navigateUp() ?: false
    }


    override fun onBackPressed() {
        // Back first closes the drawer, then finishes on the destination labelled "Carta", and
        // otherwise sets OPEN_MENU and switches to the city_menu tab.
        if (drawer_layout.isDrawerOpen(llDrawerList)) {
            drawer_layout.closeDrawer(llDrawerList)
        } else if (currentNavController?.value?.currentDestination?.label == "Carta") {
            finish()
        } else {
            CityNavigationExtensions.OPEN_MENU = true
            bottom_nav_city.selectedItemId = R.id.city_menu
        }
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so coming back from another screen always marks shop "3" as
        // current.
        App.shopId = "3"


        llMenu.setShopButton()

        // Called again here as well as in onCreate, so listening resumes each time the activity
        // returns to the front.
        NotificationsService.listenNotifications(this)
        // A pending shop id from a product detail is acted on once: shop "1" opens MainActivity,
        // and the value is always cleared afterwards.
        if (App.productShopIdFromProductDetail.isNotEmpty()) {
            if (App.productShopIdFromProductDetail == "1") {
                startActivity<MainActivity>()
            }
            App.productShopIdFromProductDetail = ""
        }
        // The observer of an earlier resume goes before this one is added.
        ActualOrder.actual.products.removeObservers(this)
        ActualOrder.actual.products.observe(this,
            object : Observer<ArrayList<Product>> {
                override fun onChanged(products: ArrayList<Product>) {
                    // getOrCreateBadge returns the same badge on later emissions, so its state
                    // carries over between changes.
                    val badge = bottom_nav_city.getOrCreateBadge(R.id.city_order)

                    if (!products.isEmpty()) {
                        // The end-order shortcut appears only while another tab is selected and
                        // jumps straight to the order tab.
                        if(bottom_nav_city.selectedItemId != R.id.city_order){
                            tvEndOrder.visibility = View.VISIBLE
                            tvEndOrder.setOnClickListener(object : View.OnClickListener{
                                override fun onClick(v: View?) {
                                    bottom_nav_city.selectedItemId = R.id.city_order
                                }

                            })
                        }
                        badge.backgroundColor = resources.getColor(R.color.morado)
                        badge.isVisible = true
                        // The badge shows the summed quantities, not the product count: quantities
                        // 2 and 3 give 5. A non-empty list whose quantities sum to 0 hides the
                        // badge.
                        var number = 0
                        products.forEach {
                            number += it.quantity
                        }
                        badge.setVisible(number != 0, false)
                        badge.setNumber(number)
                    } else {
                        badge.setVisible(false, false)
                        badge.setNumber(0)
                        tvEndOrder.visibility = View.GONE
                    }
                }
            }
        )


        // The seeState row shows only for a customer with a non-zero id whose last order exists
        // and has not expired; every other case hides it.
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

        // Reassigned on each resume, replacing the earlier listener rather than adding one.
        ivIsotype.setOnClickListener {

            // Creando el view del alert
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_brand_change, null)

            dialogView.findViewById<TextView>(R.id.textView1).text =
                getString(R.string.modal_brand_text1).toHtmlSpan()
            dialogView.findViewById<TextView>(R.id.textView2).text =
                getString(R.string.modal_brand_text2).toHtmlSpan()
            dialogView.findViewById<TextView>(R.id.textView3).text =
                getString(R.string.modal_brand_text3).toHtmlSpan()


            val builder = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(true)

            // show() creates and displays the dialog; its window is set up after this call, so the
            // background is applied afterwards.
            val dialog = builder.show()

            // A white background inset by 56 pixels on each side leaves a transparent margin
            // around the dialog content.
            val inset = InsetDrawable(ColorDrawable(Color.WHITE), 56)
            dialog.window!!.setBackgroundDrawable(inset)

            // Picking ivSushicolor finishes this activity, leaving whatever screen is beneath it
            // in the task; ivSushicolorCity only closes the dialog.
            dialogView.findViewById<ImageView>(R.id.ivSushicolor).setOnClickListener {
                finish()
            }

            dialogView.findViewById<ImageView>(R.id.ivSushicolorCity).setOnClickListener {
                dialog.dismiss()

            }

        }

        if(intent!=null){
            if(intent.extras!=null){
                // The extra is removed before switching, so later resumes with the same intent do
                // not jump to the order tab again.
                if(intent.hasExtra("isRepeatOrder")){
                    intent.removeExtra("isRepeatOrder")

                    bottom_nav_city?.let { bottom_nav_city.selectedItemId = R.id.city_order }

                }
            }
        }

    }


}
