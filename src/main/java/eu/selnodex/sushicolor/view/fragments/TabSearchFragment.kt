/*
 * Builds a search screen where the user toggles sushi-type and ingredient chips, narrows a pieces
 * range and types a description, then runs a product search. onCreateView fills two key-to-label
 * maps and then wires the chips, the range slider and the search button, in that order. Chip taps
 * record the chosen keys in two maps held by the fragment, and the slider writes straight into the
 * shared searchFilter. The search tap copies the description and the chosen keys into that filter
 * and hands it to ProductRepository, and a successful result is passed as Gson JSON to
 * ProductListActivity.
 */
package eu.selnodex.sushicolor.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.slider.RangeSlider
import com.google.gson.Gson

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.models.Search
import eu.selnodex.sushicolor.services.android.AppNetworkListener
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.view.activities.product.ProductListActivity
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader

import org.jetbrains.anko.startActivity

class TabSearchFragment : Fragment() {

    /**
     * In both type maps the key is the value sent in the search filter, and the value is the label
     * shown on the chip.
     */
    private lateinit var ingredientsType: HashMap<String, String>
    private lateinit var sushiType: HashMap<String, String>
    /**
     * These maps are not cleared in onCreateView, so any keys they already hold make
     * setUpSushiList draw those chips as active.
     */
    var selectedSushiTypes = hashMapOf<String, String>()
    var selectedIngredientsType = hashMapOf<String, String>()
    /**
     * Shared by the slider listener and the search tap, which both write into it, so the last
     * values set are the ones sent.
     */
    var searchFilter = Search()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        // HashMap iteration order is not insertion order, so the chip position used as an index in
        // setUpSushiList follows the map's own order.
        sushiType = hashMapOf(
            "nigiri" to getString(R.string.fragment_search_nigiri),
            "maki" to getString(R.string.fragment_search_maki),
            "sashimi" to getString(R.string.fragment_search_sashimi),
            "rolls" to getString(R.string.fragment_search_rolls),
            "temaki" to getString(R.string.fragment_search_temaki)
        )

        ingredientsType = hashMapOf(
            "salmon" to getString(R.string.fragment_search_salmon),
            "atun" to getString(R.string.fragment_search_atun),
            "surimi" to getString(R.string.fragment_search_surimi),
            "pez mantequilla" to getString(R.string.fragment_search_pez_mantequilla),
            "pepino" to getString(R.string.fragment_search_pepino),
            "aguacate" to getString(R.string.fragment_search_aguacate),
            "gamba" to getString(R.string.fragment_search_gamba),
            "langostino" to getString(R.string.fragment_search_langostino),
            "pollo" to getString(R.string.fragment_search_pollo),
            "dorada" to getString(R.string.fragment_search_dorada),
        )

        setUpSushiList(view)
        setUpRange(view)
        onSearchClicked(view)

