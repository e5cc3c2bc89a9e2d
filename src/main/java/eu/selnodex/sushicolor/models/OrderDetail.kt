/*
 * Represents one line of an order as Gson maps it from the API, with the price also offered as
 * comma-decimal text.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class OrderDetail (
    @SerializedName("id")
    var id: Int = 0,
    @SerializedName("product_attribute_id")
    var attributteId: Int = 0,
    @SerializedName("product_name")
    var name: String = "",
    @SerializedName("product_quantity")
    var quantity: Int = 0,
    @SerializedName("price")
    var price: Float = 0f
) : ApiClient.JSONConvertable {

    /**
     * Two decimals with a comma in place of the dot, so 3.5 becomes 3,50.
     */
    val priceText: String get() {
        return "%.2f".format(price).replace(".", ",")
    }
}
