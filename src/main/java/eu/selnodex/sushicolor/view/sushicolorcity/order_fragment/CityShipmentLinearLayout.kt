/*
 * A vertical layout where the customer picks eating in the restaurant or take-away, and enters a
 * table number by typing or by scanning a code. Both choices are written straight into the shared
 * ActualOrder.actual, and a type change is saved through AppSharedPreferences. The table row is
 * shown only while the restaurant type is selected. The owning fragment must be assigned after
 * construction, because form validation and scanning go through it.
 */
package eu.selnodex.sushicolor.view.sushicolorcity.order_fragment

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.LinearLayoutCompat

import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity

import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.view.tools.toHtmlSpan

class CityShipmentLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Because inflate is called with attachToRoot true, it returns this layout itself, so lookups
     * on container and on this find the same views.
     */
    var container: View
    /**
     * Null during init and until the owner assigns it; edits made before then update the order but
     * skip validation.
     */
    var fragment: CityActualOrderFragment? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        orientation = VERTICAL
        container = inflater.inflate(R.layout.city_shipment_linear_layout, this, true)

        val htmlInRestaurant = resources.getString(R.string.linear_layout_city_shipment_in_restaurant_2)
        container.findViewById<TextView>(R.id.tvDeliveryTypeHomeDescription).text = htmlInRestaurant.toHtmlSpan()

        val htmlTakeAway = resources.getString(R.string.linear_layout_city_shipment_take_away_2)
        container.findViewById<TextView>(R.id.rbShippingMethodRestaurantDescription).text = htmlTakeAway.toHtmlSpan()

        // The table field is shown only for in-restaurant orders
        findViewById<RadioButton>(R.id.rbInRestaurant).isChecked = BuildConfig.ORDER_TYPE_RESTAURANT?.let { ActualOrder.actual.orderType== it }?:false
        findViewById<RadioButton>(R.id.rbTakeAway).isChecked = BuildConfig.ORDER_TYPE_TAKE_AWAY?.let { ActualOrder.actual.orderType== it }?:false
        findViewById<LinearLayoutCompat>(R.id.llTable).visibility = BuildConfig.ORDER_TYPE_RESTAURANT?.let { if (ActualOrder.actual.orderType== it) View.VISIBLE else View.GONE }?:View.GONE

        findViewById<RadioButton>(R.id.rbInRestaurant).setOnClickListener {
            ActualOrder.actual.orderType = BuildConfig.ORDER_TYPE_RESTAURANT
            // The new type is saved before the table row visibility is recomputed from it, so the
            // row follows the stored value.
            AppSharedPreferences.storeOrder()
            findViewById<LinearLayoutCompat>(R.id.llTable).visibility = BuildConfig.ORDER_TYPE_RESTAURANT?.let { if (ActualOrder.actual.orderType== it) View.VISIBLE else View.GONE }?:View.GONE
        }
        findViewById<RadioButton>(R.id.rbTakeAway).setOnClickListener {
            ActualOrder.actual.orderType = BuildConfig.ORDER_TYPE_TAKE_AWAY
            AppSharedPreferences.storeOrder()
            findViewById<LinearLayoutCompat>(R.id.llTable).visibility = BuildConfig.ORDER_TYPE_RESTAURANT?.let { if (ActualOrder.actual.orderType== it) View.VISIBLE else View.GONE }?:View.GONE
        }

        setUpQR()
    }

    private fun setUpQR(){

        // A table number of 0 means no table, so the field is left empty instead of showing 0.
        if(ActualOrder.actual.tableNumber!=0)
        {
            findViewById<AppCompatEditText>(R.id.etTable).setText(ActualOrder.actual.tableNumber.toString())
        }
        findViewById<AppCompatEditText>(R.id.etTable).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Parsing examples: "12" gives 12, and an empty field gives 0. Non-digits or a
                // value beyond Int range make toInt throw, which also gives 0.
                if(s == null || s.isNullOrEmpty() )
                {
                    ActualOrder.actual.tableNumber = 0
                }
                else
                {
                    try{
                        ActualOrder.actual.tableNumber = s.toString().toInt()
                    }catch(ex:Exception)
                    {
                        ActualOrder.actual.tableNumber = 0
                    }
                }

                // Revalidates the whole form on every keystroke, using the fragment's root view.
                fragment?.let{
                    it.isFormValid(this@CityShipmentLinearLayout.fragment?.requireView())
                }
            }

        })

        findViewById<ImageView>(R.id.ivQRCode).setOnClickListener {
            // The scan is launched on behalf of the fragment, so the scanned result is delivered
            // to the fragment rather than to this view.
            IntentIntegrator.forSupportFragment(fragment).apply {


                captureActivity = CaptureActivity::class.java // aici suprascriem activitatea care porneste
                // The scanner may rotate and stays silent, and every barcode format is accepted,
                // not only QR.
                setOrientationLocked(false)
                setBeepEnabled(false)
                setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                initiateScan()
            }
        }



    }
}
