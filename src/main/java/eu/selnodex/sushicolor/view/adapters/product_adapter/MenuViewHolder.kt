/*
 * Wraps a MenuLinearLayout as the row view and rebuilds it on every bind, removing old child views
 * before setting it up again.
 */
package eu.selnodex.sushicolor.view.adapters.product_adapter

import androidx.recyclerview.widget.RecyclerView

import eu.selnodex.sushicolor.view.components.MenuLinearLayout

class MenuViewHolder(
    private val menu: MenuLinearLayout,
) : RecyclerView.ViewHolder(menu) {

    fun bind() {
        menu.removeAllViews()
        menu.setUp(true)
        menu.setOrderState(false)
        menu.setUpCard(true)
        menu.setTheMostCategory()
    }
}
