/*
 * Describes a banner parsed from JSON, with one static list per shop. The all getter picks the
 * list from App.shopId on each read, returning bannersSushicolor only when shopId is "1",
 * otherwise bannersSushicolorCity.
 */
package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.services.api.tools.ApiClient

data class Banner(
    @SerializedName("id")
    var id: String = "",

    @SerializedName("image")
    var image: String = "",

    @SerializedName("id_shop")
    var idShop: Int
) : ApiClient.JSONConvertable {

    companion object {
        var bannersSushicolor = ArrayList<Banner>()
        var bannersSushicolorCity = ArrayList<Banner>()

        val all: ArrayList<Banner>
            get() = when(App.isSushicolorShop()) {
                true -> bannersSushicolor
                else -> bannersSushicolorCity
            }
    }

    override fun toJSON(): String = super.toJSON()
}
