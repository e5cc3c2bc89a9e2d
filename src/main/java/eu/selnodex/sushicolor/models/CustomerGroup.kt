/*
 * Gson-mapped customer group with id, order count and euros figure, all defaulting to zero.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class CustomerGroup(@SerializedName("id") var id : Int = 0,
                        @SerializedName("orders") var orders : Int = 0,
                        @SerializedName("euros") var euros : Float = 0f) : ApiClient.JSONConvertable {
}
