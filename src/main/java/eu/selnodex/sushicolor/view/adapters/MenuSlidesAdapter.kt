package eu.selnodex.sushicolor.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Banner
import eu.selnodex.sushicolor.services.plugings.Glide

/**
 * One page per banner of the current shop (Banner.all), each showing the banner image.
 */
class MenuSlidesAdapter(context: Context) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Copied once, because Banner.all is a live list that changes with the shop, and the pager
     * requires its page count to stay the same until notifyDataSetChanged.
     */
    private val banners = ArrayList(Banner.all)

    override fun getCount(): Int = banners.size

    /**
     * instantiateItem returns the page view itself as its key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = inflater.inflate(R.layout._item_menu_slide, container, false)
        Glide.loadImage(itemView.findViewById<ImageView>(R.id.ivSlide), banners[position].image)
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
