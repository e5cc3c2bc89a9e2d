/*
 * Pairs a numeric id with a name, mapped to the JSON keys id and name through Gson.
 */
package eu.selnodex.sushicolor.models.combinations

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class Attribute (
	@SerializedName("id")
	var id: Int = 0,
	@SerializedName("name")
	var name: String = ""
	) : ApiClient.JSONConvertable
