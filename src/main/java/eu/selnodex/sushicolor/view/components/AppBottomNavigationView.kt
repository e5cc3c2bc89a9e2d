package eu.selnodex.sushicolor.view.components

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The app's bottom bar (bottom_nav and bottom_nav_city), inflated from XML. Tab switching is wired
 * by setupWithNavController in view.tools and view.sushicolorcity.tools.
 */
class AppBottomNavigationView(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs)
