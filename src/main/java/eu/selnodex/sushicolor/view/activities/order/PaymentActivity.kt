/*
 * Runs the payment for the order held in ActualOrder.actual, starting as soon as the screen opens.
 * startPayment calls OrderRepository.pay and branches on the method. PayPal takes two passes: the
 * first returns a token that opens WebViewActivity, and after that returns OK, pay runs again with
 * isPaypalPaymentCompleted set. Cards are confirmed through Stripe's PaymentLauncher, then
 * checkStripeOrder is polled until the server confirms. Any other method reads a Boolean directly.
 * Outcomes show in PurchaseResponseFragment or, for server error bodies, close the screen with an
 * "error" extra; paymentCompleted then decides what the back arrow does.
 */
package eu.selnodex.sushicolor.view.activities.order

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.MutableLiveData
import com.stripe.android.PaymentConfiguration
import com.stripe.android.model.CardParams
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.services.api.OrderRepository
import eu.selnodex.sushicolor.view.fragments.order_fragment.PurchaseResponseFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject
import java.util.UUID

/**
 * Polling of the Stripe order: up to 10 tries, waiting 1 000 ms longer after each unconfirmed answer.
 */
private const val REQUEST_RETRY_TIMES = 10
/**
 * Worked timing: check k (1 to 10) leaves times at 10 - k, and an unconfirmed answer waits 1000·k
 * ms. That makes 1+2+…+10 = 55 000 ms of waiting before the eleventh run gives up.
 */
private const val REQUEST_RETRY_MS = 1_000L

class PaymentActivity : AppCompatActivity() {
    companion object {
        /**
         * Request code for WebViewActivity, matched again in onActivityResult.
         */
        const val PAYPAL_PAYMENT = 100
    }

