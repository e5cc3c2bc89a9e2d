/*
 * Adapts a Kotlin function to Stripe's PaymentResultCallback and forwards each result to it.
 */
package eu.selnodex.sushicolor.view.activities.order

import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult

// Wraps a Kotlin function as a Stripe payment result callback.
internal class PaymentResultCallbackAdapter(
    private val function: (PaymentResult) -> Unit
) : PaymentLauncher.PaymentResultCallback {

    override fun onPaymentResult(paymentResult: PaymentResult) {
        function.invoke(paymentResult)
    }

    /**
     * Equality and hash both follow the wrapped function, so adapters around an equal function are
     * interchangeable.
     */
    override fun equals(other: Any?): Boolean =
        other is PaymentResultCallbackAdapter && function == other.function

    override fun hashCode(): Int = function.hashCode()
}
