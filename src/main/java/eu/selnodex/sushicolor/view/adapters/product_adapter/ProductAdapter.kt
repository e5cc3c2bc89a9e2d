/*
 * Drives a RecyclerView of products mixed with category rows, plus an optional menu row at the
 * end. getItemViewType sorts each position into one of four types: parent header, category row,
 * real product, or menu when the position runs past the list. onCreateViewHolder builds the
 * matching holder. onBindViewHolder casts to it and gives category and product rows an umbrella
 * position counted from the rows above them.
 */
package eu.selnodex.sushicolor.view.adapters.product_adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.databinding.ItemProductBinding
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.view.components.MenuLinearLayout

class ProductAdapter(
    var products: List<Product>,
    private val fragment: Fragment? = null,
    private val activity: Activity? = null,
    private val isGrid: Boolean = false,
    private val shouldShowMenu: Boolean = false,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Passed to ProductViewHolder and used to build MenuLinearLayout, instead of the parent view's
     * context.
     */
    private var context: Context

    companion object {
        const val MODIFIERS_CODE = 20
        const val CROSS_SELL_CODE = 10
        const val PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE = 0
        const val DUMMY_PRODUCT_VIEW_HOLDER_TYPE = 1
        const val PRODUCT_VIEW_HOLDER_TYPE = 2
        const val MENU_VIEW_HOLDER_TYPE = 3
    }

    init {
        // Uses the fragment's context when a fragment is given, otherwise the activity. With
        // neither, activity!! throws during construction.
        context = fragment?.requireContext() ?: activity!!
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        return if (shouldShowMenu) {
            // The extra slot is the menu row, which always comes after every product.
            products.size + 1
        } else products.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Only the extra slot added when shouldShowMenu is set can reach this case.
            position >= products.size -> MENU_VIEW_HOLDER_TYPE
            products[position].isDummyProduct -> if (products[position].isCategoryParent) PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE else DUMMY_PRODUCT_VIEW_HOLDER_TYPE
            else -> PRODUCT_VIEW_HOLDER_TYPE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE -> ParentDummyProductViewHolder(LayoutInflater.from(parent.context).inflate(R.layout._item_parent_dummy_product, parent, false))
            DUMMY_PRODUCT_VIEW_HOLDER_TYPE -> DummyProductViewHolder(LayoutInflater.from(parent.context).inflate(R.layout._item_dummy_product, parent, false))
            PRODUCT_VIEW_HOLDER_TYPE -> {
                // creating layout
                val binding = DataBindingUtil.inflate<ItemProductBinding>(
                    LayoutInflater.from(parent.context),
                    R.layout._item_product,
                    parent,
                    false,
                )
                // creating ProductViewHolder
                ProductViewHolder(binding = binding,
                    context = context,
                    fragment = fragment,
                    activity = activity,
                    isGrid = isGrid,
                    productAdapter = this)
            }
            else -> MenuViewHolder(MenuLinearLayout(context, null))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            PARENT_DUMMY_PRODUCT_VIEW_HOLDER_TYPE -> {
                (holder as ParentDummyProductViewHolder).bind(product = products[position])
            }
            // umbrellaPosition counts the earlier rows that aren't parent headers. For [parent,
            // row, row, parent, row], the row at index 4 gets 4 - 2 = 2.
            DUMMY_PRODUCT_VIEW_HOLDER_TYPE -> {
                (holder as DummyProductViewHolder).bind(
                    product = products[position],
                    umbrellaPosition = products.subList(0, position).size - products.subList(0,
                        position).filter { it.isDummyProduct && it.isCategoryParent }.size,
                )
            }
            // Products use the same count, so a product shares the colour index of a category row
            // at the same spot.
            PRODUCT_VIEW_HOLDER_TYPE -> {
                (holder as ProductViewHolder).bind(
                    product = products[position],
                    umbrellaPosition = products.subList(0, position).size - products.subList(0,
                        position).filter { it.isDummyProduct && it.isCategoryParent }.size,
                )
            }
            else -> {
                (holder as MenuViewHolder).bind()
            }
        }
    }

    /**
     * Ids are positions, so an id belongs to a slot, not a product. After products is reordered,
     * the same ids refer to different items.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
