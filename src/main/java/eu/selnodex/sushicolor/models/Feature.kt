package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * A product modifier. selectedValues is a constructor property, so it takes part in equals, and it
 * has a default, so parsed data without it still gets an empty list.
 */
data class Feature(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("name")
    var name: String = "",

    @SerializedName("min")
    var min: Int = 0,

    @SerializedName("max")
    var max: Int = 0,

    @SerializedName("values")
    var values: ArrayList<FeatureValue> = arrayListOf(),

    var selectedValues: ArrayList<FeatureValue> = arrayListOf()
) : ApiClient.JSONConvertable

data class FeatureValue(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("name")
    var name: String = ""
) : ApiClient.JSONConvertable
