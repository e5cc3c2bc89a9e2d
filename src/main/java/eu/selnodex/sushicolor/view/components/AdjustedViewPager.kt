/*
 * Makes a ViewPager take the height of its tallest page: each child is measured with no height
 * limit, then the pager is measured again with that maximum as an exact height.
 */
package eu.selnodex.sushicolor.view.components

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.viewpager.widget.ViewPager

class AdjustedViewPager(context: Context, attributeSet: AttributeSet?) : ViewPager(context, attributeSet) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var maxHeight = 0
        (0 until childCount).forEach {
            val childView: View = getChildAt(it)
            childView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED)
            if (childView.measuredHeight > maxHeight) {
                maxHeight = childView.measuredHeight
            }
        }
        // If no child reports any height, the caller's original height spec is kept rather than
        // forcing a zero height.
        val newHeightMeasuredSpec = if (maxHeight != 0) {
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasuredSpec)
    }
}
