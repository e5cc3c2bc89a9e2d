/*
 * Builds a vertical navigation menu from Category.all, with one inflated row per category and a
 * plain TextView for each subcategory beneath it. Every click ends in openCategory or
 * openTheMostFragment. These write the target category and subcategory into static fields of the
 * tab menu fragment for the active shop, raise that shop's OPEN_MENU flag, and select the menu
 * item on the Activity's bottom bar. Unless built from an adapter, header views are then inserted
 * at index 0. They go in the order "the most" row, order-state button, change-shop button, logo,
 * so the logo ends up on top and the order-state button sits just above the "the most" row.
 */
package eu.selnodex.sushicolor.view.components

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TabMenuFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityTabMenuFragment
import eu.selnodex.sushicolor.view.sushicolorcity.tools.CityNavigationExtensions
import eu.selnodex.sushicolor.view.tools.NavigationExtensions

import kotlinx.android.synthetic.main._item_menu.view.*
import kotlinx.android.synthetic.main.change_shop_button.view.*

import org.jetbrains.anko.startActivity

class MenuLinearLayout : LinearLayout {

    /**
     * Kept so that setUp can read the showState and showCard styleable flags after construction.
     */
    val attrs: AttributeSet?

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.attrs = attrs

        // Must run after attrs is assigned, because setUp reads it when fromAdapter is false.
        setUp()
    }

    // region List settings
    fun setUp(fromAdapter: Boolean = false) {
        orientation = VERTICAL
        // Rows are inserted at their index in Category.all, so they keep that order. If the layout
        // already has children, the new rows go in front of them.
        for ((index, category) in Category.all.withIndex()) {

            // Inflated without a parent, so the row's root layout_ attributes are dropped and
            // addView gives it default LinearLayout params.
            val categoryView =
                    (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout._item_menu, null)

            categoryView.tvCategoryName.text = category.name


            // A category with no subcategories gets no sub-rows, but its own row still opens it.
            if (category.categories.count() > 0) {
                for (subcategory in category.categories) {
                    val subcategoryView = TextView(context)
                    subcategoryView.setTextAppearance(R.style.textoTituloH4)
                    subcategoryView.text = subcategory.name
                    categoryView.llSubCategories.addView(subcategoryView)
                    // A subcategory click passes its id, so the menu opens on that subcategory. A
                    // click on the category row passes 0 through openTheMostFragment.
                    subcategoryView.setOnClickListener {
                        openCategory(category, subcategory.id)
                    }
                }
            }

            categoryView.setOnClickListener {
                openTheMostFragment(category)
            }
            addView(categoryView, index)
        }

        // setUp view settings
        if (!fromAdapter) {

            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MenuLinearLayout)

            setTheMostCategory()

            setOrderState(typedArray.getBoolean(R.styleable.MenuLinearLayout_showState, false))

            setUpCard(typedArray.getBoolean(R.styleable.MenuLinearLayout_showCard, false))

            // The TypedArray is recycled only after all three header steps have read their flags.
            typedArray.recycle()
        }
    }

    /**
     * With shouldShowCard true, the menu is styled as a grey elevated card with double padding and
     * a bottom margin twice the side margins. With it false, the menu spans the full width and
     * gets a logo on top, plus a change-shop button when the customer has a non-empty auth token.
     */
    fun setUpCard(shouldShowCard: Boolean) {
        if (shouldShowCard) {
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val espaciadoChico = context.resources.getDimension(R.dimen.espaciado).toInt()
            val espaciadoGrande = context.resources.getDimension(R.dimen.espaciado_doble).toInt()
            layoutParams.setMargins(espaciadoChico, 0, espaciadoChico, espaciadoGrande)

            val padding = context.resources.getDimension(R.dimen.espaciado_doble).toInt()
            setPadding(padding, padding, padding, padding)

            setLayoutParams(layoutParams)
            elevation = 5f
            setBackgroundColor(resources.getColor(R.color.gris_claro))
        } else {
            setLayoutParams(LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            if (Customer.actual.authToken.isNotEmpty()) {
                val viewChangeShopButton = LayoutInflater.from(context).inflate(R.layout.change_shop_button, null)

                val drawable =
                        if (App.isSushicolorShop()) R.string.drawable_layout_main_change_shop_city else R.string.drawable_layout_main_change_shop_sushicolor
                viewChangeShopButton.tv.text = resources.getString(drawable)
                addView(viewChangeShopButton, 0)
                // Called only after addView, because the changeShop lookup searches this layout's
                // children.
                setShopButton()
            }
            val image = ImageView(context)
            val isologo = if (App.isSushicolorShop()) R.drawable.ic_isologo else R.drawable.ic_isologo_city
            image.setImageDrawable(resources.getDrawable(isologo))
            addView(image, 0)
        }
    }

    /**
     * The header row passes an empty Category(), and openTheMostFragment resets the subcategory to
     * 0.
     */
    fun setTheMostCategory() {
        val categoryView =
                LayoutInflater.from(context).inflate(R.layout._item_menu, null)
        categoryView.tvCategoryName.text = context.getString(R.string.drawable_layout_main_title)
        categoryView.setOnClickListener {
            openTheMostFragment(Category())
        }
        addView(categoryView, 0)
    }

    // endregion


    // region Setups
    fun setOrderState(shouldShowState: Boolean) {
        // The button is always added when the flag is set. It stays visible only for a customer
        // with a non-zero id, a non-null lastOrder and an order that is not expired, and is GONE
        // otherwise.
        if (shouldShowState) {
            val buttonPedidosSushicolor =
                    LayoutInflater.from(context).inflate(R.layout.primary_button, null)
            buttonPedidosSushicolor.setOnClickListener {
                if (App.isSushicolorShop()) {
                    NavigationExtensions.OPEN_MENU = true
                    val bottomNavigationBar =
                            (context as Activity).findViewById<AppBottomNavigationView>(R.id.bottom_nav)
                    bottomNavigationBar.selectedItemId = R.id.menu
                    TabMenuFragment.category = Category()
                } else {
                    CityNavigationExtensions.OPEN_MENU = true
                    val bottomNavigationBar =
                            (context as Activity).findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)
                    bottomNavigationBar.selectedItemId = R.id.city_menu
                    CityTabMenuFragment.category = Category()
                }
            }
            addView(buttonPedidosSushicolor, 0)
            if (Customer.actual.id != 0) {
                if (Customer.actual.lastOrder != null) {
                    buttonPedidosSushicolor.visibility =
                            if (!Customer.actual.isLastOrderExpired()) VISIBLE else GONE
                } else {
                    buttonPedidosSushicolor.visibility = View.GONE
                }
            } else {
                buttonPedidosSushicolor.visibility = View.GONE
            }
        }
    }

    //endregion

    // region ChangeShop

    fun setShopButton() {
        try {
            // The change-shop button is shown only while the city shop state reports available.
            if (Customer.sushicolorCityState.available) {
                changeShop.visibility = VISIBLE

                if (changeShop != null) {
                    changeShop.findViewById<TextView>(R.id.tv).setOnClickListener {
                        if (App.isSushicolorShop()) {
                            // From the main shop, the shop id is switched and CityMainActivity is
                            // started. From the city shop, the id is switched back and the current
                            // Activity is finished.
                            App.shopId = "3"
                            context.startActivity<CityMainActivity>()
                        } else {
                            App.shopId = "1"
                            (context as Activity).finish()
                        }
                    }
                }
            } else {
                changeShop.visibility = GONE
            }
        } catch (e: Exception) {

        }
    }
    // endregion

    // region OPEN CATEGORY

    internal fun openCategory(category: Category, subcategory: Int) {
        // The static fields and the flag are written before the bottom-bar item is selected, so
        // they are already in place when the selection changes.
        if (App.isSushicolorShop()) {
            NavigationExtensions.OPEN_MENU = true
            TabMenuFragment.category = category
            TabMenuFragment.subCategory = subcategory
            val bottomNavigationBar =
                    (context as Activity).findViewById<AppBottomNavigationView>(R.id.bottom_nav)
            bottomNavigationBar.selectedItemId = R.id.menu
        } else {
            CityNavigationExtensions.OPEN_MENU = true
            CityTabMenuFragment.category = category
            CityTabMenuFragment.subCategory = subcategory
            val bottomNavigationBar =
                    (context as Activity).findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)

            bottomNavigationBar.selectedItemId = R.id.city_menu
        }
    }

    /**
     * Same routing as openCategory, but the subcategory is always 0. It is used by the category
     * rows and by the "the most" header row.
     */
    fun openTheMostFragment(category: Category) {
        if (App.isSushicolorShop()) {
            NavigationExtensions.OPEN_MENU = true
            TabMenuFragment.category = category
            TabMenuFragment.subCategory = 0
            val bottomNavigationBar =
                    (context as Activity).findViewById<AppBottomNavigationView>(R.id.bottom_nav)
            bottomNavigationBar.selectedItemId = R.id.menu
        } else {
            CityNavigationExtensions.OPEN_MENU = true
            CityTabMenuFragment.category = category
            CityTabMenuFragment.subCategory = 0
            val bottomNavigationBar =
                    (context as Activity).findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)

            bottomNavigationBar.selectedItemId = R.id.city_menu
        }
    }


    // endregion
}
