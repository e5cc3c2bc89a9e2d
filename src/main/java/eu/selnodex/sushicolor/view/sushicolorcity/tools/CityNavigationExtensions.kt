package eu.selnodex.sushicolor.view.sushicolorcity.tools

import android.app.Activity
import android.content.Intent
import android.util.SparseArray

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.view.activities.MainActivity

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
): LiveData<NavController> {

    // Graph root id (= menu item id) -> tag of that tab's NavHostFragment
    val graphIdToTagMap = SparseArray<String>()
    val selectedNavController = MutableLiveData<NavController>()

    navGraphIds.forEachIndexed { index, navGraphId ->
        val fragmentTag = getFragmentTag(index)
        // An existing host (after a restore) is reused, so its back stack survives.
        val navHostFragment = obtainNavHostFragment(fragmentManager, fragmentTag, navGraphId, containerId)
        val graphId = navHostFragment.navController.graph.id
        graphIdToTagMap.put(graphId, fragmentTag)

        // Only the selected item's host stays attached.
        if (this.selectedItemId == graphId) {
            selectedNavController.value = navHostFragment.navController
            attachNavHostFragment(fragmentManager, navHostFragment)
        } else {
            detachNavHostFragment(fragmentManager, navHostFragment)
        }
    }

    // A new activity starts from its own selected tab, not from an earlier activity's.
    CityNavigationExtensions.actualTabSelected = graphIdToTagMap.get(this.selectedItemId)

    setOnNavigationItemSelectedListener { item ->
        if (item.itemId == R.id.exit) {
            leaveCityShop(mainActivity)
            false
        } else if (fragmentManager.isStateSaved) {
            // No fragment transaction may run once the state has been saved; the selection is
            // refused.
            false
        } else {
            val newlySelectedItemTag = graphIdToTagMap.get(item.itemId)
            if (newlySelectedItemTag != null && CityNavigationExtensions.actualTabSelected != newlySelectedItemTag) {
                consumeOpenMenu(drawerLayout)
                val selectedFragment = fragmentManager.findFragmentByTag(newlySelectedItemTag) as NavHostFragment

                // Show the selected tab and detach all the others; a detached tab keeps its back
                // stack and builds its views again when it is attached.
                val transaction = fragmentManager.beginTransaction()
                    .attach(selectedFragment)
                    .setPrimaryNavigationFragment(selectedFragment)
                for (i in 0 until graphIdToTagMap.size()) {
                    val fragmentTag = graphIdToTagMap.valueAt(i)
                    if (fragmentTag != newlySelectedItemTag) {
                        transaction.detach(fragmentManager.findFragmentByTag(fragmentTag)!!)
                    }
                }
                transaction.setReorderingAllowed(true).commit()

                CityNavigationExtensions.lastTabSelected = CityNavigationExtensions.actualTabSelected
                CityNavigationExtensions.actualTabSelected = newlySelectedItemTag
                selectedNavController.value = selectedFragment.navController
                true
            } else {
                false
            }
        }
    }

    setupItemReselected(graphIdToTagMap, fragmentManager, drawerLayout)

    // A deep link in the launch intent selects the tab whose graph handles it.
    setupDeepLinks(navGraphIds, fragmentManager, containerId, intent)

    return selectedNavController
}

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

/**
 * Reselecting the shown tab pops it to its start destination. When code asked for the tab
 * (CityNavigationExtensions.OPEN_MENU), the tab's views are also built again, because its
 * fragments read what the caller prepared only when their views are created.
 */
private fun BottomNavigationView.setupItemReselected(
    graphIdToTagMap: SparseArray<String>,
    fragmentManager: FragmentManager,
    drawerLayout: DrawerLayout
) {
    setOnNavigationItemReselectedListener { item ->
        val newlySelectedItemTag = graphIdToTagMap.get(item.itemId) ?: return@setOnNavigationItemReselectedListener
        val selectedFragment = fragmentManager.findFragmentByTag(newlySelectedItemTag) as NavHostFragment
        val navController = selectedFragment.navController
        val rebuild = CityNavigationExtensions.OPEN_MENU
        consumeOpenMenu(drawerLayout)
        navController.popBackStack(navController.graph.startDestination, false)
        if (rebuild && !fragmentManager.isStateSaved) {
            // Two transactions: a detach and an attach in one transaction cancel out.
            fragmentManager.beginTransaction().detach(selectedFragment).commitNow()
            fragmentManager.beginTransaction().attach(selectedFragment).commitNow()
        }
    }
}

private fun consumeOpenMenu(drawerLayout: DrawerLayout) {
    if (CityNavigationExtensions.OPEN_MENU) {
        CityNavigationExtensions.OPEN_MENU = false
        drawerLayout.closeDrawers()
    }
}

private fun BottomNavigationView.setupDeepLinks(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
) {
    navGraphIds.forEachIndexed { index, navGraphId ->
        val fragmentTag = getFragmentTag(index)
        val navHostFragment = obtainNavHostFragment(fragmentManager, fragmentTag, navGraphId, containerId)
        if (navHostFragment.navController.handleDeepLink(intent)
            && selectedItemId != navHostFragment.navController.graph.id
        ) {
            this.selectedItemId = navHostFragment.navController.graph.id
        }
    }
}

private fun detachNavHostFragment(fragmentManager: FragmentManager, navHostFragment: NavHostFragment) {
    fragmentManager.beginTransaction()
        .detach(navHostFragment)
        .commitNow()
}

private fun attachNavHostFragment(fragmentManager: FragmentManager, navHostFragment: NavHostFragment) {
    fragmentManager.beginTransaction()
        .attach(navHostFragment)
        .setPrimaryNavigationFragment(navHostFragment)
        .commitNow()
}

private fun obtainNavHostFragment(
    fragmentManager: FragmentManager,
    fragmentTag: String,
    navGraphId: Int,
    containerId: Int
): NavHostFragment {
    val existingFragment = fragmentManager.findFragmentByTag(fragmentTag) as NavHostFragment?
    existingFragment?.let { return it }

    val navHostFragment = NavHostFragment.create(navGraphId)
    fragmentManager.beginTransaction()
        .add(containerId, navHostFragment, fragmentTag)
        .commitNow()
    return navHostFragment
}

private fun getFragmentTag(index: Int) = "bottomNavigation#$index"
