/*
 * Object callback: the customer is unused, and the JSON is printed only when it is present.
 */
package eu.selnodex.sushicolor.view.fragments

import eu.selnodex.sushicolor.models.Customer
import org.json.JSONObject

object SauceCallback : (Customer?, JSONObject?) -> Unit {
    override fun invoke(customer: Customer?, json: JSONObject?) {
        if(json != null) {
            println(json)
        }
    }
}
