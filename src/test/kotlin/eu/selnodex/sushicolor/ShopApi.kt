package eu.selnodex.sushicolor

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shopapi.ShopApiServer

/** The replacement shop API server on this machine's loopback, and the waits the app's calls need. */
object ShopApi {
    val server: ShopApiServer by lazy { allowPatch(); ShopApiServer.start(Integer.getInteger("shop.api.port", 0)) }

    /**
     * Android's HttpURLConnection sends PATCH, which the app's update routes use; the JVM's, which
     * Volley's HurlStack gets under Robolectric, refuses it unless its list of methods holds it.
     */
    private fun allowPatch() {
        val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods),
            arrayOf("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"))
    }

    /** Points the app at the replacement server, with its data as the data file gives it. */
    fun up(): ShopApiServer {
        server.reset()
        System.setProperty("sushicolor.api.url", server.baseUrl())
        return server
    }

    /** Points the app at a loopback port where nothing listens. */
    fun down() = System.setProperty("sushicolor.api.url", "http://127.0.0.1:9/v1")

    /** Runs the main looper until [what] gives a value: the app's calls answer on other threads. */
    fun <T> await(timeoutMs: Long = 30_000, what: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            if (System.currentTimeMillis() > end) fail("Timed out waiting")
            Thread.sleep(20)
        }
    }

    /** The next activity the app started from its application context or from [from]. */
    fun nextStarted(from: Activity? = null): Intent = await {
        from?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    /** Starts the activity of [intent] as the system would. */
    fun <A : Activity> launch(intent: Intent): A {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<A>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
