/*
 * Feeds a ViewPager with five welcome slides. instantiateItem inflates the layout for the
 * position, sets its text, adds the view to the container and returns that same view as the page
 * key. isViewFromObject can therefore compare the two directly, and destroyItem removes the key as
 * a view. getCount limits positions to 0 through 4.
 */
package eu.selnodex.sushicolor.view.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import eu.selnodex.sushicolor.R

import org.jetbrains.anko.setBackgroundColorResource

class WelcomeAdapter(private val activity: Activity) : PagerAdapter() {

    /**
     * Each slide is inflated with attachToRoot false, because instantiateItem adds it to the
     * container itself.
     */
    private var inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val itemView = when (position) {
                0 -> {
                    val view = inflater.inflate(R.layout._welcome_slide1, container, false)
                    val text = view.findViewById<TextView>(R.id.text1)
                    text.setText(R.string.activity_welcome_slide_1)
                    view
                }
                1 -> {
                    val view = inflater.inflate(R.layout._welcome_slide2, container, false)
                    val text = view.findViewById<TextView>(R.id.text2)
                    text.setText(R.string.activity_welcome_slide_2)
                    // The second slide colours the whole container, not only its own view. No
                    // other branch sets a colour, so it stays after paging away.
                    container.setBackgroundColorResource(R.color.naranja)
                    view
                }
                2 -> {
                    val view = inflater.inflate(R.layout._welcome_slide3, container, false)
                    val text = view.findViewById<TextView>(R.id.text3)
                    text.setText(R.string.activity_welcome_slide_3)
                    view
                }
                3 -> {
                    val view = inflater.inflate(R.layout._welcome_slide4, container, false)
                    val text = view.findViewById<TextView>(R.id.text4)
                    text.setText(R.string.activity_welcome_slide_4)
                    view
                }
                4 -> {
                    val view = inflater.inflate(R.layout._welcome_slide5, container, false)
                    val text = view.findViewById<TextView>(R.id.text5)
                    text.setText(R.string.activity_welcome_slide_5)
                    view
                }
                else -> null
            }
        // Positions outside 0..4 reach here as null; getCount keeps the pager from asking for
        // them.
        container.addView(itemView)

        return itemView!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return 5
    }
}
