/*
 * Checks menu categories of the main shop and of the City shop, opened from the drawer through
 * MenuKit: which products a category list shows and in what order, where it scrolls, the lunch-box
 * time window, recovery when the server gives no answer, and the City home. names turns each
 * adapter entry into its product name, or "#" plus the category name for header rows, so one list
 * of strings pins down both headers and order. Tests change static state such as Schedule.actual
 * and the server's availability, and ShopApi.await polls until views or adapters appear.
 */
package eu.selnodex.sushicolor.menu

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.ShopApi
import eu.selnodex.sushicolor.menu.MenuKit.rows
import eu.selnodex.sushicolor.menu.MenuKit.texts
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Schedule
import eu.selnodex.sushicolor.view.adapters.MenuSlidesAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.components.AdjustedViewPager
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityCategoriesListFragment
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityTheMostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A13 a category opened from the drawer, its lunch-box rule, and A46 the City home and categories. */
@RunWith(RobolectricTestRunner::class)
class CategoryTest {

    private fun names(rv: RecyclerView) =
        ShopApi.await { rv.adapter as ProductAdapter? }.products.map { if (it.isDummyProduct) "#" + it.categoryName else it.name }

    @Test
    fun drawerSubcategoryOpensItsCategoryFromTheServerScrolledToIt() {
        MenuKit.init()
        val main = MenuKit.main()
        MenuKit.tap(main.f(R.id.llMenu), "Makis y temakis")
        val rv = MenuKit.fragment<CategoriesListFragment>(main).requireView().f<RecyclerView>(R.id.rvCategories)
        val names = names(rv)
        assertEquals(listOf("#Sushi", "#Nigiris", "Nigiri de salmón", "Nigiri de atún", "#Makis y temakis", "Maki de pepino",
            "Maki de salmón", "Temaki de salmón", "#Uramakis", "Uramaki California", "Uramaki de langostino"), names)
        // Row 0 is the parent category header and carries the image of category 10 from
        // Category.all.
        val header = (rv.adapter as ProductAdapter).products[0]
        assertTrue(header.isCategoryParent)
        assertEquals(Category.all.first { it.id == 10 }.image, header.categoryImage)
        // Measuring and laying out at 1080 by 500 makes the grid place rows; first visible
        // position 4 is "#Makis y temakis", index 4 in the names above, so the list is scrolled to
        // the tapped subcategory.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 500)
        assertEquals(4, (rv.layoutManager as GridLayoutManager).findFirstVisibleItemPosition())
        assertTrue(texts(rv.getChildAt(0)).contains("Makis y temakis"))
    }

    @Test
    fun lunchBoxCategoryOpensOnlyInsideTheMorningWindow() {
        MenuKit.init()
        // The server's window is 12:30-16:15; these make the test independent of the clock.
        Schedule.actual.morningStart = 0; Schedule.actual.morningEnd = 0
        // With start and end both 0 the window is closed whatever the clock reads.
        val main = MenuKit.main()
        MenuKit.tap(main.f(R.id.llMenu), "Lunch box")
        var view = MenuKit.fragment<CategoriesListFragment>(main).requireView()
        assertEquals(View.VISIBLE, view.f<View>(R.id.tvCategoryNotAvailable).visibility)
        assertEquals(View.GONE, view.f<View>(R.id.llCategoriesContainer).visibility)

        // Widening the end to 86400 opens the window; tapping again reloads the category, which
        // now lists its header and one product.
        Schedule.actual.morningEnd = 86400
        MenuKit.tap(main.f(R.id.llMenu), "Lunch box")
        view = MenuKit.fragment<CategoriesListFragment>(main).requireView()
        assertEquals(View.GONE, view.f<View>(R.id.tvCategoryNotAvailable).visibility)
        assertEquals(View.VISIBLE, view.f<View>(R.id.llCategoriesContainer).visibility)
        assertEquals(listOf("#Lunch box", "Lunch box salmón"), names(view.f(R.id.rvCategories)))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun aCategoryWithoutAnAnswerShowsAMessageAndLoadsWhenOpenedAgain() {
        MenuKit.init()
        val main = MenuKit.main()
        // The server stops answering before the category is opened.
        ShopApi.down()
        MenuKit.tap(main.f(R.id.llMenu), "Postres")
        val view = MenuKit.fragment<CategoriesListFragment>(main).requireView()
        assertEquals(main.getString(R.string.request_error), ShopApi.await { ShadowToast.getTextOfLatestToast() })
        // the category is asked for twice on opening: the loader stops once both have failed
        ShopApi.await(5_000) { if (ShadowToast.shownToastCount() >= 2 && view.f<View>(R.id.ivLoader).visibility == View.GONE) true else null }
        // With the server back, tapping the same category again loads it.
        ShopApi.up()
        MenuKit.tap(main.f(R.id.llMenu), "Postres")
        val rv = MenuKit.fragment<CategoriesListFragment>(main).requireView().f<RecyclerView>(R.id.rvCategories)
        assertTrue(names(rv).contains("Tarta de queso"))
        // The menu card after the list: margins of its dimensions, on a dense screen too.
        val card = rows(rv).last().layoutParams as ViewGroup.MarginLayoutParams
        // The left margin is the espaciado dimension converted to pixels at xhdpi and truncated by
        // toInt.
        assertEquals(main.resources.getDimension(R.dimen.espaciado).toInt(), card.leftMargin)
    }

    @Test
    fun cityHomeAndCategoriesComeFromTheCityShop() {
        MenuKit.init()
        val main = MenuKit.main()
        // The drawer entry for the City shop switches the shop id to "3" and starts
        // CityMainActivity, which is then launched by hand.
        MenuKit.tap(main.f(R.id.llMenu), main.getString(R.string.drawable_layout_main_change_shop_city))
        assertEquals("3", App.shopId)
        val city = ShopApi.launch<CityMainActivity>(ShopApi.nextStarted(main))
        val home = MenuKit.fragment<CityTheMostFragment>(city).requireView()
        // The City home shows one slide, and its sellers and latest lists start with City
        // products.
        assertEquals(1, (home.f<AdjustedViewPager>(R.id.vpSlides).adapter as MenuSlidesAdapter).count)
        assertTrue(texts(rows(home.f(R.id.rvSellers))[0]).contains("Roll de aguacate"))
        assertTrue(texts(rows(home.f(R.id.rvLatest))[0]).contains("Agua con gas"))

        MenuKit.tap(city.f(R.id.llMenu), "Rolls")
        val rv = MenuKit.fragment<CityCategoriesListFragment>(city).requireView().f<RecyclerView>(R.id.rvCategories)
        // The City list has its own headers and products, with Rolls after Nigiris and the list
        // ending at Roll de gamba.
        assertEquals(listOf("#City sushi", "#Nigiris", "Nigiri de pez mantequilla", "#Rolls", "Roll de aguacate", "Roll de dorada",
            "Roll de gamba"), names(rv))
    }
}
