/*
 * Models a discount rule parsed from JSON, carrying a percent reduction, an amount reduction, and
 * helpers for display.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName
import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class CartRule(

	@SerializedName("id")
	var id: Int = 0,

	@SerializedName("code")
	var code: String = "",

	@SerializedName("reduction_percent")
	var reductionPercent: Float = 0f,

	@SerializedName("reduction_amount")
	var reductionAmount: Float = 0f,

	@SerializedName("image")
	var image: String = ""
) : ApiClient.JSONConvertable {
	/**
	 * Any nonzero percent, even a negative one, marks a percent rule; with reductionPercent at 0
	 * it is false.
	 */
	val isPercent: Boolean
		get() {
			return reductionPercent != 0f
		}
	val reductionAmountText: String
		get() {
			return reductionAmount.toString().replace(".",",")
		}
	override fun toJSON(): String {
		return super.toJSON()
	}
}
