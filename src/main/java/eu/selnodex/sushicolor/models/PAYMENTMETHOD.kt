/*
 * Lists the payment options as constants, in fixed declaration order.
 */
package eu.selnodex.sushicolor.models

enum class PAYMENTMETHOD {

    tarjeta_clic,
    tarjeta,
    paypal,
    tarjeta_casa,
    efectivo,
    local

}
