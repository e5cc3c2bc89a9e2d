/*
 * A vertical LinearLayout that lists the customer's saved addresses as radio rows and keeps the
 * selected row in step with ActualOrder.actual.address. setUp rebuilds the rows from
 * Customer.actual, picks a default or restores the stored choice, and sets up the add-address
 * link. It hides itself when the restaurant carrier is the delivery method. The fragment field is
 * read only inside click handlers, so it must be assigned before the user taps anything.
 */
package eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Carrier
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.view.activities.address.AddressFormActivity

import org.jetbrains.anko.support.v4.startActivityForResult

@SuppressLint("InflateParams")
class AddressLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    lateinit var fragment: ActualOrderFragment
    lateinit var container: View

    init {
        orientation = VERTICAL
        container = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.address_linear_layout, this, true)
        setUp()
    }

    fun setUp() {
        findViewById<RadioGroup>(R.id.rgAddresses).removeAllViews()

        // The group is emptied first so that calling setUp again rebuilds the rows instead of
        // duplicating them. Rows follow the list order.
        for (address in Customer.actual.adresses) {
            addAddressLayout(address, findViewById<RadioGroup>(R.id.rgAddresses))
        }

        // With no stored address, the first row is checked and saved. For example, two addresses
        // and none chosen gives adresses[0]. An empty list leaves the address null.
        if (ActualOrder.actual.address == null) {
            if (Customer.actual.adresses.isNotEmpty()) {
                ((findViewById<RadioGroup>(R.id.rgAddresses).getChildAt(0) as LinearLayout).getChildAt(0) as RadioButton).isChecked = true
                ActualOrder.actual.address = Customer.actual.adresses[0]
            }
        } else {
            // Rows are matched by the address id stored as their tag. If the stored id matches no
            // row, every radio ends up unchecked.
            for (itemIndex in 0 until findViewById<RadioGroup>(R.id.rgAddresses).childCount) {
                ((findViewById<RadioGroup>(R.id.rgAddresses).getChildAt(itemIndex) as LinearLayout).getChildAt(0) as RadioButton).isChecked = (findViewById<RadioGroup>(R.id.rgAddresses).getChildAt(itemIndex).tag == ActualOrder.actual.address!!.id)
            }
        }

        // The link reads "new" when addresses already exist and "add" when there are none.
        if (Customer.actual.adresses.isNotEmpty()) {
            findViewById<TextView>(R.id.tvAddAdress).text = context.getString(R.string.fragment_order_delivery_address_new)
        } else {
            findViewById<TextView>(R.id.tvAddAdress).text = context.getString(R.string.fragment_order_delivery_address_add)
        }

        findViewById<TextView>(R.id.tvAddAdress).setOnClickListener {
            // The result is delivered to the fragment with ADD_ADDRESS_CODE.
            fragment.startActivityForResult<AddressFormActivity>(ActualOrderFragment.ADD_ADDRESS_CODE)
        }

        // A null delivery method compares as null and so keeps the section visible. The `!!`
        // throws if restaurantCarrier is not set.
        if (ActualOrder.actual.deliveryMethod?.id == Carrier.restaurantCarrier!!.id) {
            disable()
        }
    }


    /**
     * Builds one row and appends it to ll. It returns the resulting child count, which setUp
     * ignores.
     */
    private fun addAddressLayout(address: MyAddress, ll: LinearLayout): Int {

        val item = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout._item_order_address, null) as LinearLayout

        (item.getChildAt(0) as RadioButton).text = address.alias
        item.findViewById<TextView>(R.id.tvAddress).text = address.adress1
        item.findViewById<TextView>(R.id.tvPhone).text = address.phone
        // setUp reads this tag to find the row of the stored address.
        item.tag = address.id

        (item.getChildAt(0) as RadioButton).setOnClickListener {
            // The choice is stored and persisted before the fragment recomputes the delivery time.
            ActualOrder.actual.address = address
            AppSharedPreferences.storeOrder()
            fragment.refreshDeliveryTime()
            // The radios sit inside row layouts rather than directly in the RadioGroup, so the
            // group does not make them exclusive. Every radio is cleared by hand and then the
            // tapped one is checked. Turning off state saving keeps restored state from overriding
            // these flags.
            for (i in 0 until ll.childCount) {
                ((ll.getChildAt(i) as LinearLayout).getChildAt(0) as RadioButton).isSaveEnabled = false
                ((ll.getChildAt(i) as LinearLayout).getChildAt(0) as RadioButton).isChecked = false
            }
            (item.getChildAt(0) as RadioButton).isChecked = true
        }

        ll.addView(item)
        return ll.childCount
    }

    /**
     * Only the visibility changes. The rows and the selection are kept.
     */
    fun enable() {
        visibility = VISIBLE
    }

    fun disable() {
        // GONE also removes the section's space from the layout.
        visibility = GONE
    }

}
