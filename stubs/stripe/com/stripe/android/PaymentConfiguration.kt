/*
 * Stand-in for Stripe's Android SDK (com.stripe.android): only the members this app calls.
 * Stripe's SDK versions that have PaymentLauncher need packages the package registry does not
 * serve, and card billing is not rebuilt in this project, so nothing here talks to a payment
 * service. This file: PaymentConfiguration, which only keeps the publishable key the app sets in
 * App.onCreate and reads back in PaymentActivity.
 */
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {

    companion object {
        @Volatile
        private var instance: PaymentConfiguration? = null

        /** Keeps [publishableKey] (in memory) for later [getInstance] calls. */
        @Suppress("UNUSED_PARAMETER")
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
        }

        /** The configuration given to [init]; throws IllegalStateException if init was not called. */
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: throw IllegalStateException("PaymentConfiguration.init was not called")
    }
}
