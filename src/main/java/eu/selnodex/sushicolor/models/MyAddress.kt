package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * A customer address. An id of 0 marks an address not yet stored by the API.
 */
data class MyAddress(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("alias")
    var alias: String = "",

    @SerializedName("firstname")
    var firstname: String = "",

    @SerializedName("lastname")
    var lastname: String = "",

    @SerializedName("address1")
    var adress1: String = "",

    @SerializedName("address2")
    var adress2: String = "",

    @SerializedName("phone_mobile")
    var phone: String = "",

    @SerializedName("postcode")
    var postcode: String = ""
) : ApiClient.JSONConvertable
