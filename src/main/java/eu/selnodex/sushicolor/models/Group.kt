/*
 * Maps a customer group from the API by its @SerializedName keys.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * A customer group (level) and its reduction.
 */
data class Group(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("name")
    var name: String = "",

    @SerializedName("reduction")
    var reduction: Float = 0f
) : ApiClient.JSONConvertable {

    companion object {
        /**
         * One list shared across the process, empty until some code fills it; it is a var, so it
         * can also be replaced whole.
         */
        var all = ArrayList<Group>()
    }
}
