/*
 * Hosts the menu tab and swaps a child fragment into fl_fragment_container, based on the selection
 * held in the companion object, which is shared by all instances. A category id of 0 shows
 * TheMostFragment. Any other id first copies the id, subcategory and image into
 * CategoriesListFragment's static fields, then shows the list. After every view creation, the
 * selection is saved to oldCategory and reset to a default Category with subCategory 0.
 */
package eu.selnodex.sushicolor.view.fragments.menu_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Category

/**
 * @property categoriesListFragment A variable to store the instance of category list fragment.
 */
class TabMenuFragment : Fragment() {

	private var categoriesListFragment: CategoriesListFragment? = null
	/**
	 * Cached per instance like categoriesListFragment, so repeated view creations on the same
	 * instance reuse one child object.
	 */
	private var theMostFragment: TheMostFragment? = null

	/**
	 * @property subCategory The current subcategory of the menu page.
	 * @property category The current category selected.
	 * @property oldCategory The category previously selected.
	 */
	companion object {
		/**
		 * Holds whichever child was shown by the latest onCreateView.
		 */
		var actualFragmentSelected: Fragment? = null
		var subCategory: Int = 0
		private var oldCategory: Category? = null
		var category: Category = Category()

	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.fragment_menu, container, false)

		// The choice depends only on category.id. After the reset below, a new Category() decides
		// the next creation unless category is assigned again.
		if (this.isTheMostFragmentSelected()) {
			if (theMostFragment == null) {
				theMostFragment = TheMostFragment()
			}

			this.setFragment(theMostFragment!!)
			actualFragmentSelected = theMostFragment

		} else {
			if (categoriesListFragment == null) {
				categoriesListFragment = CategoriesListFragment()
			}

			this.changeCategoriesListFragmentSelectedCategory()
			this.setFragment(categoriesListFragment!!)
			actualFragmentSelected = categoriesListFragment
		}
		this.updateLastCategoryAndRemoveActual()
		return view
	}

	private fun isTheMostFragmentSelected(): Boolean {
		return category.id == 0
	}

	private fun setFragment(fragment: Fragment) {
		// Each switch is added to the back stack, so pressing back undoes it and returns to the
		// previously shown child.
		parentFragmentManager.beginTransaction().replace(R.id.fl_fragment_container, fragment).addToBackStack(null)
			.commit()
	}

	private fun changeCategoriesListFragmentSelectedCategory() {
		// The id values are handed over as strings.
		CategoriesListFragment.CATEGORY_ID = category.id.toString()
		CategoriesListFragment.SUB_CATEGORY_ID = subCategory.toString()
		CategoriesListFragment.IMAGE_CATEGORY = category.image
	}

	private fun updateLastCategoryAndRemoveActual(){
		// The copy is taken before the reset, so oldCategory keeps the values that were just used.
		oldCategory = category.copy()
		category = Category()
		subCategory = 0
	}
}
