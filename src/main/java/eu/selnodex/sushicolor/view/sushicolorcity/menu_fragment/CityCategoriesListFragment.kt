/*
 * Shows the products of one category as a two-column grid and keeps the loaded list in companion
 * state, so that opening the same category again reuses it without a new request.
 * CityTabMenuFragment writes CATEGORY_ID and SUB_CATEGORY_ID before this fragment is shown.
 * onCreateView and onResume compare them with oldCategoryId and oldSubCategoryId to choose one of
 * three paths: load through setUpCategoriesList, rebuild the grid from the cached products, or
 * only scroll to the sub-category. onResume records the shown ids at its end, so the next
 * comparison is against the category last displayed.
 */
package eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Toast
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader

import kotlinx.android.synthetic.main.fragment_categories_list.view.*

/**
 * Fragment showing a city category. (each products associated.)
 */
class CityCategoriesListFragment : Fragment() {

    // Rebuilt on each load or cached rebuild; onActivityResult refreshes whichever adapter is
    // current.
    private var productAdapter: ProductAdapter? = null
    companion object {
        /**
         * Shared by all instances and kept across view recreation; it holds the products of the
         * last category that loaded without error.
         */
        private var products: ArrayList<Product>? = null
        var CATEGORY_ID: String? = null
        var SUB_CATEGORY_ID: String? = null
        /**
         * Null until the first onResume, so the first view with a CATEGORY_ID set always loads.
         */
        var oldCategoryId: String? = null
        var oldSubCategoryId: String? = null
        var IMAGE_CATEGORY: String? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_categories_list, container, false)
        if (oldCategoryId != CATEGORY_ID) {
            setUpCategoriesList(view)
        } else {
            // Set up categories list
            view.rvCategories.visibility = View.VISIBLE
            view.llLoaderContainer.visibility = View.GONE
            val gridLayoutManager = GridLayoutManager(view.context, 2)
            view.rvCategories.layoutManager = gridLayoutManager
            // If products is null, for example when both ids are still null, the grid gets an
            // empty list instead of throwing.
            productAdapter = ProductAdapter(products ?: arrayListOf(), this, isGrid = true, shouldShowMenu = true)
            view.rvCategories.adapter = productAdapter
            // With 2 spans, parent-dummy, dummy and menu rows fill a whole row while a product
            // takes half, giving two products per row.
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (productAdapter!!.getItemViewType(position)) {
                        ProductAdapter.PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE, ProductAdapter.DUMMY_PRODUCT_VIEW_HOLDER_TYPE -> 2
                        ProductAdapter.PRODUCT_VIEW_HOLDER_TYPE -> 1
                        ProductAdapter.MENU_VIEW_HOLDER_TYPE -> 2
                        else -> 0
                    }
                }
            }
        }
        return view
    }

    // Both request codes only redraw the whole list. Cancelled results, results without data and
    // other codes are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                ProductViewHolder.CROSS_REQUEST -> {
                    productAdapter?.notifyDataSetChanged()
                }
                ProductViewHolder.MODIFIER_REQUEST -> {
                    productAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (oldCategoryId != CATEGORY_ID) {
            setUpCategoriesList(requireView())
        } else {
            if (oldSubCategoryId != SUB_CATEGORY_ID) {
                // Matches each product's categoryId against the sub-category parsed as an integer.
                // If products is null the result is null and no scroll happens.
                val subCategoryPosition = products?.indexOfFirst { it.categoryId == SUB_CATEGORY_ID?.toInt() }
                subCategoryPosition?.let { position ->
                    requireView().rvCategories.scrollToPosition(position)
                }
            }
        }
        ///Lunchbox category is hidden while it is not available.
        if (CATEGORY_ID == "12" && !Category.isLunchBoxedCategoryAvailable()) {
            // Only visibility changes here; the list stays loaded underneath the message.
            val view = requireView()
            view.tvCategoryNotAvailable.visibility = View.VISIBLE
            view.llCategoriesContainer.visibility = View.GONE
        } else {
            val view = requireView()
            view.llCategoriesContainer.visibility = View.VISIBLE
            view.tvCategoryNotAvailable.visibility = View.GONE
        }
        ///Saving categories and subcategories shown to verify after.
        oldCategoryId = CATEGORY_ID
        oldSubCategoryId = SUB_CATEGORY_ID
    }

    // The repository answers through the callback, so the grid is built when the response arrives,
    // not during this call.
    private fun setUpCategoriesList(view: View) {
        ///Set up categories list.
        startLoader(view.ivLoader)
        // CATEGORY_ID must be set to an integer string before this runs, or !! or toInt throws.
        // The list and cached products change only when err is null; an error stops the loader and
        // says so.
        ProductRepository(context = view.context).getCategory(CATEGORY_ID!!.toInt()) { categoryProducts, err ->
            if (err == null) {
                products = categoryProducts
                view.rvCategories.visibility = View.VISIBLE
                val gridLayoutManager = GridLayoutManager(view.context, 2)
                view.rvCategories.layoutManager = gridLayoutManager
                productAdapter = ProductAdapter(products!!, this, isGrid = true, shouldShowMenu = true)
                view.rvCategories.adapter = productAdapter
                gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when(productAdapter!!.getItemViewType(position)) {
                            ProductAdapter.PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE, ProductAdapter.DUMMY_PRODUCT_VIEW_HOLDER_TYPE -> 2
                            ProductAdapter.PRODUCT_VIEW_HOLDER_TYPE -> 1
                            ProductAdapter.MENU_VIEW_HOLDER_TYPE -> 2
                            else -> 0
                        }
                    }
                }
                ///Scroll to the sub-category selected previously.
                SUB_CATEGORY_ID?.let { subCategory ->
                    var subCategoryPosition: Int? = null
                    // A sub-category of "0" means none is chosen, because CityTabMenuFragment
                    // resets it to 0. For "0" the position stays null and the list scrolls to 0;
                    // for "5" it scrolls to the first product whose categoryId is 5.
                    if (subCategory.toInt() != 0) {
                        subCategoryPosition = products?.indexOfFirst { it.categoryId == SUB_CATEGORY_ID?.toInt() }
                    }
                    subCategoryPosition?.let { position ->
                        view.rvCategories.scrollToPosition(position)
                    } ?: kotlin.run { view.rvCategories.scrollToPosition(0) }
                }
                ///End loader.
                stopLoader(view.ivLoader)
            } else {
                // Forgotten, so that opening this category again loads it instead of showing the
                // cached products of another.
                oldCategoryId = null
                // The loader is stopped on both outcomes, so it never keeps spinning after a
                // response.
                stopLoader(view.ivLoader)
                Toast.makeText(view.context, R.string.request_error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
