/*
 * Hosts the order tab: it shows the current-order fragment in its own container and can load the
 * purchase result fragment into a second container. It hides the activity's end-order button while
 * the tab is visible. When the tab's view is destroyed, the button is shown again if the cart
 * still has products.
 */
package eu.selnodex.sushicolor.view.fragments.order_fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment.ActualOrderFragment
import kotlinx.android.synthetic.main.fragment_order.view.*

class TabOrderFragment : Fragment() {
    // This instance is cached and reused across view recreations unless newCart forces a new one.
    private var actualOrderFragment: ActualOrderFragment? = null
    private var purchaseResponseFragment: PurchaseResponseFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_order, container, false).apply {
        requireActivity().findViewById<TextView>(R.id.tvEndOrder).visibility = View.GONE

        // The newCart flag is never reset here, so while it stays true every new view creates a
        // fresh ActualOrderFragment.
        if (actualOrderFragment == null || newCart) {
            actualOrderFragment = ActualOrderFragment().apply {
                tabOrderFragment = this@TabOrderFragment
            }
        }
        parentFragmentManager.beginTransaction().replace(
            layoutContainer.id,
            actualOrderFragment!!
        ).commit()
    }

    fun loadProductResponseFragment() {
        if (purchaseResponseFragment == null)
            purchaseResponseFragment = PurchaseResponseFragment()
        // commitNow runs synchronously, so the response fragment's view exists when this returns,
        // as requireView and viewLifecycleOwner in its show methods require.
        parentFragmentManager.beginTransaction()
            .replace(R.id.layoutResponseContainer, purchaseResponseFragment!!).commitNow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The !! throws if the products LiveData holds no value yet.
        if (ActualOrder.actual.products.value!!.isNotEmpty())
            requireActivity().findViewById<TextView>(R.id.tvEndOrder).visibility = View.VISIBLE
    }

    companion object {
        var newCart: Boolean = false
    }
}
