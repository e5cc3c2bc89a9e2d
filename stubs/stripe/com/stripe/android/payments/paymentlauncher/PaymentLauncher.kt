/*
 * Stand-in for Stripe's Android SDK (com.stripe.android.payments.paymentlauncher): only the
 * members this app calls. Stripe's SDK versions that have PaymentLauncher need packages the
 * package registry does not serve, and card billing is not rebuilt in this project.
 *
 * So confirm() never charges anything and reaches no network: it always answers unpaid, that is
 * PaymentResult.Failed with an exception saying no payment service is reachable, delivered to the
 * callback later on the main thread (posted to the main Looper, never inside confirm() itself).
 *
 * The one exception is for tests: PaymentLauncher.resultFor decides the answer, and defaults to
 * PaymentLauncher.unpaid. Only test code may replace it, e.g. with { PaymentResult.Completed } to
 * simulate a paid card, and should set it back to PaymentLauncher.unpaid afterwards. App code must
 * never assign it.
 */
package com.stripe.android.payments.paymentlauncher

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.stripe.android.model.ConfirmPaymentIntentParams

/** The outcome of a confirmation, handed to [PaymentLauncher.PaymentResultCallback]. */
sealed class PaymentResult {
    object Completed : PaymentResult()
    object Canceled : PaymentResult()
    class Failed(val throwable: Throwable) : PaymentResult()
}

class PaymentLauncher private constructor(
    private val activity: ComponentActivity,
    private val callback: PaymentResultCallback
) {

    fun interface PaymentResultCallback {
        fun onPaymentResult(paymentResult: PaymentResult)
    }

    /**
     * Answers [params] through the callback, on the main thread after this call returns. The
     * answer is [resultFor] (unpaid unless a test replaced it). It is dropped if the activity has
     * been destroyed by then.
     */
    fun confirm(params: ConfirmPaymentIntentParams) {
        val result = resultFor(params)
        Handler(Looper.getMainLooper()).post {
            if (activity.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                callback.onPaymentResult(result)
            }
        }
    }

    companion object {
        /** The default answer: unpaid, because no payment service is reachable from this build. */
        val unpaid: (ConfirmPaymentIntentParams) -> PaymentResult = {
            PaymentResult.Failed(
                IllegalStateException("No payment service is reachable: card payments are not available, nothing was charged")
            )
        }

        /** Test hook (see the top of this file): the answer confirm() gives. Tests alone replace it. */
        @Volatile
        var resultFor: (ConfirmPaymentIntentParams) -> PaymentResult = unpaid

        /**
         * A launcher whose results go to [callback]. The key and account are accepted as the app
         * passes them and not used, since nothing is sent anywhere.
         */
        @Suppress("UNUSED_PARAMETER")
        fun create(
            activity: ComponentActivity,
            publishableKey: String,
            stripeAccountId: String?,
            callback: PaymentResultCallback
        ): PaymentLauncher = PaymentLauncher(activity, callback)
    }
}
