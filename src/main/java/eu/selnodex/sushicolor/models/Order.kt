/*
 * Holds one order as Gson maps it from the API's JSON field names, along with display helpers and
 * elapsed-time checks. The date and stateChanged values are Unix seconds, and they are multiplied
 * by 1000 before being used as milliseconds. formattedDate and totalText turn raw values into
 * display text. isLastStateChangedAnTime and the companion's day count compare those timestamps
 * with the device clock at the moment of the call.
 */
package eu.selnodex.sushicolor.models

import android.text.format.DateUtils

import com.google.gson.annotations.SerializedName

import eu.selnodex.sushicolor.services.api.tools.ApiClient

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

data class Order (
    @SerializedName("id")
    var id : Int = 0,
    @SerializedName("date")
    var date : Int = 0,
    @SerializedName("total")
    var total : Float = 0f,
    @SerializedName("reference")
    var reference : String = "",
    @SerializedName("total_discounts")
    var totalDiscounts: Float = 0f,
    @SerializedName("total_shipping")
    var totalShipping: Float = 0f,
    @SerializedName("address")
    var address: MyAddress? = MyAddress(),
    @SerializedName("order_details")
    var orderDetails: ArrayList<OrderDetail> = arrayListOf(),
    @SerializedName("estimated_delivery_time")
    var scheduledDeliveryTime: String?,
    @SerializedName("state")
    var state: Int  = 0,
    @SerializedName("state_changed")
    var stateChanged: Int  = 0,
    @SerializedName("pickup_restaurant")
    var pickupRestaurant: Boolean = false,
    @SerializedName("observations")
    var message: String? = "",
    @SerializedName("id_shop")
    var idShop: Int = 0
) : ApiClient.JSONConvertable {

    enum class State {
        KITCHEN,
        READY,
        DELIVERED
    }

    val formattedDate: String get() {
        // A zero date yields an empty string; otherwise the pattern uses the default time zone, so
        // 86400 gives 02/01/1970 under UTC.
        if (date != 0) {
            return SimpleDateFormat("dd/MM/yyyy").format(Date(date.toLong() * 1000))
        } else {
            return ""
        }
    }

    val totalText: String get() {
        // Formats with two decimals and swaps a dot for a comma, so 12.5 becomes 12,50.
        return "%.2f".format(total).replace(".", ",")
    }


    /**
     * True once at least `time` seconds have passed since stateChanged; integer division means
     * time 3600 with 5,400,000 ms elapsed gives 1, but 3,599,999 ms gives 0.
     */
    fun isLastStateChangedAnTime (time: Long = 3600): Boolean{
        val stateChangedCalendar = Calendar.getInstance()
        stateChangedCalendar.timeInMillis = this.stateChanged * 1000L
        val stateChangedDate: Date = stateChangedCalendar.time
        val currentTimeCalendar = Calendar.getInstance()
        currentTimeCalendar.timeInMillis = System.currentTimeMillis()
        val currentTimeDate: Date = currentTimeCalendar.time
        val diff = currentTimeDate.getTime()- stateChangedDate.getTime()
        var mSeconds: Long = time * 1000
        return diff / mSeconds >= 1
    }

    companion object {
        fun getAmountOfDaysWithoutOrder(order: Order): Int {
            val stateChangedCalendar = Calendar.getInstance()
            stateChangedCalendar.timeInMillis = order.date * 1000L
            val stateChangedDate: Date = stateChangedCalendar.time
            val currentTimeCalendar = Calendar.getInstance()
            currentTimeCalendar.timeInMillis = System.currentTimeMillis()
            var currentTimeDate: Date = currentTimeCalendar.time
            // Adding one day before truncating makes an order placed earlier today count as 1, and
            // one placed 30 hours ago count as 2 (54 hours).
            var diff:Long = currentTimeDate.getTime()+DateUtils.DAY_IN_MILLIS- stateChangedDate.getTime()
            var diffDays  = TimeUnit.MILLISECONDS.toDays(diff);
            return diffDays.toInt();
        }
    }
}
