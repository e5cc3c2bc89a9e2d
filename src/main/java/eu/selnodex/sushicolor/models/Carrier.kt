/*
 * Models a carrier parsed from JSON, with static slots for a home and a restaurant carrier and a
 * shared list of all carriers.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName
import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class Carrier(

	@field:SerializedName("id")
	var id: String = "",

	@field:SerializedName("name")
	var name: String = "",

	@field:SerializedName("description")
	var description: String = "",

	@field:SerializedName("free_shipping_amount")
	var freeShippingAmount: Float = 0f,

	@field:SerializedName("price")
	var price: Float = 0f,

	) : ApiClient.JSONConvertable {

	companion object {
		var homeCarrier: Carrier? = null
		var restaurantCarrier: Carrier? = null

		var all = arrayListOf<Carrier>()
	}

	override fun toJSON(): String {
		return super.toJSON()
	}

	/**
	 * Rounds to two decimals and swaps the dot for a comma: price 3.5 gives "3,50".
	 */
	val priceText: String
		get() = String.format("%.2f", price).replace(".",",")
}
