/*
 * Shared, stateless UI helpers: HTML to styled text, a spinning loader on an ImageView, showing
 * server field errors from a JSON map, dp and pixel conversion, fades, navigation bar icon
 * contrast, a two-button dialog and a countdown string. Resources and display metrics come from
 * App.context, not from the views passed in. stopLoaderAnimation undoes the visibility, animation
 * and button alpha that startLoaderAnimation sets, and putRowBack restores the alpha that
 * goneAnimation fades to zero.
 */
package eu.selnodex.sushicolor.view.tools

import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.animation.RotateAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.core.view.animation.PathInterpolatorCompat
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import org.json.JSONObject

val umbrellaColors = arrayListOf(
    R.color.rojo, R.color.naranja,
    R.color.amarillo, R.color.verde, R.color.morado
)

fun String.toHtmlSpan(): Spanned =
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    else
        HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun startLoader(tvLoader: ImageView?) = startLoaderAnimation(tvLoader, null)

fun startLoaderAnimation(tvLoader: ImageView?, boton: TextView?) {
    if (tvLoader != null) {
        // Pivots are half the view's own width and height, so the image spins about its centre,
        // one full turn every two seconds, until cleared.
        val anim = RotateAnimation(
            0.0f, 360.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        anim.duration = 2000
        anim.repeatCount = Animation.INFINITE
        anim.interpolator = PathInterpolatorCompat.create(1f, 0.35f, 0.1f, 0.7f)
        if (boton != null) {
            // The button's label is blanked and dimmed while loading; stopLoaderAnimation only
            // puts its alpha back to 1.
            boton.text = ""
            boton.alpha = .75f
        }
        tvLoader.visibility = View.VISIBLE
        tvLoader.startAnimation(anim)
    }
}

fun stopLoader(tvLoader: ImageView?) {
    if (tvLoader != null) stopLoaderAnimation(tvLoader, null)
}

fun stopLoaderAnimation(tvLoader: ImageView?, boton: TextView?) {
    boton?.alpha = 1f
    if (tvLoader != null) {
        tvLoader.visibility = View.GONE
        tvLoader.clearAnimation()
    }
}

fun showErrors(errors: JSONObject, activity: Activity) {
    val pairs = errors.keys()
    while (pairs.hasNext()) {
        val clave = pairs.next()
        // Each key maps to an array of messages, joined with quotes stripped, so ["Too
        // short","Taken"] becomes Too short, Taken.
        val errorMessages = errors.getJSONArray(clave).join(", ").replace("\"", "")
        // A key such as email targets a TextView with id errorEmail, so the layout needs one such
        // id per key the server may send.
        val vistaName =
            "error${clave.capitalize()}"

        val resId = activity.applicationContext.resources.getIdentifier(
            vistaName, "id",
            activity.applicationContext.packageName)

        activity.findViewById<TextView>(resId).text = errorMessages
    }
}

fun convertDpToPixel(dp: Float): Float {
    val metrics = App.context.resources.displayMetrics
    // DENSITY_DEFAULT is 160, so on a 480 dpi screen the factor is 3 and 10 dp gives 30 px;
    // convertPixelsToDp divides by the same factor.
    return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun convertPixelsToDp(px: Float): Float {
    val metrics = App.context.resources.displayMetrics
    return px / (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun getUmbrellaColor(index: Int): Int {
    return if (index == 0) umbrellaColors[0] else {
        // Indices wrap over the five colours, so index 7 gives 7 % 5 = 2, the third colour.
        umbrellaColors[index % umbrellaColors.size]
    }
}

fun goneAnimation(view: View, animation: AnimatorListenerAdapter) {
    // Only alpha reaches zero; visibility and removal are left to the listener.
    view.animate().translationY(0f)
        .alpha(0f)
        .setListener(animation)
}

/**
 * Puts back a row that goneAnimation faded out of [container] when the server refused its delete,
 * hides the [emptyLabel] that its removal showed, and says that it failed.
 */
fun putRowBack(container: LinearLayout, row: View, emptyLabel: TextView?) {
    row.alpha = 1f
    // addView appends, so the row returns at the end of the container rather than at its former
    // index.
    container.addView(row)
    emptyLabel?.visibility = View.GONE
    Toast.makeText(row.context, R.string.request_error, Toast.LENGTH_LONG).show()
}

fun visibleAnimation(view: View, animation: AnimatorListenerAdapter) {
    // Alpha is set to 0 first so the fade always starts from transparent, even if the view was
    // already showing.
    view.alpha = 0f
    view.visibility = View.VISIBLE
    view.animate().translationY(0f)
        .alpha(1f)
        .setListener(animation)
}

fun setNavigationBarButtonsColor(activity: Activity, navigationBarColor: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val decorView: View = activity.window.decorView
        // Setting or clearing just this one flag keeps every other system UI flag already on the
        // decor view.
        decorView.systemUiVisibility = if (isColorLight(navigationBarColor)) {
            // We want dark buttons
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            // We want white buttons
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
    }
}

private fun isColorLight(color: Int): Boolean {
    val darkness: Double =
        1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    // White (255,255,255) gives darkness 0 and counts as light; black gives 1 and counts as dark.
    return darkness < 0.5
}

fun showDialog(
    context: Context, title: Int, text: Int?,
    cancelText: Int, acceptText: Int,
    cancelAction: () -> Unit, acceptAction: () -> Unit
) {
    val dialogView = LayoutInflater.from(context).inflate(R.layout._dialog, null)
    // show() comes before the findViewById calls because the dialog's views are looked up only
    // after it is shown.
    val alert = AlertDialog.Builder(context)
        .setView(dialogView).setCancelable(true)
        .show()
    // The transparent background is inset by 56 pixels on each side, leaving the inflated layout's
    // own look with a margin.
    alert.window!!.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 56))

    alert.findViewById<TextView>(R.id.title)!!.text = App.context.getString(title)
    if (text != null) {
        alert.findViewById<TextView>(R.id.text)!!.text = App.context.getString(text)
    } else {
        alert.findViewById<TextView>(R.id.text)!!.visibility = View.GONE
    }
    alert.findViewById<TextView>(R.id.cancelButton)!!.text = App.context.getString(cancelText)
    alert.findViewById<TextView>(R.id.acceptButton)!!.text = App.context.getString(acceptText)

    alert.findViewById<TextView>(R.id.cancelButton)!!.setOnClickListener {
        // Each button dismisses before running its action; dismissing by back or outside touch
        // runs neither action.
        alert.dismiss()
        cancelAction()
    }

    alert.findViewById<TextView>(R.id.acceptButton)!!.setOnClickListener {
        alert.dismiss()
        acceptAction()
    }
}

fun getProductOfferEnd(time: Long) : String {
    val days = time / (1000 * 60 * 60 * 24)
    val hours = time % (1000 * 60 * 60 * 24) / (1000 * 60 * 60)
    val minutes = time % (1000 * 60 * 60) / (1000 * 60)
    val seconds = time % (1000 * 60) / 1000
    // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, giving 01:01:01:01; days above 99 just
    // print more digits.
    return (if (days < 10) "0$days" else days.toString()) + ":" +
            (if (hours < 10) "0$hours" else hours.toString()) + ":" +
            (if (minutes < 10) "0$minutes" else minutes.toString()) + ":" +
            if (seconds < 10) "0$seconds" else seconds.toString()
}
