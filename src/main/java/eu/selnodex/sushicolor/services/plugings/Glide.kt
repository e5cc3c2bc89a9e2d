package eu.selnodex.sushicolor.services.plugings

import android.widget.ImageView

import com.bumptech.glide.Glide as BumptechGlide

/**
 * Loads remote images into views through the bumptech Glide library.
 */
object Glide {

    fun loadImage(imageView: ImageView, url: String) {
        BumptechGlide.with(imageView).load(url).into(imageView)
    }
}
