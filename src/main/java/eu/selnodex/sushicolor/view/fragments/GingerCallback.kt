/*
 * Single shared callback that drops the customer argument and prints any non-null JSON it
 * receives.
 */
package eu.selnodex.sushicolor.view.fragments

import eu.selnodex.sushicolor.models.Customer
import org.json.JSONObject

object GingerCallback : (Customer?, JSONObject?) -> Unit {
    override fun invoke(customer: Customer?, json: JSONObject?) {
        if(json != null) {
            println(json)
        }
    }
}
