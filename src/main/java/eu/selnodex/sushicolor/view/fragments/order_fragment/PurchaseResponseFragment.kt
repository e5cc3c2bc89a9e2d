/*
 * Shows the result of a payment in the hosting PaymentActivity by observing that activity's
 * isPaymentValid LiveData. showOkResponse reacts only to true and offers a button that restarts
 * the app at its main screen. showErrorResponse reacts only to false and offers a retry that shows
 * a loader and asks the activity to pay again. Both methods must be called after the view exists
 * and while the host is a PaymentActivity, or requireView, viewLifecycleOwner or the cast will
 * throw.
 */
package eu.selnodex.sushicolor.view.fragments.order_fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.activities.order.PaymentActivity
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import kotlinx.android.synthetic.main.fragment_purchase_response.view.*

class PurchaseResponseFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_purchase_response, container, false)
    }

    // The observer is tied to viewLifecycleOwner, so it stops receiving values once this
    // fragment's view is destroyed.
    fun showOkResponse() {
        (requireActivity() as PaymentActivity).isPaymentValid.observe(
            viewLifecycleOwner,
            Observer {
                // A false value is ignored here and left to the observer registered by
                // showErrorResponse.
                if (it)
                    requireView().apply {
                        tvTitleSuccess.visibility = View.VISIBLE
                        tvTitleFailure.visibility = View.GONE
                        ivSuccess.visibility = View.VISIBLE
                        ivFailure.visibility = View.GONE

                        // buttons
                        tvButtonSuccess.visibility = View.VISIBLE
                        llFailureButtonContainer.visibility = View.GONE
                        tvButtonFailure.visibility = View.GONE
                        tvButtonSuccess.setOnClickListener {
                            // The app variant decides the landing screen: MainActivity when
                            // App.isSushicolorShop() is true, otherwise CityMainActivity.
                            if (App.isSushicolorShop())
                                startActivity(
                                    Intent(
                                        requireActivity(),
                                        MainActivity::class.java
                                    ).apply {
                                        // Together with FLAG_ACTIVITY_NEW_TASK, this clears the
                                        // existing task, so the landing activity becomes the only
                                        // one on the stack and Back cannot return to the payment
                                        // screens.
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    })
                            else
                                startActivity(
                                    Intent(
                                        requireActivity(),
                                        CityMainActivity::class.java
                                    ).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    })

                        }
                    }
            })
    }

    fun showErrorResponse() {

        (requireActivity() as PaymentActivity).isPaymentValid.observe(
            viewLifecycleOwner,
            Observer {
                // A true value is ignored here and left to the observer registered by
                // showOkResponse.
                if (!it)
                    requireView().apply {
                        // The loader is hidden and stopped before the failure state is shown,
                        // because a previous retry may have left it running.
                        llLoaderContainer.visibility = View.GONE
                        stopLoader(ivLoader)
                        tvTitleFailure.visibility = View.VISIBLE
                        tvTitleSuccess.visibility = View.GONE
                        ivFailure.visibility = View.VISIBLE
                        ivSuccess.visibility = View.GONE
                        llFailureButtonContainer.visibility = View.VISIBLE
                        tvButtonFailure.visibility = View.VISIBLE
                        tvButtonSuccess.visibility = View.GONE
                        tvButtonFailure.setOnClickListener {
                            // The retry button is hidden while the loader runs, so the user cannot
                            // start a second attempt until isPaymentValid reports false again.
                            llLoaderContainer.visibility = View.VISIBLE
                            startLoader(ivLoader)
                            tvButtonFailure.visibility = View.GONE
                            // The payment is retried only when this fragment has no parent
                            // fragment; otherwise the click only shows the loader.
                            if (parentFragment == null) {
                                (requireActivity() as PaymentActivity).apply {

                                    // If the Stripe step already finished, only the completion
                                    // step is repeated; otherwise the whole payment flow starts
                                    // again.
                                    if (stripePaymentCompleted)
                                        finishStripePayment()
                                    else
                                        startPayment()
                                }
                            }
                        }
                    }
            })
    }
}
