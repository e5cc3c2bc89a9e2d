package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.services.api.tools.ApiClient

import java.util.Calendar

/**
 * A menu category with its subcategories. Category(id) builds a bare target to open.
 */
data class Category(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("name")
    var name: String = "",

    @SerializedName("image")
    var image: String = "",

    @SerializedName("id_shop")
    var idShop: Int = 0,

    @SerializedName("categories")
    var categories: List<Category> = arrayListOf()
) : ApiClient.JSONConvertable {

    companion object {
        var sushicolorCategories = ArrayList<Category>()
        var sushicolorCityCategories = ArrayList<Category>()

        /**
         * Picks the list by App.shopId on every read, as Banner.all does.
         */
        val all: ArrayList<Category>
            get() = when(App.isSushicolorShop()) {
                true -> sushicolorCategories
                else -> sushicolorCityCategories
            }

        /**
         * The lunch box category ("12") is available while the clock is inside the morning
         * window of Schedule.actual (seconds after midnight).
         */
        fun isLunchBoxedCategoryAvailable(): Boolean {
            val cal = Calendar.getInstance()
            val secondsOfDay = cal[Calendar.HOUR_OF_DAY] * 3600 + cal[Calendar.MINUTE] * 60 + cal[Calendar.SECOND]
            return secondsOfDay >= Schedule.actual.morningStart && secondsOfDay < Schedule.actual.morningEnd
        }
    }
}
