package eu.selnodex.sushicolor.models

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

/**
 * One element of the category/{id} response: a category and its products.
 */
data class CategoryProducts(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("name")
    var name: String = "",

    @SerializedName("is_parent")
    var isParent: Boolean = false,

    @SerializedName("products")
    var products: List<Product> = arrayListOf()
) : ApiClient.JSONConvertable
