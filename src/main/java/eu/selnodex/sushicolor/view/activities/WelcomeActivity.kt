/*
 * Hosts the onboarding pager and three entry actions. Ordering opens the main screen as a fresh
 * task, but only when a network is available. Sign-in and sign-up open on top of this screen.
 */
package eu.selnodex.sushicolor.view.activities

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.services.android.AppNetworkListener
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignUpActivity
import eu.selnodex.sushicolor.view.adapters.WelcomeAdapter
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import org.jetbrains.anko.startActivity

class WelcomeActivity : AppCompatActivity() {

    /**
     * Initialization
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        findViewById<ViewPager>(R.id.vpWelcome).adapter = WelcomeAdapter(this@WelcomeActivity)
        // A limit of 99 keeps up to 99 pages on each side alive, so pages are not recreated while
        // swiping.
        findViewById<ViewPager>(R.id.vpWelcome).offscreenPageLimit=99
    }

    /**
     * View user interaction
     */
    fun onOrderClicked(view: View) {
        // If network is not available
        if (!AppNetworkListener.isNetworkAvailable(this)) {
            // Without a network, the user stays on this screen and only sees the toast.
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show()
            return
        } else
        startActivity(intentFor<MainActivity>().clearTask().newTask())
    }

    fun onSignInClicked(view: View) {
        startActivity<SignInActivity>()
    }

    fun onSignUpClicked(view: View) {
        startActivity<SignUpActivity>()

    }
}
