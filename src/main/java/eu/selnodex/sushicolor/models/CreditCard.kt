/*
 * Card data as Gson maps it by the @SerializedName keys. Every property has a default, so the
 * class also has a no-argument constructor, which CreditCardFormLinearLayout.getCard calls before
 * setting the fields.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * A saved card. brand holds one of the companion constants.
 */
data class CreditCard(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("number")
    var number: String = "",

    @SerializedName("month")
    var month: Int = 0,

    @SerializedName("year")
    var year: Int = 0,

    @SerializedName("cvc")
    var cvc: Int = 0,

    @SerializedName("brand")
    var brand: String = ""
) : ApiClient.JSONConvertable {

    /**
     * These are compile-time constants inlined where used; brand must equal one of the strings,
     * and the constant's name plays no part.
     */
    companion object {
        const val MASTERCARD = "mastercard"
        const val VISA = "visa"
        const val AMERICAN_EXPRESS = "american_express"
        const val JCB = "jcb"
        const val DINNERS_CLUB = "diners_club"
        const val DISCOVER = "discover"
        const val UNION_PAY = "union_pay"
        const val GENERAL = "general"
    }
}
