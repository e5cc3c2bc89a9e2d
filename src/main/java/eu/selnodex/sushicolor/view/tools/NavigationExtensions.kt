package eu.selnodex.sushicolor.view.tools

import android.content.Context
import android.content.Intent
import android.util.SparseArray

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Process-wide tab state of the main shop.
 */
class NavigationExtensions {
    companion object {
        /**
         * Set by code right before it selects a bottom tab for the user (a drawer row, a
         * notification, the order screen, back). The next tab selection consumes it: it closes the
         * drawer and, when that tab is already the selected one, rebuilds the tab so it shows what
         * the caller prepared (for example TabMenuFragment.category).
         */
        var OPEN_MENU: Boolean = false
    }
}

/**
 * Gives every tab of the bottom bar its own NavHostFragment (one per graph in navGraphIds, each
 * keeping its own back stack) inside containerId, and shows the one of the selected item. A menu
 * item's id must equal the root id of its graph. The returned LiveData holds the NavController
 * of the selected tab. Selecting the selected tab again pops it to its start destination.
 * context is the hosting activity; the tabs need nothing from it beyond fragmentManager.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent,
    drawerLayout: DrawerLayout,
    context: Context
): LiveData<NavController> = setupTabs(navGraphIds, fragmentManager, containerId, drawerLayout,
    takeOpenMenu = { NavigationExtensions.OPEN_MENU.also { NavigationExtensions.OPEN_MENU = false } })

/**
 * The tabs of both shops. takeOpenMenu reads and clears the shop's OPEN_MENU request;
 * takesItem may act on an item instead of showing a tab (it returns true when it did);
 * onTabSelected is told the tag of the tab shown, first the initial one.
 */
internal fun BottomNavigationView.setupTabs(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    drawerLayout: DrawerLayout,
    takeOpenMenu: () -> Boolean,
    takesItem: (Int) -> Boolean = { false },
    onTabSelected: (String?) -> Unit = {}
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

    var selectedItemTag = graphIdToTagMap.get(this.selectedItemId)
    onTabSelected(selectedItemTag)

    setOnNavigationItemSelectedListener { item ->
        // No fragment transaction may run once the state has been saved; the selection is refused.
        if (takesItem(item.itemId) || fragmentManager.isStateSaved) {
            false
        } else {
            val newlySelectedItemTag = graphIdToTagMap.get(item.itemId)
            if (newlySelectedItemTag != null && selectedItemTag != newlySelectedItemTag) {
                if (takeOpenMenu()) drawerLayout.closeDrawers()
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

                selectedItemTag = newlySelectedItemTag
                onTabSelected(selectedItemTag)
                selectedNavController.value = selectedFragment.navController
                true
            } else {
                false
            }
        }
    }

    setupItemReselected(graphIdToTagMap, fragmentManager, drawerLayout, takeOpenMenu)

    return selectedNavController
}

/**
 * Reselecting the shown tab pops it to its start destination. When code asked for the tab
 * (the shop's OPEN_MENU), the tab's views are also built again, because its fragments
 * read what the caller prepared only when their views are created.
 */
private fun BottomNavigationView.setupItemReselected(
    graphIdToTagMap: SparseArray<String>,
    fragmentManager: FragmentManager,
    drawerLayout: DrawerLayout,
    takeOpenMenu: () -> Boolean
) {
    setOnNavigationItemReselectedListener { item ->
        val newlySelectedItemTag = graphIdToTagMap.get(item.itemId) ?: return@setOnNavigationItemReselectedListener
        val selectedFragment = fragmentManager.findFragmentByTag(newlySelectedItemTag) as NavHostFragment
        val navController = selectedFragment.navController
        val rebuild = takeOpenMenu()
        if (rebuild) drawerLayout.closeDrawers()
        navController.popBackStack(navController.graph.startDestination, false)
        if (rebuild && !fragmentManager.isStateSaved) {
            // Two transactions: a detach and an attach in one transaction cancel out.
            fragmentManager.beginTransaction().detach(selectedFragment).commitNow()
            fragmentManager.beginTransaction().attach(selectedFragment).commitNow()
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
