/*
 * Opens the detail screen for one order on click, passing its id under "orderId" and using
 * fragment.orderCode as the request code, so the fragment can recognise that result.
 */
package eu.selnodex.sushicolor.view.fragments

import android.view.View
import eu.selnodex.sushicolor.models.Order
import eu.selnodex.sushicolor.view.activities.order.OrderDetailActivity
import org.jetbrains.anko.intentFor

class MyOrdersClickListener(
    private val order: Order,
    private val fragment: TabAccountFragment,
    private val accountView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.startActivityForResult(
            fragment.requireActivity().intentFor<OrderDetailActivity>(
                "orderId" to order.id
            ), fragment.orderCode
        )
    }
}