        return view
    }

    /**
     * Inflates one chip per map entry into its FlexboxLayout. The loop index i is reused as the
     * child index for restyling, which holds only while each FlexboxLayout has no other children.
     */
    private fun setUpSushiList(view: View) {
        sushiType.entries.forEachIndexed { i: Int, (key, value) ->
            val itemSushiType =
                LayoutInflater.from(this.requireContext()).inflate(R.layout._buttom_search_disabled, null)

            val text = itemSushiType.findViewById<TextView>(R.id.button)

            text.text = value

            val params = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            )

            text.layoutParams = params

            // setMargins takes left, top, right and bottom, so each label gets 10 pixels above it
            // and to its right.
            params.setMargins(0, 10, 10, 0)

            view.findViewById<FlexboxLayout>(R.id.fbSushi)
                .addView(itemSushiType)


            // Redraws a chip as active when its key was already selected.
            if (selectedSushiTypes[key] != null) {
                setButtonActive(i, view.findViewById(R.id.fbSushi))
            }

            // Toggles the selection: a present key is removed and the chip restyled as inactive,
            // and an absent key is stored with its label and the chip restyled as active.
            itemSushiType.setOnClickListener {
                if (selectedSushiTypes.containsKey(key)) {
                    selectedSushiTypes.remove(key)
                    setButtonNoActive(i, view.findViewById(R.id.fbSushi))
                } else {
                    selectedSushiTypes[key] = value
                    setButtonActive(i, view.findViewById(R.id.fbSushi))
                }
            }
        }

        // Same chip building and toggling as above, for ingredients in the fbIngredients
        // container.
        ingredientsType.entries.forEachIndexed { i: Int, (key, value) ->
            val item =
                LayoutInflater.from(this.requireContext()).inflate(R.layout._buttom_search_disabled, null)

            val text = item.findViewById<TextView>(R.id.button)

            text.text = value

            val params = FlexboxLayout.LayoutParams(
                FlexboxLayout.LayoutParams.WRAP_CONTENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT
            )

            text.layoutParams = params

            params.setMargins(0, 10, 10, 0)

            view.findViewById<FlexboxLayout>(R.id.fbIngredients)
                .addView(item)


            if (selectedIngredientsType[key] != null) {
                setButtonActive(i, view.findViewById(R.id.fbIngredients))
            }

            item.setOnClickListener {
                if (selectedIngredientsType.containsKey(key)) {
                    selectedIngredientsType.remove(key)
                    setButtonNoActive(i, view.findViewById(R.id.fbIngredients))
                } else {
                    selectedIngredientsType[key] = value
                    setButtonActive(i, view.findViewById(R.id.fbIngredients))
                }
            }
        }
    }

    /**
     * index must be an existing child of flexboxLayout, because getChildAt returns null otherwise
     * and the chained call would then fail.
     */
    fun setButtonNoActive(index: Int, flexboxLayout: FlexboxLayout) {
        flexboxLayout.getChildAt(index).findViewById<TextView>(R.id.button).setTextColor(
            ContextCompat.getColor(
                this.requireContext(),
                R.color.negro
            )
        )

        val background = ResourcesCompat.getDrawable(this.requireContext().resources, R.drawable.borde_secundario, null)

        flexboxLayout.getChildAt(index).background = background
    }

    /**
     * Mirror of setButtonNoActive: white text on the black-stroke, black background.
     */
    fun setButtonActive(index: Int, flexboxLayout: FlexboxLayout) {
        flexboxLayout.getChildAt(index).findViewById<TextView>(R.id.button).setTextColor(
            ContextCompat.getColor(
                this.requireContext(),
                R.color.blanco
            )
        )

        val background =
            ResourcesCompat.getDrawable(this.requireContext().resources, R.drawable.black_stroke_black_background, null)

        flexboxLayout.getChildAt(index).background = background
    }

    /**
     * The two labels start from the filter's defaults, so they match before the first slider move.
     */
    private fun setUpRange(view: View) {
        view.findViewById<TextView>(R.id.tvMinPieces).text = searchFilter.minPieces.toString()
        view.findViewById<TextView>(R.id.tvMaxPieces).text = searchFilter.maxPieces.toString()


        // Keeps the thumbs at least 5 apart when the user drags them. Changes not made by the user
        // skip the clamp and are copied as they are.
        view.findViewById<RangeSlider>(R.id.rsPieces)
            .addOnChangeListener { rangeSlider: RangeSlider, value: Float, fromUser: Boolean ->
                if (rangeSlider.activeThumbIndex == 0) {
                    // Example: with maxPieces 20, dragging the low thumb to 17 meets 17 >= 15, so
                    // both thumbs are set to 15 and 20 and minPieces becomes 15.
                    if ((value >= searchFilter.maxPieces - 5) && fromUser) {
                        rangeSlider.setValues(
                            (searchFilter.maxPieces - 5).toFloat(),
                            searchFilter.maxPieces.toFloat()
                        )

                        searchFilter.minPieces = searchFilter.maxPieces - 5
                    } else {
                        // toInt truncates the float, so 12.7 becomes 12.
                        searchFilter.minPieces = value.toInt()
                    }
                    view.findViewById<TextView>(R.id.tvMinPieces).text = searchFilter.minPieces.toString()
                } else {
                    // Example: with minPieces 5, dragging the high thumb to 8 meets 8 <= 10, so
                    // the thumbs become 5 and 10 and maxPieces becomes 10.
                    if ((value <= searchFilter.minPieces + 5) && fromUser) {
                        rangeSlider.setValues(
                            searchFilter.minPieces.toFloat(),
                            (searchFilter.minPieces + 5).toFloat()
                        )
                        searchFilter.maxPieces = searchFilter.minPieces + 5
                    } else {
                        searchFilter.maxPieces = value.toInt()
                    }
                    view.findViewById<TextView>(R.id.tvMaxPieces).text = searchFilter.maxPieces.toString()
                }
            }
    }

    /**
     * Only attaches the click listener; the filter is built and the request sent each time the
     * button is tapped.
     */
    private fun onSearchClicked(view: View) {
        view.findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            // Without a network the search is not started, and a long toast shows the connection
            // error instead.
            if (AppNetworkListener.isNetworkAvailable(this.requireContext())) {

                searchFilter.description = view.findViewById<EditText>(R.id.etDescription).text.toString()

                // searchFilter lives across taps, so the old lists are emptied first; otherwise
                // keys from earlier searches would pile up.
                searchFilter.ingredients.clear()
                searchFilter.sushiType.clear()

                // Only the keys are sent, while the labels stay in the selection maps for display.
                selectedIngredientsType.entries.forEach {
                    searchFilter.ingredients.add(it.key)
                }

                selectedSushiTypes.entries.forEach {
                    searchFilter.sushiType.add(it.key)
                }

                // Shows the loader and hides the search button, so it cannot be tapped again while
                // a request is running.
                view.findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = LinearLayout.VISIBLE
                startLoader(view.findViewById(R.id.ivLoader))
                view.findViewById<TextView>(R.id.tvSearch).visibility = TextView.GONE

                ProductRepository(
                    context = view.context
                ).search(searchFilter) { list, empty, error ->
                    // Only open the results when the request did not fail
                    if (error == null) {
                        // Opens the list screen with the products as a Gson JSON string and the
                        // repository's empty flag as extras.
                        requireActivity().startActivity<ProductListActivity>(
                            "products" to (if (list == null) arrayListOf<Product>() else Gson().toJson(list)),
                            "empty" to empty
                        )
                    }
                    // Runs whether the request failed or not, so the loader is stopped and the
                    // search button comes back in both cases.
                    stopLoader(view.findViewById(R.id.ivLoader))
                    view.findViewById<TextView>(R.id.tvSearch).visibility = TextView.VISIBLE
                    view.findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = LinearLayout.GONE
                }
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.connection_error),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }
    }


}
