/*
 * Draws the progress screen for the customer's most recent order, read from
 * Customer.actual.lastOrder once, while the layout is inflated. setUpOrderState works in two
 * passes. The first picks the layout for how the order is fulfilled: pickup at shop 1 shows the
 * restaurant steps, pickup at any other shop shows the city step, and home delivery shows the
 * delivering step. That pass also handles the READY state within the chosen layout. A second pass
 * then handles KITCHEN and DELIVERED. Each step is an image pair, a "Visible" and an "InVisible"
 * variant, switched between VISIBLE and GONE, and the two card texts get partly bold wording.
 */
package eu.selnodex.sushicolor.view.fragments.menu_fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Order

class OrderWaitingFragment : Fragment() {

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.fragment_waiting_order, container, false)
		// Lookups go through the freshly inflated view, because the fragment's own view is only
		// available after onCreateView returns.
		this.setUpOrderState(view)

		return view
	}

	private fun setUpOrderState(view: View) {
		// A null lastOrder leaves every view exactly as the layout inflates it.
		val lastOrder = Customer.actual.lastOrder

		if (lastOrder != null) {

			if (lastOrder.pickupRestaurant) {
				// Only shop id 1 gets the restaurant rows; any other pickup shop falls to the else
				// branch, which shows the city row instead.
				if (lastOrder.idShop == 1) {
					view.findViewById<LinearLayout>(R.id.llRestaurantMethod).visibility =
						View.VISIBLE
					view.findViewById<LinearLayout>(R.id.llHomeMethod).visibility = View.GONE
					view.findViewById<LinearLayout>(R.id.llCity).visibility = View.GONE

					// state holds an ordinal, so every comparison depends on the declaration order
					// of Order.State; reordering its constants changes which branch runs.
					if (lastOrder.state == Order.State.READY.ordinal) {
						view.findViewById<ImageView>(R.id.ivReadyVisible).visibility = View.VISIBLE
						view.findViewById<ImageView>(R.id.ivReadyInVisible).visibility = View.GONE

						val fontSpan = StyleSpan(Typeface.BOLD)
						val spantext =
							SpannableStringBuilder(getString(R.string.activity_product_waiting_ready_restaurant_string_1))
						// Bold covers index 47 up to length - 1, so the last character stays
						// plain; the string needs at least 48 characters or setSpan throws
						// IndexOutOfBoundsException. With 60 characters, indices 47 through 58 are
						// bold.
						spantext.setSpan(
							fontSpan,
							47,
							spantext.length - 1,
							Spannable.SPAN_INCLUSIVE_INCLUSIVE
						)
						view.findViewById<TextView>(R.id.tvCard1).text = spantext
						view.findViewById<TextView>(R.id.tvCard2).text = getString(R.string.activity_product_waiting_ready_restaurant_string_2)
						view.findViewById<ImageView>(R.id.ivKitchenInVisible).visibility =
							View.VISIBLE
						view.findViewById<ImageView>(R.id.ivDeliveredInVisible).visibility =
							View.VISIBLE
						// The kitchen step's inactive icon is shown and given the rounded_fg
						// foreground, the same treatment used for earlier steps in every finished
						// state.
						view.findViewById<ImageView>(R.id.ivKitchenInVisible).foreground =
							resources.getDrawable(R.drawable.rounded_fg)
					} else {
						view.findViewById<ImageView>(R.id.ivReadyVisible).visibility = View.GONE
						view.findViewById<ImageView>(R.id.ivReadyInVisible).visibility =
							View.VISIBLE
					}

				} else {
					view.findViewById<LinearLayout>(R.id.llCity).visibility = View.VISIBLE
					if (lastOrder.state == Order.State.READY.ordinal) {
						view.findViewById<ImageView>(R.id.ivCityVisible).visibility = View.VISIBLE
						view.findViewById<ImageView>(R.id.ivCityInVisible).visibility = View.GONE
						view.findViewById<TextView>(R.id.tvCard1).text = getString(R.string.activity_product_waiting_city_string)
						view.findViewById<TextView>(R.id.tvCard2).text = getString(R.string.activity_product_waiting_city_string2)
						view.findViewById<ImageView>(R.id.ivKitchenInVisible).visibility =
							View.VISIBLE
						view.findViewById<ImageView>(R.id.ivDeliveredInVisible).visibility =
							View.VISIBLE
						view.findViewById<ImageView>(R.id.ivKitchenInVisible).foreground =
							resources.getDrawable(R.drawable.rounded_fg)
					} else {
						view.findViewById<ImageView>(R.id.ivCityVisible).visibility = View.GONE
						view.findViewById<ImageView>(R.id.ivCityInVisible).visibility = View.VISIBLE
					}
				}
			} else {
				view.findViewById<LinearLayout>(R.id.llHomeMethod).visibility = View.VISIBLE
				view.findViewById<LinearLayout>(R.id.llRestaurantMethod).visibility = View.GONE

				if (lastOrder.state == Order.State.READY.ordinal) {
					view.findViewById<ImageView>(R.id.ivDeliveringVisible).visibility = View.VISIBLE
					view.findViewById<ImageView>(R.id.ivDeliveringInVisible).visibility =
						View.GONE

					val fontSpan = StyleSpan(Typeface.BOLD)
					val spantext =
						SpannableStringBuilder(getString(R.string.activity_product_waiting_ready_home_string_1))
					// Spans the whole string from 0 to length, so this works for any length,
					// including an empty string.
					spantext.setSpan(
						fontSpan, 0,
						spantext.length,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE
					)
					view.findViewById<TextView>(R.id.tvCard1).text = spantext
					view.findViewById<TextView>(R.id.tvCard2).text = getString(R.string.activity_product_waiting_ready_home_string_2)
					view.findViewById<ImageView>(R.id.ivKitchenInVisible).visibility = View.VISIBLE
					view.findViewById<ImageView>(R.id.ivDeliveredInVisible).visibility = View.VISIBLE
					view.findViewById<ImageView>(R.id.ivKitchenInVisible).foreground =
						resources.getDrawable(R.drawable.rounded_fg)
				} else {
					view.findViewById<ImageView>(R.id.ivDeliveringVisible).visibility = View.GONE
					view.findViewById<ImageView>(R.id.ivDeliveringInVisible).visibility =
						View.VISIBLE
				}

			}

			// This runs after the method-specific block, so for KITCHEN and DELIVERED it overrides
			// visibilities set above. READY and any other value match no branch and keep what the
			// first block set.
			when (lastOrder.state) {

				Order.State.KITCHEN.ordinal -> {
					view.findViewById<ImageView>(R.id.ivKitchenVisible).visibility = View.VISIBLE
					view.findViewById<ImageView>(R.id.ivKitchenInVisible).visibility = View.GONE
					view.findViewById<ImageView>(R.id.ivDeliveredInVisible).visibility = View.VISIBLE

					val fontSpan = StyleSpan(Typeface.BOLD)
					val spantext =
						SpannableStringBuilder(getString(R.string.activity_product_waiting_kitchen_string_1))
					// Bolds the nine characters before the last one. For a 40-character string
					// that is indices 30 through 38, with the end index 39 exclusive. The string
					// needs at least 10 characters.
					spantext.setSpan(
						fontSpan,
						spantext.length - 10,
						spantext.length - 1,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE
					)
					view.findViewById<TextView>(R.id.tvCard1).text = spantext
					view.findViewById<TextView>(R.id.tvCard2).text = getString(R.string.activity_product_waiting_kitchen_string_2)
				}

				Order.State.DELIVERED.ordinal -> {
					view.findViewById<ImageView>(R.id.ivKitchenInVisible).visibility = View.VISIBLE
					// The city step's inactive icon is shown here only for shop id 3; for other
					// shops it keeps its earlier visibility.
					if (lastOrder.idShop == 3) {
						view.findViewById<ImageView>(R.id.ivCityInVisible).visibility = View.VISIBLE
					}
					view.findViewById<ImageView>(R.id.ivDeliveredVisible).visibility = View.VISIBLE

					val fontSpan = StyleSpan(Typeface.BOLD)
					val spantext =
						SpannableStringBuilder(getString(R.string.activity_product_waiting_delivered_string_1))
					// Bolds ten characters that end 25 before the end. For 100 characters that is
					// indices 65 through 74. The string needs at least 35 characters.
					spantext.setSpan(
						fontSpan, spantext.length - 35,
						spantext.length - 25,
						Spannable.SPAN_INCLUSIVE_INCLUSIVE
					)
					view.findViewById<TextView>(R.id.tvCard1).text = spantext
					view.findViewById<TextView>(R.id.tvCard2).text = getString(R.string.activity_product_waiting_delivered_string_2)
					// Every inactive step icon gets rounded_fg, including icons of the other
					// fulfilment method that may currently be GONE.
					view.findViewById<ImageView>(R.id.ivKitchenInVisible).foreground =
						resources.getDrawable(R.drawable.rounded_fg)
					view.findViewById<ImageView>(R.id.ivReadyInVisible).foreground =
						resources.getDrawable(R.drawable.rounded_fg)
					view.findViewById<ImageView>(R.id.ivCityInVisible).foreground =
						resources.getDrawable(R.drawable.rounded_fg)
					view.findViewById<ImageView>(R.id.ivDeliveringInVisible).foreground =
						resources.getDrawable(R.drawable.rounded_fg)
				}
			}
		}
	}
}
