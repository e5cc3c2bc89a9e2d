/*
 * An ArrayAdapter whose filter never narrows anything. Each filtering pass returns the whole
 * current `items` list. Publishing then replaces the shown rows with a copy of that list, so
 * assigning a new `items` only shows up after the next filter pass.
 */
package eu.selnodex.sushicolor.view.adapters

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

class AutocompleteAddressAdapter<T>(context: Context, viewId: Int, items: List<T>) : ArrayAdapter<T>(context, viewId, items) {

    var items = items
    private val filter: Filter = NoFilter()

    override fun getFilter(): Filter {
        return filter
    }

    private inner class NoFilter : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            results.values = items
            results.count = items.size
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Copied first: the results may be the very list the adapter shows, which clear()
            // empties.
            @Suppress("UNCHECKED_CAST")
            val values = ArrayList(results!!.values as List<T>)
            // Notification is off so that clear() and addAll() don't each refresh the list; the
            // final notifyDataSetChanged() refreshes once.
            setNotifyOnChange(false)
            clear()
            addAll(values)
            notifyDataSetChanged()
        }
    }
}
