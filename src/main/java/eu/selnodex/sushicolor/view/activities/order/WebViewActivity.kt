package eu.selnodex.sushicolor.view.activities.order

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import eu.selnodex.sushicolor.R

class WebViewActivity : AppCompatActivity() {

    private var token: String = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        window.statusBarColor = Color.TRANSPARENT

        // The !! throws if the activity was started with no extras. A missing "token" key gives an
        // empty string, which goes into the checkout URL unchanged.
        token = intent.extras!!.getString("token", "")

        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                // Only this prefix ends the activity. Any other URL is loaded in this same
                // WebView, because returning true keeps the link out of other apps.
                if (url.startsWith("sushicolor://paypal-payment")) {
                    view?.visibility = View.GONE
                    val output = Intent()
                    setResult(Activity.RESULT_OK, output)
                    finish()
                }
                view?.loadUrl(url)
                return true
            }
        }

        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).loadUrl("https://www.paypal.com/checkoutnow?token=$token")

    }
}
