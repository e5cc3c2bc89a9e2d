package eu.selnodex.sushicolor.models.combinations

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * Combination contains data about certain product combination
 *
 * @see Attribute
 */
data class Combination (
    /**
     * ID corresponds to product combination ID
     */
	@SerializedName("id")
	var id: Int = 0,
	@SerializedName("price")
	var price: Float = 0.0f,
	@SerializedName("final_price")
	var finalPrice: Float = 0.0f,
	/**
	 * [Attribute] DB ID of each part
	 */
	@SerializedName("values")
	var values: ArrayList<Int> = ArrayList(),

	/**
	 * Contains boolean is variation default
	 */
	var defaultCombination: Boolean,

	var combinationDescription: Array<String>? = null,

    /**
     * Product price plus combination price
     */
	var productPricePlusCombinationPrice: Float

) : ApiClient.JSONConvertable{

	/**
	 * Rounds to two decimals with a comma separator, e.g. 12.5f gives "12,50"; the replace covers
	 * locales that print a dot.
	 */
	val finalPriceText get() = String.format("%.2f", finalPrice).replace(".", ",")

	/**
	 * Same display format for the summed price, e.g. 8.3f gives "8,30".
	 */
	val productPricePlusCombinationPriceText get() = String.format("%.2f", productPricePlusCombinationPrice).replace(".", ",")
}
