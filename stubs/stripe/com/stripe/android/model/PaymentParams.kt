/*
 * Stand-in for Stripe's Android SDK (com.stripe.android.model): only the members this app calls.
 * Stripe's SDK versions that have PaymentLauncher need packages the package registry does not
 * serve, and card billing is not rebuilt in this project, so nothing here talks to a payment
 * service. This file: the parameter holders PaymentActivity builds before PaymentLauncher.confirm.
 * They only keep their values in vals, so a test's PaymentLauncher.resultFor hook can read them.
 * They are plain classes, not data classes, so toString never prints a card number or CVC.
 */
package com.stripe.android.model

/** Card details as typed by the user. */
class CardParams(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String?
)

/** A new payment method to create from card details. */
class PaymentMethodCreateParams private constructor(val card: CardParams) {
    companion object {
        fun createCard(cardParams: CardParams): PaymentMethodCreateParams =
            PaymentMethodCreateParams(cardParams)
    }
}

/**
 * What to confirm: the payment intent's [clientSecret], paid either with a saved payment method
 * ([paymentMethodId]) or with a new one ([paymentMethodCreateParams]); exactly one of them is set.
 */
class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodId: String?,
    val paymentMethodCreateParams: PaymentMethodCreateParams?
) {
    companion object {
        fun createWithPaymentMethodId(
            paymentMethodId: String,
            clientSecret: String
        ): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null)

        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams)
    }
}