    /**
     * Null on the first pay call; set from the first PayPal answer and sent again on the second
     * call.
     */
    var paypalToken: String? = null
    /**
     * Created only for card methods in onCreate; confirm is reached only in the card branch.
     */
    private lateinit var paymentLauncher: PaymentLauncher
    /**
     * A fresh random UUID per activity instance for card payments. It is sent with pay and then
     * used as the key when polling checkStripeOrder; it stays null for other methods.
     */
    var stripeToken: String? = null
    /**
     * Set true by showOkResponse and false by showErrorResponse, each time only after the fragment
     * has been found.
     */
    var isPaymentValid = MutableLiveData<Boolean>()
    /**
     * Kept as fields so onDestroy can cancel a pending poll.
     */
    var handler: Handler? = null
    var runnable: Runnable? = null
    /**
     * True only after showOkResponse; switches the back arrow from plain finish to
     * paymentCompleted().
     */
    var paymentCompleted: Boolean = false
    /**
     * Set when WebViewActivity returns OK; makes the next pay answer be read as a Boolean result
     * instead of a token.
     */
    var isPaypalPaymentCompleted: Boolean=false
    var stripePaymentCompleted: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        window.statusBarColor = Color.TRANSPARENT
        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        // Before success, leaving with a one-off card (tarjeta) also drops the stored card
        // details. The finish sets no result, so the caller sees the default RESULT_CANCELED.
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            if (paymentCompleted) {
                paymentCompleted()
            } else {
                if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta) {
                    ActualOrder.actual.creditCard = null
                }
                finish()
            }
        }

        if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta || ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta_clic) {
            paymentLauncher = PaymentLauncher
                .create(
                    activity = this,
                    publishableKey = PaymentConfiguration.getInstance(applicationContext).publishableKey,
                    stripeAccountId = null,
                    callback = ::onPaymentResult
                )
            stripeToken = UUID.randomUUID().toString()
        }

        // No input is collected here; payment starts immediately with the order already in
        // ActualOrder.
        startPayment()

    }


    fun startPayment() {
        // Every call returns to the loading state, including the second PayPal pass.
        findViewById<View>(R.id.loaderContainer).visibility = View.VISIBLE
        findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
            View.GONE
        startLoader(findViewById<ImageView>(R.id.ivLoader))

        OrderRepository(applicationContext = this).pay(paypalToken, stripeToken) { r, e, c ->
            if (c != null && c == 409) {
                findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                    View.VISIBLE
                stopLoader(findViewById<ImageView>(R.id.ivLoader))
                showErrorResponse(e)
            } else {
                if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.paypal) {
                    if (isPaypalPaymentCompleted) {
                        findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                        findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                            View.VISIBLE
                        stopLoader(findViewById<ImageView>(R.id.ivLoader))
                        if (r as Boolean) {
                            showOkResponse()
                        } else {
                            showErrorResponse(e)
                        }
                    } else {
                        // First PayPal pass: a non-null answer is the token opened in
                        // WebViewActivity; a null answer is an error.
                        if (r != null) {
                            paypalToken = r as String
                            this.startActivityForResult<WebViewActivity>(
                                PAYPAL_PAYMENT, "token" to paypalToken
                            )
                        } else {
                            findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                            findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                                View.VISIBLE
                            stopLoader(findViewById<ImageView>(R.id.ivLoader))
                            showErrorResponse(e)
                        }
                    }

                } else if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta || ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta_clic) {
                    val paymentIntentParams: ConfirmPaymentIntentParams
                    // Saved card (tarjeta_clic with a stored card): confirm by its payment method
                    // id. Otherwise build a new card from the stored fields. Either way
                    // r.toString() is passed as the PaymentIntent client secret.
                    if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta_clic && ActualOrder.actual.creditCard != null) {
                        paymentIntentParams =
                            ConfirmPaymentIntentParams.createWithPaymentMethodId(
                                ActualOrder.actual.creditCard!!.id,
                                r.toString()
                            )
                    } else {
                        // Precondition: a card must be stored here, else the !! throws.
                        val creditCard = ActualOrder.actual.creditCard!!
                        val cardParams = CardParams(
                            creditCard.number,
                            creditCard.month,
                            creditCard.year,
                            creditCard.cvc.toString().padStart(3, '0')
                        )
                        val paymentMethodCreateParams =
                            PaymentMethodCreateParams.createCard(cardParams)
                        paymentIntentParams =
                            ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                                paymentMethodCreateParams,
                                r.toString(),
                            )
                    }

                    // The outcome arrives asynchronously in onPaymentResult.
                    paymentLauncher.confirm(paymentIntentParams)
                } else {
                    findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                    findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                        View.VISIBLE
                    stopLoader(findViewById<ImageView>(R.id.ivLoader))
                    // Methods other than PayPal and cards get a Boolean answer in a single call.
                    if (r as Boolean) {
                        showOkResponse()
                    } else {
                        showErrorResponse(e)
                    }
                }
            }
        }
    }

    /**
     * With a non-empty error body, the first "generic" message (if any) is toasted and the screen
     * closes with RESULT_CANCELED and error=true. With a null or empty body, the error is shown in
     * the fragment and the screen stays open.
     */
    fun showErrorResponse(e: JSONObject?) {
        paymentCompleted = false
        if (e != null && e.length()!=0) {
            val genericArray = e.getJSONArray("generic")
            if (genericArray.length()>0) {
                Toast.makeText(
                    this, genericArray[0].toString(), Toast.LENGTH_LONG
                ).show()
            }
            val intent = Intent()
            intent.putExtra("error", true)
            this.setResult(Activity.RESULT_CANCELED, intent)
            this.finish()
        } else {
            // If the fragment lookup or cast throws, the exception is swallowed and isPaymentValid
            // is left unchanged.
            try {
                val purchaseResponseFragment =
                    supportFragmentManager.findFragmentById(R.id.fcvPurchaseResponseFragment) as PurchaseResponseFragment
                purchaseResponseFragment.showErrorResponse()
                isPaymentValid.value = false
            } catch (e : Exception){
            }
        }

    }

    fun showOkResponse() {
        // Set before the fragment lookup, so the back arrow leads to paymentCompleted() even if
        // that lookup fails.
        paymentCompleted = true
        try {
            val purchaseResponseFragment =
                supportFragmentManager.findFragmentById(R.id.fcvPurchaseResponseFragment) as PurchaseResponseFragment
            purchaseResponseFragment.showOkResponse()
            isPaymentValid.value = true
        } catch (e: Exception) {

        }
    }

    private fun paymentCompleted() {
        this.setResult(Activity.RESULT_OK, Intent())
        // One shop returns to the caller. The other restarts CityMainActivity and clears the
        // whole task.
        if (App.isSushicolorShop()) {
            finish()
        } else {
            val intent = intentFor<CityMainActivity>()
            // NEW_TASK with CLEAR_TASK empties the task, so CityMainActivity becomes its only
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * Completed starts server polling, Canceled closes without a result, and Failed shows the
     * fragment error.
     */
    private fun onPaymentResult(paymentResult: PaymentResult) {
        if (paymentResult is PaymentResult.Completed) {
            stripePaymentCompleted = true
            finishStripePayment()
        } else if (paymentResult is PaymentResult.Canceled) {
            finish()
        } else if (paymentResult is PaymentResult.Failed) {
            findViewById<View>(R.id.loaderContainer).visibility = View.GONE
            findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                View.VISIBLE
            stopLoader(findViewById<ImageView>(R.id.ivLoader))
            showErrorResponse(null)
        }
    }

    // Polls the server for the Stripe order status, waiting longer after each attempt
    fun finishStripePayment() {
        // The counter lives in the runnable's closure, so each call to finishStripePayment starts
        // a fresh 10-try budget and replaces handler and runnable.
        var times = REQUEST_RETRY_TIMES
        handler = Handler(Looper.getMainLooper())
        runnable = object : Runnable {
            override fun run() {
                if (times > 0) {
                    times--
                    OrderRepository(applicationContext = applicationContext).checkStripeOrder(
                        stripeToken!!
                    ) { r, e ->
                        if (e == null) {
                            if (r == true) {
                                findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                                findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                                    View.VISIBLE
                                stopLoader(findViewById<ImageView>(R.id.ivLoader))
                                // Removes any pending repost of this runnable once the order is
                                // confirmed.
                                handler!!.removeCallbacks(this)
                                showOkResponse()
                            } else {
                                // Example: after the first check times is 9, so the next check
                                // waits 1000 × (10 - 9) = 1000 ms; after the second it waits 2000
                                // ms.
                                handler!!.postDelayed(this, REQUEST_RETRY_MS * (REQUEST_RETRY_TIMES - times))
                            }
                        } else {
                            findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                            findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                                View.VISIBLE
                            stopLoader(findViewById<ImageView>(R.id.ivLoader))
                            // The fragment error comes first, then the server's first "generic"
                            // message is toasted.
                            showErrorResponse(null)
                            Toast.makeText(
                                this@PaymentActivity,
                                e.getJSONArray("generic").getString(0),
                                Toast.LENGTH_LONG
                            ).show()
                            handler!!.removeCallbacks(this)
                        }
                    }
                } else {
                    // All 10 tries used without confirmation: shown as a failed payment.
                    findViewById<View>(R.id.loaderContainer).visibility = View.GONE
                    findViewById<FragmentContainerView>(R.id.fcvPurchaseResponseFragment).visibility =
                        View.VISIBLE
                    stopLoader(findViewById<ImageView>(R.id.ivLoader))
                    showErrorResponse(null)
                    handler!!.removeCallbacks(this)
                }
            }
        }
        // The first check is posted with no delay.
        handler!!.post(runnable!!)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK with non-null data from PayPal triggers the second pay pass; an OK with null
        // data is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == PAYPAL_PAYMENT) {
                    isPaypalPaymentCompleted = true
                    startPayment()
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == PAYPAL_PAYMENT) {
                finish()
            }
        }
    }


    /**
     * The system back action does nothing; the screen is left only through the header arrow or the
     * payment flow.
     */
    override fun onBackPressed() {}

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending poll so it does not run against a destroyed activity.
        if (runnable != null && handler != null) {
            handler!!.removeCallbacks(runnable!!)
        }
    }
}
