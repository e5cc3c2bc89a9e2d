/*
 * Binds a parent category header row. The category image is loaded into ivCategory through the
 * Glide wrapper, and the category name goes into tvCategoryParent.
 */
package eu.selnodex.sushicolor.view.adapters.product_adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.plugings.Glide

class ParentDummyProductViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    fun bind(product: Product) {
        Glide.loadImage(view.findViewById<ImageView>(R.id.ivCategory), product.categoryImage)
        view.findViewById<TextView>(R.id.tvCategoryParent).text = product.categoryName
    }
}
