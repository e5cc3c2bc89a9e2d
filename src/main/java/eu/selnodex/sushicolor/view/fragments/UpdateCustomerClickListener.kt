/*
 * Saves edits to the current customer's name, email and phone when its view is clicked. It returns
 * silently if there is no network or if the TabAccountFragment form check fails. Otherwise it
 * swaps the save label for a spinning loader, copies Customer.actual with the four field values
 * and sends the copy through CustomerRepository.update. The callback restores the label and stops
 * the loader without reading its customer or JSON arguments.
 */
package eu.selnodex.sushicolor.view.fragments

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.services.android.AppNetworkListener
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import org.json.JSONObject

class UpdateCustomerClickListener(
    private val fragment: TabAccountFragment,
    private val view: View
)  : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!AppNetworkListener.isNetworkAvailable(fragment.requireContext())) {
            return
        }

        if (!fragment.isValidForm(view)) {
            return
        }

        // The loader is shown and the save label hidden until the update callback reverses both.
        view.findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.tvSaveUserData).visibility = View.GONE
        startLoader(view.findViewById<ImageView>(R.id.ivLoader))

        // Edits go to the copy, so this listener does not write to Customer.actual itself.
        val customer = Customer.actual.copy()
        customer.firstname = view.findViewById<EditText>(R.id.etName).text.toString()
        customer.lastname = view.findViewById<EditText>(R.id.etLastName).text.toString()
        customer.email = view.findViewById<EditText>(R.id.etEmail).text.toString()
        customer.phone = view.findViewById<EditText>(R.id.etPhone).text.toString()

        CustomerRepository(context = fragment.requireContext())
            .update(customer) { _: Customer?, _: JSONObject? ->
                view.findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = View.GONE
                view.findViewById<TextView>(R.id.tvSaveUserData).visibility = View.VISIBLE
                stopLoader(view.findViewById<ImageView>(R.id.ivLoader))
            }
    }
}
