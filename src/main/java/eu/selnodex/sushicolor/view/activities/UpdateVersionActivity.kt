/*
 * Shows a screen asking the user to update, with a button that opens this app's store listing.
 */
package eu.selnodex.sushicolor.view.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import eu.selnodex.sushicolor.R

class UpdateVersionActivity : AppCompatActivity() {

    /**
     * Initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {

            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_update_version)
            window.statusBarColor = Color.BLACK


            findViewById<TextView>(R.id.buttonUpdate).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=eu.selnodex.sushicolor")
                    // setPackage limits the view intent to the Play Store app; if that app is not
                    // installed, startActivity throws ActivityNotFoundException.
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                }
            })

    }
}
