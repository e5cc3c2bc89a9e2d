/*
 * Shows the products of the category in CATEGORY_ID as a two-column grid. The last loaded list and
 * the ids seen at the last resume are kept in companion fields, so a recreated view can reuse the
 * list instead of loading it again. onCreateView either rebuilds the grid from the cached products
 * or calls setUpCategoriesList, which fetches the category through ProductRepository, stores the
 * result, builds the adapter and scrolls to SUB_CATEGORY_ID. onResume reloads or scrolls when the
 * ids changed since the last resume, records the current ids, and switches between the list and a
 * not-available message.
 */
package eu.selnodex.sushicolor.view.fragments.menu_fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import org.json.JSONObject

class CategoriesListFragment : Fragment() {

    /**
     * These fields belong to the class, not to one instance, so they outlive any single fragment.
     * CATEGORY_ID and SUB_CATEGORY_ID are read as the ids to show. The old ids hold the values
     * recorded at the last onResume.
     */
    companion object {
        var CATEGORY_ID: String? = null
        var SUB_CATEGORY_ID: String? = null
        var IMAGE_CATEGORY: String? = null

        var oldCategoryId: String? = null
        var oldSubCategoryId: String? = null
        /**
         * Written only on a successful load in setUpCategoriesList; a failed load leaves the
         * previous list in place.
         */
        var products: ArrayList<Product>? = null
    }

    /**
     * Replaced each time the grid is built. The span lookups use !! on it, which holds because
     * each lookup is installed only after its adapter is assigned.
     */
    var productAdapter: ProductAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_categories_list, container, false)

        // The same category as at the last resume, so the cached list is reused without a request.
        // On a first view where both ids are null, they also count as equal and an empty grid is
        // shown.
        if (oldCategoryId == CATEGORY_ID) {
            view.findViewById<RecyclerView>(R.id.rvCategories).visibility = View.VISIBLE
            view.findViewById<View>(R.id.llLoaderContainer).visibility = View.GONE
            // Two spans per row; getSpanSize below decides whether an item fills one span or both.
            val manager = GridLayoutManager(view.context, 2)
            view.findViewById<RecyclerView>(R.id.rvCategories).layoutManager = manager
            productAdapter = ProductAdapter(products ?: arrayListOf(), this, isGrid = true, shouldShowMenu = true)
            view.findViewById<RecyclerView>(R.id.rvCategories).adapter = productAdapter
            // Parent-dummy, dummy and menu rows take the full row, a product takes half of it
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (productAdapter!!.getItemViewType(position)) {
                        ProductAdapter.PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE, ProductAdapter.DUMMY_PRODUCT_VIEW_HOLDER_TYPE, ProductAdapter.MENU_VIEW_HOLDER_TYPE -> 2
                        ProductAdapter.PRODUCT_VIEW_HOLDER_TYPE -> 1
                        else -> 0
                    }
                }

            }
        } else {
            // oldCategoryId is not updated here, so the following onResume still sees a different
            // id and calls setUpCategoriesList again.
            setUpCategoriesList(view)
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // These comparisons must run before the old ids are overwritten below, so that a change
        // made while the fragment was paused is detected.
        if (oldCategoryId != CATEGORY_ID) {
            setUpCategoriesList(requireView())
        } else if (oldSubCategoryId != SUB_CATEGORY_ID) {
            // Example: with SUB_CATEGORY_ID "5", this finds the first product whose categoryId is
            // 5. When products is null the index is null and no scroll happens.
            val subCategoryIndex = products?.indexOfFirst { it.categoryId == SUB_CATEGORY_ID?.toInt() }
            if (subCategoryIndex != null)
                requireView().findViewById<RecyclerView>(R.id.rvCategories).scrollToPosition(subCategoryIndex)
        }
        oldCategoryId = CATEGORY_ID
        oldSubCategoryId = SUB_CATEGORY_ID

        // Runs on every resume, whether the list was reused or reloaded. It hides the whole
        // container while CATEGORY_ID is "12" and Category.isLunchBoxedCategoryAvailable() returns
        // false.
        if (CATEGORY_ID == "12" && !Category.isLunchBoxedCategoryAvailable()){
            requireView().findViewById<TextView>(R.id.tvCategoryNotAvailable).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llCategoriesContainer).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llCategoriesContainer).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCategoryNotAvailable).visibility = View.GONE
        }
    }

    /**
     * Shows the loader and requests the category's products asynchronously; the callback either
     * builds the grid or reports the error. CATEGORY_ID must be non-null and numeric here, because
     * !! and toInt() throw otherwise.
     */
    private fun setUpCategoriesList(view: View){

        startLoader(view.findViewById<ImageView>(R.id.ivLoader))

        ProductRepository(context = view.context)
            .getCategory(CATEGORY_ID!!.toInt()) { catProducts: ArrayList<Product>?, error: JSONObject? ->
                if (error == null) {
                    products = catProducts
                    view.findViewById<RecyclerView>(R.id.rvCategories).visibility = View.VISIBLE
                    val manager = GridLayoutManager(view.context, 2)
                    view.findViewById<RecyclerView>(R.id.rvCategories).layoutManager = manager
                    productAdapter = ProductAdapter(products!!, this, isGrid = true, shouldShowMenu = true)
                    view.findViewById<RecyclerView>(R.id.rvCategories).adapter = productAdapter
                    // Parent-dummy, dummy and menu rows take the full row, a product takes half of
                    // it
                    manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return when (productAdapter!!.getItemViewType(position)) {
                                ProductAdapter.PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE, ProductAdapter.DUMMY_PRODUCT_VIEW_HOLDER_TYPE, ProductAdapter.MENU_VIEW_HOLDER_TYPE -> 2
                                ProductAdapter.PRODUCT_VIEW_HOLDER_TYPE -> 1
                                else -> 0
                            }
                        }

                    }
                    // A SUB_CATEGORY_ID of "0" keeps the list at position 0; any other value
                    // scrolls to the first product with a matching categoryId.
                    if (SUB_CATEGORY_ID != null) {
                        var position = 0
                        if (SUB_CATEGORY_ID!!.toInt() != 0) {
                            position = products?.indexOfFirst { it.categoryId == SUB_CATEGORY_ID?.toInt() }!!
                        }
                        view.findViewById<RecyclerView>(R.id.rvCategories).scrollToPosition(position)
                    }
                    // The loader is stopped on both branches; on success this happens only after
                    // the adapter and scroll are set up.
                    stopLoader(view.findViewById<ImageView>(R.id.ivLoader))
                } else {
                    // Forgotten, so that opening this category again loads it instead of showing
                    // the cached products of another.
                    oldCategoryId = null
                    stopLoader(view.findViewById<ImageView>(R.id.ivLoader))
                    Toast.makeText(view.context, R.string.request_error, Toast.LENGTH_LONG).show()
                }
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results that carry data refresh the list; CROSS_REQUEST and MODIFIER_REQUEST
        // both just redraw it.
        if (resultCode == Activity.RESULT_OK && data != null){
            when (requestCode){
                ProductViewHolder.CROSS_REQUEST -> {
                    productAdapter?.notifyDataSetChanged()
                }
                ProductViewHolder.MODIFIER_REQUEST -> {
                    productAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

}
