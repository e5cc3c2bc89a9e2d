/*
 * Function object for customer/JSON results; it prints the JSON if non-null and does nothing else.
 */
package eu.selnodex.sushicolor.view.fragments

import eu.selnodex.sushicolor.models.Customer
import org.json.JSONObject

object WasabiCallback : (Customer?, JSONObject?) -> Unit {
    override fun invoke(customer: Customer?, json: JSONObject?) {
        if(json != null) {
            println(json)
        }
    }
}
