/*
 * Lets the user remove a saved payment card from the account tab after confirming in a dialog. On
 * accept, the card's row fades out, and when the fade ends the row is removed, the no-cards label
 * is set and the card delete is sent, in that order. The listener holds the fragment, the row, its
 * container and the card, so the failure branch can restore both the model entry and the same row
 * view. Cancelling does nothing.
 */
package eu.selnodex.sushicolor.view.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.tools.goneAnimation
import eu.selnodex.sushicolor.view.tools.putRowBack
import eu.selnodex.sushicolor.view.tools.showDialog

class CardClickListener(
    private val fragment: TabAccountFragment,
    private val layout: View,
    private val cardContainer: LinearLayout,
    private val myCard: CreditCard): View.OnClickListener {

    override fun onClick(view: View?) {
        showDialog(
            context = fragment.requireContext(),
            title = R.string.fragment_account_sushigreen_payment_dialog_title,
            text = R.string.fragment_account_sushigreen_payment_dialog_text,
            cancelText = R.string.fragment_account_sushigreen_payment_dialog_cancel,
            acceptText = R.string.fragment_account_sushigreen_payment_dialog_accept,
            cancelAction = {},
            acceptAction = {
                goneAnimation(layout, object : AnimatorListenerAdapter() {
                    // Everything below runs once per confirmed click, after the fade completes,
                    // not when the dialog closes.
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        cardContainer.removeView(layout)
                        // With two card rows shown, removing one leaves childCount 1, so the label
                        // stays GONE; removing the last one leaves 0 and shows it.
                        fragment.requireView().findViewById<TextView>(R.id.tvNoCards).visibility =
                            if(cardContainer.childCount == 0) View.VISIBLE else View.GONE
                        // The card delete is sent after the row is gone. If it fails, the card
                        // goes back to the customer's list and its row back in place.
                        CustomerRepository(context = fragment.requireContext()).deleteCard(myCard.id) { isSuccess, _ ->
                            if (!isSuccess) {
                                // Restores the card object into Customer.actual.creditCards, keyed
                                // to the same instance that was sent by id.
                                Customer.actual.creditCards.add(myCard)
                                // Uses the nullable fragment.view because the delete answer may
                                // come back after the fragment lost its view; requireView would
                                // throw then.
                                putRowBack(cardContainer, layout, fragment.view?.findViewById(R.id.tvNoCards))
                            }
                        }
                    }
                })
            } )
    }
}
