/*
 * Fetches product data through the inherited ApiClient send call and turns each response into
 * Product objects for a callback. Every method sends one ApiRoute and then branches on the status
 * code: 200 or 304 parse the body with Gson, 409 hands the body back as a JSONObject error, and
 * any other code hands back an empty JSONObject. Callbacks get data with a null error, or nulls
 * with an error object. getCategory flattens grouped category products into one list, with a
 * marker Product heading each group, and reads Category.all for the images of parent categories.
 */
package eu.selnodex.sushicolor.services.api

import android.content.Context
import com.google.gson.Gson
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.CategoryProducts
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.Search
import eu.selnodex.sushicolor.services.api.tools.ApiClient
import eu.selnodex.sushicolor.services.api.tools.ApiRoute
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor only forwards responseCode and context to ApiClient, which performs the
 * requests.
 */
class ProductRepository(responseCode: Int? = 0, context: Context): ApiClient(responseCode, context) {

    fun get(id: Int, completion: (Product?, JSONObject?) -> Unit) {

        send(ApiRoute.GetProduct(id)) { response, responseCode ->

            when(responseCode) {

                // A 304 is handled exactly like a 200, so the body is still parsed as a full
                // product.
                200, 304 -> {

                    val product: Product = Gson().fromJson(response, Product::class.java)

                    completion(product, null)
                }
                // The 409 body is parsed with JSONObject, so a body that is not JSON would throw
                // JSONException inside this callback.
                409 -> completion(null, JSONObject(response))
                else ->{

                    // An empty JSONObject tells the caller the request failed without giving any
                    // details.
                    completion(null, JSONObject())
                }
            }
        }
    }

    fun getCategory(id: Int, completion: (ArrayList<Product>?, JSONObject?) -> Unit){

        send(ApiRoute.GetCategory(id)){

            response, responseCode ->

            when(responseCode){

                200, 304 -> {

                    // The body must be a top-level JSON array of category objects. Each element is
                    // turned back into a string and parsed by Gson into CategoryProducts.
                    val products =  JSONArray(response)
                    val categoryProducts: ArrayList<CategoryProducts> = ArrayList()
                    val completeProducts: ArrayList<Product> = ArrayList()

                    for (e in 0 until products.length()){

                        val item = products.getJSONObject(e).toString()

                        val zomato = Gson().fromJson(item, CategoryProducts::class.java)

                        categoryProducts.add(zomato)
                    }

                    // The output keeps response order, with each category's marker first and then
                    // its products. For example, categories with 3 and 2 products give a list of
                    // 7: marker, 3 products, marker, 2 products.
                    for (category in categoryProducts){

                        // Placeholder entry that heads the products of each category
                        val dummy =   Product()
                        dummy.isDummyProduct = true
                        dummy.categoryId = category.id
                        dummy.categoryName = category.name
                        dummy.isCategoryParent = category.isParent

                        if (dummy.isCategoryParent){

                            // The image is looked up by id in Category.all. If no entry matches,
                            // the !! on the next line throws NullPointerException.
                            val item = Category.all.firstOrNull { subcategory -> subcategory.id == category.id }
                            dummy.categoryImage = item!!.image
                        }

                        completeProducts.add(dummy)

                        for (product in category.products){

                            completeProducts.add(product)
                        }
                    }

                    completion(completeProducts, null)
                }
                409 -> completion(null, JSONObject(response))

                else ->{ completion(null, JSONObject())}
            }
        }
    }

    fun search(searchParams: Search, completion: (ArrayList<Product>?, Boolean?, JSONObject?) -> Unit) {

        send(ApiRoute.SearchProduct(searchParams)) { response, responseCode ->

            when(responseCode) {

                200, 304 -> {

                    // The body must be an object with a "products" array and a boolean "empty". A
                    // missing key makes getJSONObject or getBoolean throw JSONException.
                    val products =  JSONObject(response)

                    val data = products.getJSONArray("products")
                    val results: ArrayList<Product> = ArrayList()

                    for (e in 0 until data.length()){

                        val item = data.getJSONObject(e).toString()

                        val zomato = Gson().fromJson(item, Product::class.java)

                        results.add(zomato)
                    }

                    // The "empty" flag is passed unchanged as the callback's second argument.
                    val endReached = products.getBoolean("empty")

                    completion(results, endReached,null)
                }
                409 -> completion(null,null, JSONObject(response))
                else ->{

                    completion(null,null, JSONObject())
                }
            }

        }
    }

    /**
     * The three lists reach the callback in the order reduced, selling, latest, and each is filled
     * from the JSON key of the same name.
     */
    fun theMost(completion: (ArrayList<Product>?, ArrayList<Product>?, ArrayList<Product>?, JSONObject?) -> Unit){

        send(ApiRoute.TheMost()){response, responseCode ->

            when(responseCode){

                200, 304 -> {

                    val responseObject = JSONObject(response)

                    val tempReduced = responseObject.getJSONArray("reduced")
                    val tempSelling = responseObject.getJSONArray("selling")
                    val tempLatest = responseObject.getJSONArray("latest")
                    val reduced: ArrayList<Product> = ArrayList()
                    val selling: ArrayList<Product> = ArrayList()
                    val latest: ArrayList<Product> = ArrayList()

                    for (e in 0 until tempReduced.length()){

                        val item = tempReduced.getJSONObject(e).toString()

                        val zomato = Gson().fromJson(item, Product::class.java)

                        reduced.add(zomato)
                    }

                    for (e in 0 until tempSelling.length()){

                        val item = tempSelling.getJSONObject(e).toString()

                        val zomato = Gson().fromJson(item, Product::class.java)

                        selling.add(zomato)
                    }

                    for (e in 0 until tempLatest.length()){

                        val item = tempLatest.getJSONObject(e).toString()

                        val zomato = Gson().fromJson(item, Product::class.java)

                        latest.add(zomato)
                    }

                    completion(reduced,selling,latest, null)
                }
                // On failure all three list arguments are null, and only the error object carries
                // information.
                409 -> completion(null,null,null, JSONObject(response))
                else -> completion(null,null,null, JSONObject())
            }
        }
    }
}
