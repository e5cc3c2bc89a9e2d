/*
 * Holds one reservation as exchanged with the API. The SerializedName annotations give each
 * property its JSON key. Every property has a default, so an empty instance can be built.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class Reserva(
	@SerializedName("id") var id: String = "",
	@SerializedName("date") var date: Long = 0L,
	@SerializedName("persons") var people: Int = 0,
	@SerializedName("baby_cart") var babyCart: Boolean = false,
	@SerializedName("status") var status: String? = null,
	@SerializedName("nombre") var name: String = "",
	@SerializedName("phone") var phone: String = "",
	@SerializedName("id_customer") var idCustomer: Int = 0,
	@SerializedName("message") var message: String = ""
) : ApiClient.JSONConvertable{
	/**
	 * Delegates unchanged to the default implementation in ApiClient.JSONConvertable.
	 */
	override fun toJSON(): String {
		return super.toJSON()
	}
}
