/*
 * Hosts either CityTheMostFragment or CityCategoriesListFragment in flContainer, chosen from the
 * companion category that other code sets before this view is created. Category id 0 selects the
 * "most" fragment. Any other id first has its id, subCategory and image copied into
 * CityCategoriesListFragment's companion. After either choice the selection is reset, so a later
 * view creation without a new selection starts from a default Category.
 */
package eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Category

/**
 * Tabs menu container fragment.
 */
class CityTabMenuFragment : Fragment() {

    /**
     * Kept per instance and created lazily, so view recreation reuses the same child fragment.
     */
    private var categoriesListFragment: CityCategoriesListFragment? = null
    private var theMostFragment: CityTheMostFragment? = null

    companion object {
        var category = Category()
        var subCategory = 0
        var actualFragmentSelected: Fragment? = null
        private var oldCategory: Category? = null

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_city_menu, container, false)
        // Throws if the order's products value is null. The end-order view is only shown here,
        // never hidden.
        if (ActualOrder.actual.products.value!!.isNotEmpty()) {
            requireActivity().findViewById<TextView>(R.id.tvEndOrder).visibility = View.VISIBLE
        }
        if (isTheMostFragmentSelected()) {
            if (theMostFragment == null) theMostFragment = CityTheMostFragment()
            setFragment(theMostFragment!!)
            actualFragmentSelected = theMostFragment
        } else {
            if (categoriesListFragment == null) categoriesListFragment = CityCategoriesListFragment()
            ///We always update the CityCategoriesListFragment category,
            ////Because we already check if the categories changed previously.
            changeCategoriesListFragmentSelectedCategory()
            setFragment(categoriesListFragment!!)
            actualFragmentSelected = categoriesListFragment
        }
        updateLastCategoryAndRemoveActual()
        return view
    }

    private fun isTheMostFragmentSelected() = category.id == 0

    private fun setFragment(fragment: Fragment) {
        // Uses the parent manager and adds to the back stack on every call, so each view creation
        // pushes a new entry.
        parentFragmentManager
            .beginTransaction()
            .replace(R.id.flContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun updateLastCategoryAndRemoveActual() {
        // Must run after the fragment choice, which reads category and subCategory.
        oldCategory = category.copy()
        category = Category()
        subCategory = 0
    }

    private fun changeCategoriesListFragmentSelectedCategory() {
        // Stored as strings; CityCategoriesListFragment parses them back with toInt.
        CityCategoriesListFragment.CATEGORY_ID = category.id.toString()
        CityCategoriesListFragment.SUB_CATEGORY_ID = subCategory.toString()
        CityCategoriesListFragment.IMAGE_CATEGORY = category.image
    }
}
