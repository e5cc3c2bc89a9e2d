package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * Model for the street search
 *
 * @property name Name of street
 * @property postcode Postcode
 */
data class SearchStreet (
	@SerializedName("name")
	var name: String = "",
	@SerializedName("postcode")
	var postcode: Int = 0
) : ApiClient.JSONConvertable
