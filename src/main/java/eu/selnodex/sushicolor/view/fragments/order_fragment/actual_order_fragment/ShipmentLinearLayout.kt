/*
 * A pair of radio buttons that picks home delivery or the restaurant carrier for
 * ActualOrder.actual. Each click writes the delivery method, notifies the fragment if one is set,
 * and refreshes the home delivery message. The restaurant labels and both initial checked states
 * come from Carrier.restaurantCarrier and the current order, so the carrier data must be loaded
 * before this view is inflated.
 */
package eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Carrier

@SuppressLint("InflateParams")
class ShipmentLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var fragment : ActualOrderFragment? = null
    lateinit var container: View

    init {
        orientation = VERTICAL
        container = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.shipment_linear_layout, this, true)

        // The `!!` throws during inflation if restaurantCarrier is still null.
        container.findViewById<RadioButton>(R.id.rbShippingMethodRestaurant).text = Carrier.restaurantCarrier!!.name
        container.findViewById<TextView>(R.id.rbShippingMethodRestaurantDescription).text = Carrier.restaurantCarrier!!.description
        // "28" is the id of the home delivery carrier
        findViewById<RadioButton>(R.id.rbShippingMethodHome).isChecked = (ActualOrder.actual.deliveryMethod?.id == "28")
        // With a null delivery method, both radios start unchecked.
        findViewById<RadioButton>(R.id.rbShippingMethodRestaurant).isChecked = (ActualOrder.actual.deliveryMethod?.id == Carrier.restaurantCarrier!!.id)


        setUpDeliveryHomeMethodMessage()

        findViewById<RadioButton>(R.id.rbShippingMethodHome).setOnClickListener {
            // The `!!` throws if Carrier.all holds no carrier with this id.
            ActualOrder.actual.deliveryMethod = Carrier.all.firstOrNull { it.id == "28" }!!
            // The order is updated before the callback, so the fragment sees the new method.
            fragment?.onShipmentMethodHomeClicked()
            setUpDeliveryHomeMethodMessage()
        }


        findViewById<RadioButton>(R.id.rbShippingMethodRestaurant).setOnClickListener {
            ActualOrder.actual.deliveryMethod = Carrier.all.firstOrNull { it.id == Carrier.restaurantCarrier!!.id }!!
            fragment?.onShipmentMethodRestaurantClicked()
            setUpDeliveryHomeMethodMessage()
        }




    }

    /**
     * The text changes only for home delivery when an address with a non-empty postcode exists. In
     * any other case, such as choosing the restaurant, the previous text stays as it was.
     */
    fun setUpDeliveryHomeMethodMessage(){
        if (ActualOrder.actual.deliveryMethod?.id == "28" && ActualOrder.actual.address != null && ActualOrder.actual.address!!.postcode != "") {
            findViewById<TextView>(R.id.tvDeliveryTypeHomeDescription).text = context.getString(R.string.fragment_order_delivery_type_home_description, ActualOrder.actual.deliveryTime)
        }
    }
}
