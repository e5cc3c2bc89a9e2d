/*
 * Holds whether the shop is available and an optional cause, mapped to JSON keys through Gson.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class ShopState (
	@SerializedName("available")
	var available: Boolean = true,
	@SerializedName("cause")
	var cause: String? = null
) : ApiClient.JSONConvertable
