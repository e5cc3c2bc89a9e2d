/*
 * Shows a screen telling the user the shop is unavailable, with the reason taken from shared
 * customer state.
 */
package eu.selnodex.sushicolor.view.activities

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Customer

class DisabledShopActivity : AppCompatActivity() {

    /**
     * Initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_disabled_shop)
            window.statusBarColor = Color.BLACK
            val  tvReason =findViewById<TextView>(R.id.tvShopDisabledCause)
            // A null cause falls back to the generic unavailable-shop string resource.
            tvReason.text = Customer.sushicolorState.cause ?: getString(R.string.shop_unavailable)

    }
}
