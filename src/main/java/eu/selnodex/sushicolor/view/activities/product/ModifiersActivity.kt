/*
 * Lets the user pick one attribute per combination group with radio buttons and feature values
 * with checkboxes within each feature's min/max limits, then adds the configured product to the
 * current order. onCreate parses the product from the intent's "product" JSON extra, sizes the
 * selection arrays to the combination groups, empties each feature's selectedValues and builds the
 * combination views, the feature views and the done button in that order. Radio clicks write into
 * attributesSelected and attributesDescription by group index. Checkbox changes edit a feature's
 * selectedValues and re-run setButton, which enables done only while every feature meets its
 * minimum. onDoneClicked resolves the chosen combination, sorts the features, hands the product to
 * ActualOrder.actual and finishes with RESULT_OK.
 */
package eu.selnodex.sushicolor.view.activities.product

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Feature
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.combinations.CombinationAttribute
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor

class ModifiersActivity : AppCompatActivity() {

    private lateinit var product: Product
    private var features = arrayListOf<Feature>()
    /**
     * One chosen attribute id per combination group, indexed the same as
     * product.combinationsAttributes.
     */
    private lateinit var attributesSelected: IntArray
    /**
     * Attribute names parallel to attributesSelected; a group with no attributes leaves its slot
     * null, and requireNoNulls in onDoneClicked then throws.
     */
    private lateinit var attributesDescription: Array<String?>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modifiers)
        window.statusBarColor = Color.TRANSPARENT
        this.window?.navigationBarColor = resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))

        // Toolbar
        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvToolbarTitle).text = resources.getString(R.string.activity_modifiers_title)

        // A missing "product" key falls back to "{}", but with no extras at all productString is
        // null and the !! below throws.
        val productString = intent.extras?.getString("product", "{}")
        product = Gson().fromJson(productString!!, Product::class.java)

        // Both arrays must be sized before setUpCombinations writes into them by group index.
        attributesSelected = IntArray(product.combinationsAttributes.size)
        attributesDescription = arrayOfNulls<String?>(product.combinationsAttributes.size)

        features = product.features

        // Selections start empty, so the count that setButton and the max check rely on begins at
        // zero.
        for (feature in features) {
            feature.selectedValues = arrayListOf()
        }

        // setButton runs last so the done button reflects the initial state, e.g. a feature with
        // min 1 starts with done disabled.
        setUpCombinations()
        setUpFeatures()
        setButton()
    }

    /**
     * Generate a [View] for every [CombinationAttribute] in the [Product] combinations
     */
    private fun setUpCombinations () {
        product.combinationsAttributes.forEachIndexed { i, combination ->
            val view = LayoutInflater.from(this)
                .inflate(R.layout._item_modifier, null)

            view.findViewById<TextView>(R.id.tvCategoryName).text = combination.name

            combination.attributes.forEachIndexed { attributeIndex, attribute->
                val option = RadioButton(this)
                // Disabled options are tinted gris and enabled ones verde.
                val colorList = ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
                    intArrayOf(resources.getColor(R.color.gris), resources.getColor(R.color.verde))
                )
                option.buttonTintList = colorList
                option.text = attribute.name
                // Records the choice under the group index i; the RadioGroup unchecks the other
                // options in the same group.
                option.setOnClickListener {
                    attributesSelected[i] = attribute.id
                    attributesDescription[i] = attribute.name
                }
                view.findViewById<RadioGroup>(R.id.rgAttributes).addView(option)
                // The first attribute of each group is preselected and recorded, so a group has a
                // value even if the user never taps it.
                if (attributeIndex == 0) {
                    attributesSelected[i] = attribute.id
                    attributesDescription[i] = attribute.name
                    option.isChecked = true
                }
            }
            findViewById<LinearLayout>(R.id.llModifiers).addView(view)
        }
    }

    /**
     * Generate a [View] for every [Feature] in the [Product] features
     */
    @SuppressLint("InflateParams")
    private fun setUpFeatures () {
        features.forEach { feature ->
            val view = LayoutInflater.from(this).inflate(R.layout._item_modifier_feature, null)

            view.findViewById<TextView>(R.id.tvCategoryName).text = feature.name

            feature.values.forEach { value ->
                val check = CheckBox(this)
                val colorList = ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled)),
                    intArrayOf(resources.getColor(R.color.gris), resources.getColor(R.color.verde))
                )

                // Built once per value, though it depends only on the feature; for min 1 and max 3
                // it reads select + min + and + max, and tvMinMax becomes visible only when some
                // limit is above 0.
                var minMaxString = getString(R.string.features_select)
                if (feature.min > 0) {
                    minMaxString += getString(R.string.features_min, feature.min)
                    view.findViewById<TextView>(R.id.tvMinMax).visibility = View.VISIBLE
                }
                if (feature.min > 0 && feature.max > 0)
                    minMaxString += getString(R.string.features_and)
                if (feature.max > 0) {
                    minMaxString += getString(R.string.features_max, feature.max)
                    view.findViewById<TextView>(R.id.tvMinMax).visibility = View.VISIBLE
                }
                view.findViewById<TextView>(R.id.tvMinMax).text = minMaxString

                check.buttonTintList = colorList
                check.text = value.name

                check.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        // A max of 0 means no upper limit. With max 2 and two values already
                        // chosen, a third check is reverted and a Toast shown; the revert fires
                        // this listener again with isChecked false, and remove finds nothing to
                        // drop.
                        if (feature.max != 0 && feature.max <= feature.selectedValues.size) {
                            check.isChecked = false
                            Toast.makeText(this, getString(R.string.features_limit_reached), Toast.LENGTH_LONG).show()
                        } else
                            feature.selectedValues.add(value)
                    } else
                        feature.selectedValues.remove(value)
                    // Runs after every change, including a reverted check, so the done button
                    // tracks the current counts.
                    setButton()
                }
                view.findViewById<LinearLayout>(R.id.llCheckboxes).addView(check)
            }
            findViewById<LinearLayout>(R.id.llModifiers).addView(view)
        }
    }

    private fun minIsValid(): Boolean {
        // Features with min 0 always pass, and an empty feature list is valid.
        return features.all { it.selectedValues.size >= it.min }
    }

    fun onDoneClicked(view: View? = null) {

        // Set combination in product
        if (product.combinationsAttributes.size > 0) {
            // The chosen attribute ids are passed in group order.
            val combination = CombinationAttribute.getCombination(product.combinations, attributesSelected.toList())
            combination.combinationDescription = attributesDescription.requireNoNulls()
            // The stored price is the product's final price plus the combination's final price.
            combination.productPricePlusCombinationPrice = product.finalPrice + combination.finalPrice
            product.selectedCombination = combination
        }

        // Set features in product
        features = ArrayList(features.sortedBy { it.id })
        features.forEach {
            it.selectedValues = ArrayList(it.selectedValues.sortedBy { value -> value.id })
        }
        product.selectedFeatures = features

        // Add product to order
        ActualOrder.actual.addProduct(product)
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Rebuilds the done button's state each time; the disabled branch also removes the click
     * listener, so done cannot fire while a minimum is unmet.
     */
    fun setButton() {
        if (minIsValid()) {
            findViewById<TextView>(R.id.tvDone).setBackgroundColor(findViewById<TextView>(R.id.tvDone).resources.getColor(R.color.verde))
            findViewById<TextView>(R.id.tvDone).isEnabled = true
            findViewById<TextView>(R.id.tvDone).setOnClickListener {onDoneClicked()}
        } else {
            findViewById<TextView>(R.id.tvDone).setBackgroundColor(findViewById<TextView>(R.id.tvDone).resources.getColor(R.color.gris))
            findViewById<TextView>(R.id.tvDone).isEnabled = false
            findViewById<TextView>(R.id.tvDone).setOnClickListener(null)
        }
    }
}
