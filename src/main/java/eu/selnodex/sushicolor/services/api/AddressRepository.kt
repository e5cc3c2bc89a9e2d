/*
 * Wraps the address API: each method sends an ApiRoute through the inherited send and turns the
 * status code into a completion callback carrying either a parsed result or an errors JSONObject.
 * Successful create and update responses are also copied into Customer.actual.adresses, so the
 * in-memory customer matches the server. Delete edits that list and ActualOrder.actual before the
 * request goes out, and saves the order only after success. A 409 is read as a reply carrying
 * errors; any other unlisted code yields an empty JSONObject.
 */
package eu.selnodex.sushicolor.services.api

import android.content.Context
import com.google.gson.Gson
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.SearchStreet
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.api.tools.ApiClient
import eu.selnodex.sushicolor.services.api.tools.ApiRoute
import org.json.JSONArray
import org.json.JSONObject

class AddressRepository(responseCode : Int? = 0, context: Context) : ApiClient(responseCode, context) {

    fun create(address : MyAddress, completion: (address : MyAddress?, errors: JSONObject?) -> Unit) {
        send(ApiRoute.CreateAddress(address)) { response, code ->
            val responseJson = JSONObject(response)

            when (code) {
                // 201 counts as success only here. The body is parsed twice, so the cached entry
                // and the one passed to the callback are separate objects.
                200, 201, 304 -> {
                    Customer.actual.adresses.add(Gson().fromJson(response, MyAddress::class.java))
                    completion(Gson().fromJson(response, MyAddress::class.java), null)
                }

                // A 409 body must contain an "errors" object; the caller receives null plus that
                // object.
                409 -> completion(null, responseJson.getJSONObject("errors"))

                else -> completion(null, JSONObject())
            }
        }
    }

    fun update(address: MyAddress, completion: (address : MyAddress?, errors: JSONObject?) -> Unit) {
        send(ApiRoute.UpdateAddress(address)) { response, code ->
            val responseJson = JSONObject(response)

            when (code) {
                200, 304 -> {
                    val responseAddress: MyAddress = Gson().fromJson(response, MyAddress::class.java)

                    // Looks for the cached address with the same id. If none matches, index stays
                    // -1, the list is left unchanged, and the callback still gets the server copy.
                    var index = -1
                    for (item in Customer.actual.adresses) {
                        if (item.id == responseAddress.id) {
                            index = Customer.actual.adresses.indexOf(
                                item
                            )
                            break
                        }
                    }
                    if (index != -1) Customer.actual.adresses.set(index, responseAddress)

                    completion(responseAddress, null)
                }

                409 -> completion(null, responseJson.getJSONObject("errors"))

                else -> completion(null, JSONObject())
            }
        }
    }

    fun delete(id: Int, completion: (isSuccess: Boolean, message: JSONObject?) -> Unit) {
        // Local state changes before the request is sent: the order drops its address if it is the
        // one being deleted, then the matching cached entry, if any, is removed.
        if (ActualOrder.actual.address?.id == id) {
            ActualOrder.actual.address = null
        }

        var item: MyAddress? = null

        val adresses = Customer.actual.adresses
        for (it in Customer.actual.adresses) {
            if (it.id == id) {

                item = it
                break
            }
        }

        item?.let { adresses.remove(it) }

        // An order that lost its address falls back to the first remaining one
        if (ActualOrder.actual.address == null && Customer.actual.adresses.isNotEmpty()) {
            ActualOrder.actual.address = Customer.actual.adresses[0]
        }
        send(ApiRoute.DeleteAddress(id)) { response, code ->
            val responseJson = JSONObject(response)

            when (code) {
                200, 304 -> {
                    // Only a confirmed delete persists the order that was already adjusted above.
                    AppSharedPreferences.storeOrder()

                    completion(true, null)
                }

                409 -> completion(false, responseJson.getJSONObject("errors"))

                else -> completion(false, JSONObject())
            }
        }
    }

    fun searchStreet(term: String, completion: (streets: ArrayList<SearchStreet>?, message: JSONObject?) -> Unit) {

        send(ApiRoute.SearchStreet(term)){ response, code ->
            when (code) {
                200, 304 -> {
                    val streets: ArrayList<SearchStreet> = arrayListOf()
                    val responseArray = JSONArray(response)
                    // Each array element is turned back into a string for Gson; an empty array
                    // gives an empty list, not null.
                    for (i in 0 until responseArray.length()) {

                        streets.add(Gson().fromJson(responseArray.getJSONObject(i).toString(), SearchStreet::class.java))
                    }
                    completion(streets, null)
                }
                // Unlike the other methods, a 409 here passes the whole body as the message.
                409 -> completion(null, JSONObject(response))
                else -> completion(null, JSONObject())
            }
        }
    }
}
