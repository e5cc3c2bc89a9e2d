package eu.selnodex.sushicolor

import android.content.Intent
import eu.selnodex.sushicolor.view.activities.SplashScreenActivity
import eu.selnodex.sushicolor.view.activities.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: SplashScreenActivity launched as a phone's launcher does. Prints the screen reached. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    private fun start(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, launcherIntent()).setup().get()
        val next = ShopApi.nextStarted(splash)
        println("Reached: " + next.component!!.shortClassName)
        return next
    }

    @Test
    fun newUserWithNoServerReachesWelcome() {
        ShopApi.down()
        assertEquals(WelcomeActivity::class.java.name, start().component!!.className)
    }
}
