/*
 * Callback taking a customer and JSON; it ignores the customer and prints the JSON when not null.
 */
package eu.selnodex.sushicolor.view.fragments

import eu.selnodex.sushicolor.models.Customer
import org.json.JSONObject

object ChopsticksCallback : (Customer?, JSONObject?) -> Unit {
    override fun invoke(customer: Customer?, json: JSONObject?) {
        if(json != null) {
            println(json)
        }
    }
}
