package eu.selnodex.sushicolor.view.sushicolorcity.tools

import android.app.Activity
import android.content.Intent

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.navigation.NavController

import com.google.android.material.bottomnavigation.BottomNavigationView

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.tools.setupTabs

/**
 * Process-wide tab and menu state. setupWithNavController below sets actualTabSelected afresh for
 * each activity and consumes OPEN_MENU.
 */
class CityNavigationExtensions {
    companion object {
        var actualTabSelected: String? = null
        var lastTabSelected: String? = null
        var OPEN_MENU: Boolean = false
    }
}

/**
 * City twin of view.tools.setupWithNavController: one NavHostFragment per tab graph
 * (city_menu, city_order, exit) inside containerId, the selected one attached, its NavController
 * in the returned LiveData. A menu item's id must equal the root id of its graph. The exit item
 * is never selected: it leaves the City shop for MainActivity with shop "1", as the drawer's
 * change-shop button does. CityNavigationExtensions.OPEN_MENU is consumed as in the main shop, and
 * actualTabSelected/lastTabSelected hold the tags of the current and the previous tab.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent,
    drawerLayout: DrawerLayout,
    mainActivity: Activity
): LiveData<NavController> =
    setupTabs(navGraphIds, fragmentManager, containerId, drawerLayout,
        takeOpenMenu = { CityNavigationExtensions.OPEN_MENU.also { CityNavigationExtensions.OPEN_MENU = false } },
        takesItem = { itemId -> (itemId == R.id.exit).also { if (it) leaveCityShop(mainActivity) } },
        onTabSelected = { tag ->
            CityNavigationExtensions.lastTabSelected = CityNavigationExtensions.actualTabSelected
            CityNavigationExtensions.actualTabSelected = tag
        })

/**
 * Back to the main shop: MainActivity is brought to the front (it is normally right below this
 * activity) or started, and this activity finishes.
 */
private fun leaveCityShop(mainActivity: Activity) {
    App.shopId = "1"
    mainActivity.startActivity(
        Intent(mainActivity, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
    mainActivity.finish()
}
