/*
 * Binds a category row that isn't a parent header. Its background takes the colour
 * getUmbrellaColor picks for the umbrella position, and its title shows the product's category
 * name.
 */
package eu.selnodex.sushicolor.view.adapters.product_adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.view.tools.getUmbrellaColor

class DummyProductViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    fun bind(product: Product, umbrellaPosition: Int) {
        view.setBackgroundColor(view.resources.getColor(getUmbrellaColor(umbrellaPosition)))
        view.findViewById<TextView>(R.id.tvCategoryTitle).text = product.categoryName
    }
}
