/*
 * Stand-in for Stripe's Android SDK (com.stripe.android.model): only the members this app calls.
 * Stripe's SDK versions that have PaymentLauncher need packages the package registry does not
 * serve, and card billing is not rebuilt in this project, so nothing here talks to a payment
 * service. This file: the parameter holders PaymentActivity builds before PaymentLauncher.confirm.
 * Nothing reads their values, so none is kept.
 */
package com.stripe.android.model

/** Card details as typed by the user. */
@Suppress("UNUSED_PARAMETER")
class CardParams(number: String, expMonth: Int, expYear: Int, cvc: String?)

/** A new payment method to create from card details. */
class PaymentMethodCreateParams private constructor() {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createCard(cardParams: CardParams): PaymentMethodCreateParams = PaymentMethodCreateParams()
    }
}

/** What to confirm: a payment intent's client secret, paid with a saved or a new payment method. */
class ConfirmPaymentIntentParams private constructor() {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams()

        @Suppress("UNUSED_PARAMETER")
        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ): ConfirmPaymentIntentParams = ConfirmPaymentIntentParams()
    }
}
