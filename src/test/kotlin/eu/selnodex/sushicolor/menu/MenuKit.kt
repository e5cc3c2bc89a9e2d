package eu.selnodex.sushicolor.menu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared steps of the menu tests: the launch's initialization, the main screen, finding views. */
internal object MenuKit {
    /** Runs the initialization as SplashScreenActivity does, with [token] as the stored account's. */
    fun init(token: String = "seed-token-ana") {
        ShopApi.up()
        App.shopId = "1"
        App.isModalShowed = true
        App.productShopIdFromProductDetail = ""
        Customer.actual = Customer(authToken = token)
        var ok: Boolean? = null
        CustomerRepository(context = App.context).initialization { received, _, _, _ -> ok = received }
        assertTrue(ShopApi.await { ok })
    }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun <F : Fragment> find(fm: FragmentManager, cls: Class<F>): F? =
        fm.fragments.firstNotNullOfOrNull { if (cls.isInstance(it) && it.view != null) cls.cast(it) else find(it.childFragmentManager, cls) }

    /** The fragment of class [F] that shows a view in [a], once there is one. */
    inline fun <reified F : Fragment> fragment(a: FragmentActivity): F = ShopApi.await { find(a.supportFragmentManager, F::class.java) }

    /** Lays the list out tall enough to bind its rows, and gives its row views. */
    fun rows(rv: RecyclerView): List<View> {
        ShopApi.await { rv.adapter }
        // Twice: a list's answer may still come in while it is laid out; data binding writes the
        // rows' texts on the next frame.
        repeat(2) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 20000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** Texts of all TextViews under [v], in order. */
    fun texts(v: View): List<String> = when (v) {
        is android.widget.TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view under [root] showing [text]. */
    fun withText(root: View, text: String): View? = when {
        root is android.widget.TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view showing [text], or its nearest parent that listens for taps. */
    fun tap(root: View, text: String) {
        var v: View = withText(root, text) ?: throw AssertionError("No view shows $text")
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        ShopApi.await { true }
    }
}

/** findViewById of a view the layout is known to hold. */
internal fun <T : View> View.f(id: Int): T = findViewById<T>(id)!!
internal fun <T : View> android.app.Activity.f(id: Int): T = findViewById<T>(id)!!
