/*
 * Asks the user to confirm removing one saved address, then fades its row out of the account tab's
 * list and only afterwards asks the server to delete it. The listener keeps the fragment, the row
 * view, the container holding the rows and the address itself. The dialog's accept action starts
 * the fade; its end callback removes the row, updates the empty-list label and sends the delete,
 * in that order. Cancelling the dialog leaves the row and the data untouched.
 */
package eu.selnodex.sushicolor.view.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.services.api.AddressRepository
import eu.selnodex.sushicolor.view.tools.goneAnimation
import eu.selnodex.sushicolor.view.tools.putRowBack
import eu.selnodex.sushicolor.view.tools.showDialog

class AddressClickListener(
    private val fragment: TabAccountFragment,
    private val layout: View,
    private val adressContainer: LinearLayout,
    private val myAddress: MyAddress): View.OnClickListener {

    override fun onClick(view: View?) {
        showDialog(
            context = fragment.requireContext(),
            title = R.string.fragment_account_sushigreen_address_dialog_title,
            text = R.string.fragment_account_sushigreen_address_dialog_text,
            cancelText = R.string.fragment_account_sushigreen_address_dialog_cancel,
            acceptText = R.string.fragment_account_sushigreen_address_dialog_accept,
            cancelAction = {
                //Dont do anything
            },
            acceptAction = {
                goneAnimation(layout, object : AnimatorListenerAdapter() {
                    // The row leaves the container only here, once the fade has finished, so it is
                    // never detached while still animating.
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        adressContainer.removeView(layout)
                        // The label depends on what is left after removal: with one row before,
                        // childCount becomes 0 and the label is VISIBLE; with three rows,
                        // childCount is 2 and it stays GONE.
                        fragment.requireView().findViewById<TextView>(R.id.tvNoAdresses).visibility =
                            if(adressContainer.childCount == 0) View.VISIBLE else View.GONE
                        // The server delete starts only after the animation. If it fails, the
                        // address goes back to the customer's list and its row back in place.
                        AddressRepository(context = fragment.requireContext()).delete(myAddress.id) { isSuccess, _ ->
                            if (!isSuccess) {
                                Customer.actual.adresses.add(myAddress)
                                // fragment.view can be null by the time the server answers; the
                                // safe call passes null here, where requireView would throw.
                                putRowBack(adressContainer, layout, fragment.view?.findViewById(R.id.tvNoAdresses))
                            }
                        }
                    }
                })
            }
        )
    }
}
