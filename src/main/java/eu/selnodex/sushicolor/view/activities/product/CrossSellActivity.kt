/*
 * Shows one radio button for each named attribute of a product, which arrives as JSON in the
 * intent. Tapping a button takes that attribute's combination and prices it as the product price
 * plus the combination price. It then stores the combination on the product, adds the product to
 * ActualOrder.actual, and returns RESULT_OK. An attribute whose name is a single space gets no
 * button. Its combination is kept for onDontAddClicked, which adds the product at its base price.
 */
package eu.selnodex.sushicolor.view.activities.product

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.combinations.Combination
import eu.selnodex.sushicolor.models.combinations.CombinationAttribute
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor

class CrossSellActivity : AppCompatActivity() {

    /**
     * Assigned only inside setUpProducts, when an attribute's name is a single space; if several
     * match, the last one is kept. If none matches, onDontAddClicked throws because this lateinit
     * was never set.
     */
    private lateinit var nothingCombination: Combination

    lateinit var product: Product

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cross_sell)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))

        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        findViewById<TextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvToolbarTitle).text = getString(R.string.activity_modifiers_title)

        // With no extras, the !! throws. A missing "product" key parses "{}", so Product's fields
        // keep whatever Gson assigns them.
        product = Gson().fromJson(intent.extras?.getString("product", "{}")!!, Product::class.java)

        setUpProducts()
    }

    private fun setUpProducts() {
        product.combinationsAttributes.forEach { combinationAttribute ->
            combinationAttribute.attributes.forEach { productAttribute ->
                if (productAttribute.name != " ") {
                    // This lookup only builds the label. The click handler looks the combination
                    // up again when the button is pressed.
                    val combination = CombinationAttribute.getCombination(product.combinations, productAttribute.id)
                    val radioButton = RadioButton(this)
                    // For example, name "Soy" with finalPriceText "1.50" gives the label "Soy
                    // 1.50€".
                    radioButton.text = productAttribute.name + " " + combination.finalPriceText + "€"
                    // States are matched in order: a disabled button uses gris and an enabled one
                    // uses verde.
                    radioButton.buttonTintList = ColorStateList(arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),  //disabled
                        intArrayOf(android.R.attr.state_enabled)  //enabled
                    ), intArrayOf(
                        resources.getColor(R.color.gris),
                        resources.getColor(R.color.verde)
                    ))
                    findViewById<LinearLayout>(R.id.llItems).addView(radioButton)
                    radioButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            val combinationSelected = CombinationAttribute.getCombination(product.combinations, productAttribute.id)
                            // Replaces the combination's description with just the chosen
                            // attribute's name.
                            combinationSelected.combinationDescription = arrayOf(productAttribute.name)

                            // For example, a product price of 8.0 plus a combination price of 1.5
                            // gives 9.5.
                            combinationSelected.productPricePlusCombinationPrice = product.finalPrice + combinationSelected.finalPrice
                            product.selectedCombination = combinationSelected
                            ActualOrder.actual.addProduct(product)
                            val output = Intent()
                            setResult(Activity.RESULT_OK, output)
                            finish()
                        }
                    })
                } else {
                    // Matches only each combination's first value. The !! throws when no
                    // combination matches.
                    nothingCombination = product.combinations.find {
                        it.values[0] == productAttribute.id
                    }!!
                    nothingCombination.defaultCombination = true
                }
            }
        }
    }

    /**
     * Needs setUpProducts to have assigned nothingCombination first.
     */
    fun onDontAddClicked(v: View) {
        // No combination price is added here, so the total equals the product's own price.
        nothingCombination.productPricePlusCombinationPrice = product.finalPrice
        nothingCombination.defaultCombination = true
        product.selectedCombination = nothingCombination
        ActualOrder.actual.addProduct(product)
        val output = Intent()
        setResult(Activity.RESULT_OK, output)
        finish()
    }
}
