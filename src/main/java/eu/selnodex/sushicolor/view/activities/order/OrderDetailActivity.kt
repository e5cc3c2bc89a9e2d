/*
 * Shows the detail of one past order and lets the user send it again. The order id comes from the
 * launching intent, and OrderRepository.getOrderDetail fills the screen in its callback: product
 * rows, a total row, the delivery or pickup line, observations and a brand icon. The repeat
 * buttons call repeatOrder, which asks the repository to repeat the order and finishes with
 * RESULT_OK on success. The back arrow finishes with RESULT_CANCELED, so the caller can tell the
 * two exits apart.
 */
package eu.selnodex.sushicolor.view.activities.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.services.api.OrderRepository
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader

class OrderDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)

        // Status bar transparent; navigation bar and its buttons set to the same light grey as the
        // striped rows below.
        window.statusBarColor =
            getColor(android.R.color.transparent)
        window.navigationBarColor =
            resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))

        // Header shows the back arrow in place of the isotype.
        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val returnIntent = Intent()
                    setResult(Activity.RESULT_CANCELED, returnIntent)
                    finish()
                }
            }
        )

        // Precondition: the caller must put an Int "orderId" extra. With no extras at all the !!
        // throws; with extras but no such key, Bundle.getInt yields 0 and that id is requested.
        val orderId = intent.extras?.getInt("orderId")!!

        // The loader spins until the repository answers; both the success and error branches stop
        // it.
        startLoader(findViewById(R.id.ivLoader))
        OrderRepository(context = this)
            .getOrderDetail(
                orderId,
            ) { order, errors ->
                if (errors == null) {
                    // A null errors value is taken as success, and order is then assumed non-null.
                    findViewById<TextView>(R.id.tvRepeatOrder).apply {
                        visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tvOrderCode).apply {
                        text = getString(R.string.activity_order_detail, order!!.reference)
                    }

                    // Rows stripe by position: indices 0, 2, 4… get the grey background and odd
                    // indices keep the layout default.
                    order!!.orderDetails.forEachIndexed { index, p ->
                        val view =
                            LayoutInflater
                                .from(this)
                                .inflate(R.layout._item_order, null)

                        view.findViewById<TextView>(R.id.tvLeft)
                            .apply {
                                text = getString(R.string.activity_order_name, p.quantity.toString(), p.name)
                            }

                        view.findViewById<TextView>(R.id.tvPrice)
                            .apply {
                                text = getString(R.string.price, p.priceText)
                            }
                        // The row layout is shared with other lists; its redirect icon is hidden
                        // because these rows are not clickable.
                        view.findViewById<ImageView>(R.id.ivRedirectToOrder).visibility = View.GONE
                        if (index % 2 == 0) {
                            view.setBackgroundColor(resources.getColor(R.color.gris_claro))
                        }
                        findViewById<LinearLayout>(R.id.llProductsContainer).addView(view)
                    }

                    // The total row reuses the item layout: tvLeft keeps its inflated text and
                    // only the price is set and styled as a title.
                    val view =
                        LayoutInflater
                            .from(this)
                            .inflate(R.layout._item_order, null)
                    view.findViewById<TextView>(R.id.tvPrice).setTextAppearance(R.style.textoTituloH4)
                    view.findViewById<TextView>(R.id.tvPrice).apply {
                        text = getString(R.string.price, order.totalText)
                    }
                    view.findViewById<ImageView>(R.id.ivRedirectToOrder).visibility = View.GONE
                    // The total row continues the striping as the next position. With 3 products
                    // (0, 1, 2) the total sits at position 3, odd, so it stays plain; with 2
                    // products it sits at position 2 and turns grey.
                    if (order.orderDetails.size % 2 == 0) {
                        view.setBackgroundColor(resources.getColor(R.color.gris_claro))
                    }
                    findViewById<LinearLayout>(R.id.llProductsContainer).addView(view)

                    // A non-null address means home delivery. Otherwise pickupRestaurant picks the
                    // restaurant wording, and if neither applies tvSendedAt keeps its layout text.
                    if (order.address != null) {
                        findViewById<TextView>(R.id.tvSendedAt).apply {
                            text = getString(R.string.activity_order_sended, order.formattedDate)
                        }
                        findViewById<TextView>(R.id.tvAlias).apply {
                            text = order.address?.alias
                        }
                        findViewById<TextView>(R.id.tvFullName).apply {
                            text = "${order.address?.firstname} ${order.address?.lastname}"
                        }
                        findViewById<TextView>(R.id.tvPhone).apply {
                            text = order.address?.phone
                        }
                        findViewById<TextView>(R.id.tvAdress).apply {
                            text = "${order.address?.adress1} ${order.address?.adress2}"
                        }
                    } else if (order.pickupRestaurant) {
                        findViewById<TextView>(R.id.tvSendedAt).apply {
                            text =
                                getString(
                                    R.string.activity_order_sended_restaurant,
                                    order.formattedDate,
                                )
                        }
                    }

                    // The observations panel is shown only for a non-empty message and is hidden
                    // explicitly otherwise.
                    if (!order.message.isNullOrEmpty()) {
                        findViewById<LinearLayoutCompat>(R.id.llObservations).apply {
                            visibility = View.VISIBLE
                        }
                        findViewById<AppCompatTextView>(R.id.tvObservations).apply {
                            text = order.message
                        }
                    } else {
                        findViewById<LinearLayoutCompat>(R.id.llObservations).apply {
                            visibility = View.GONE
                        }
                    }

                    // Remove and modify do not apply to a past order, so both are hidden.
                    findViewById<TextView>(R.id.tvRemove).visibility = View.GONE
                    findViewById<TextView>(R.id.tvModify).visibility = View.GONE

                    // The scroll view replaces the loader only after every field above has been
                    // filled.
                    stopLoader(findViewById(R.id.ivLoader))
                    findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = View.GONE
                    findViewById<ScrollView>(R.id.svOrderDetail).visibility = View.VISIBLE

                    // Both the bottom send button and the top repeat link start the same
                    // repeatOrder for this id.
                    findViewById<TextView>(R.id.tvSendRepeatOrder).setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                repeatOrder(orderId)
                            }
                        },
                    )

                    findViewById<TextView>(R.id.tvRepeatOrder).setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                repeatOrder(orderId)
                            }
                        },
                    )
                    // An order with no products gets no repeat option: the top container and the
                    // repeat link are hidden. Otherwise both listeners are set again, and
                    // setOnClickListener replaces the ones set just above.
                    if (order.orderDetails.isEmpty()) {
                        findViewById<LinearLayout>(R.id.llLoaderTopContainer).visibility =
                            View.GONE
                        findViewById<TextView>(R.id.tvRepeatOrder).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvSendRepeatOrder).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    repeatOrder(orderId)
                                }
                            },
                        )

                        findViewById<TextView>(R.id.tvRepeatOrder).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    repeatOrder(orderId)
                                }
                            },
                        )
                    }

                    // idShop 1 gets ic_isotipo; any other shop gets ic_isotipo_city.
                    findViewById<ImageView>(R.id.ivBrand).setImageDrawable(
                        resources.getDrawable(
                            when (order.idShop == 1) {
                                true -> R.drawable.ic_isotipo
                                else -> R.drawable.ic_isotipo_city
                            },
                        ),
                    )
                } else {
                    // On error the scroll view stays hidden, so only the stopped loader and the
                    // toast remain.
                    stopLoader(findViewById(R.id.ivLoader))
                    Toast.makeText(this, R.string.request_error, Toast.LENGTH_LONG).show()
                }
            }
    }

    /**
     * Swaps the send button for its own loader while the request runs, so it cannot be tapped
     * twice. On success the activity finishes with RESULT_OK; on failure the button comes back so
     * the user can retry.
     */
    fun repeatOrder(orderId: Int) {
        startLoader(findViewById(R.id.ivSendLoader))
        findViewById<TextView>(R.id.tvSendRepeatOrder).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llSendLoaderContainer).visibility = View.VISIBLE

        OrderRepository(context = this)
            .repeatOrder(orderId) { success, errors ->
                if (errors == null) {
                    // After a successful repeat, ActualOrder.actual.completed false adds an
                    // apology toast before the activity closes.
                    if (!ActualOrder.actual.completed) {
                        Toast.makeText(this, R.string.activity_order_apologies, Toast.LENGTH_LONG)
                            .show()
                    }
                    val returnIntent = Intent()
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                } else {
                    // Restores the send button and hides its loader so the screen is back in its
                    // pre-request state.
                    stopLoader(findViewById(R.id.ivSendLoader))
                    findViewById<TextView>(R.id.tvSendRepeatOrder).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llSendLoaderContainer).visibility = View.GONE

                    // The first "generic" message of the error body, or a general one when
                    // there is none (no answer from the server).
                    Toast.makeText(
                        this,
                        errors.optJSONArray("generic")?.optString(0) ?: getString(R.string.request_error),
                        Toast.LENGTH_LONG,
                    )
                        .show()
                }
            }
    }
}
