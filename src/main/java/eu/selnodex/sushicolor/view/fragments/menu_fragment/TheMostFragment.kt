/*
 * Builds a menu screen from an optional banner pager, three horizontal product lists and a block
 * about the customer's last order. onCreateView runs its setup steps in a fixed order and returns
 * the view before the asynchronous product request answers. The three adapter fields stay null
 * until that request succeeds while the fragment still has a view. After that, scroll events, cart
 * changes and returning activity results all refresh the lists through those same adapters.
 */
package eu.selnodex.sushicolor.view.fragments.menu_fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Banner
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Order
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.view.adapters.MenuSlidesAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.components.AdjustedViewPager
import eu.selnodex.sushicolor.view.tools.getUmbrellaColor
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import org.jetbrains.anko.sdk27.coroutines.onScrollChange

class TheMostFragment : Fragment() {

    companion object {
        /**
         * Kept in the companion object, so it is shared by every instance; the delayed scroll in
         * haveToScrollToTop uses it once and then sets it back to false.
         */
        var scrollToTop: Boolean = false
        var category: Category = Category()
    }

    /**
     * Null until the theMost callback succeeds and this.view still exists, which is why the cart
     * observer and onActivityResult use safe calls.
     */
    private var reducedAdapter: ProductAdapter? = null
    private var sellersAdapter: ProductAdapter? = null
    private var latestAdapter: ProductAdapter? = null

    /**
     * Held so that a repeat call to setUpObservable can remove the previous observer before adding
     * a new one.
     */
    private var cartProductObserver: Observer<List<Product>>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_the_most, container, false)

        // The product request starts before setUpFirstBlock runs, but its callback runs later, so
        // the first block is filled before any product list appears.
        haveToScrollToTop(view)
        setUpSliders(view)
        setTheMostRecyclers(view)
        setUpFirstBlock(view)

        setUpObservable()

        return view
    }

    private fun haveToScrollToTop(view: View) {
        if (scrollToTop) {
            // The scroll is posted 250 ms later rather than done now, because the view returned
            // from onCreateView is not yet attached or laid out.
            Handler().postDelayed({
                view.findViewById<ScrollView>(R.id.svMenu).scrollTo(0, 0)
                scrollToTop = false
            }, 250)
        }
    }

    private fun setUpSliders(view: View) {
        // With no banners the pager is hidden and gets no adapter.
        if (Banner.all.isEmpty()) view.findViewById<AdjustedViewPager>(R.id.vpSlides).visibility = View.GONE
        else {
            // A limit of 99 keeps up to 99 pages on each side of the current one alive, so with
            // fewer banners than that no slide is destroyed while swiping.
            view.findViewById<AdjustedViewPager>(R.id.vpSlides).offscreenPageLimit = 99
            view.findViewById<AdjustedViewPager>(R.id.vpSlides).adapter = MenuSlidesAdapter(requireContext())
        }
    }

    private fun setUpFirstBlock(view: View) {

        // Nothing happens without a last order. An expired order may show the reminder block, and
        // an order that has not expired hides the banners and shows the current order instead.
        Customer.actual.lastOrder?.let {
            if (Customer.actual.isLastOrderExpired()) {
                // The reminder needs both a non-empty auth token and at least one order; otherwise
                // the container is left as it is.
                if (Customer.actual.authToken.isNotEmpty() && Customer.actual.orders.isNotEmpty())
                    // The first matching range wins, so exactly 30 days takes the 7..30 branch.
                    // For example, 12 days shows the seven-day title and one hand, 60 days shows
                    // two hands, and 120 days shows three. Values below 7 match no branch, and the
                    // container's visibility is not changed.
                    when (val amountOfDaysWithoutOrder = Order.getAmountOfDaysWithoutOrder(it)) {
                        in 7..30 -> {
                            view.findViewById<LinearLayout>(R.id.llDaysTillLastTimeContainer).visibility = View.VISIBLE

                            val string = SpannableString(getString(R.string.fragment_menu_day_till_last_time_title_seven_days,
                                amountOfDaysWithoutOrder.toString()))

                            // These five spans colour the five characters just before the last one
                            // of the formatted title, one colour index each from 0 to 4. With a
                            // length of 40, that covers indices 34 to 38.
                            string.setSpan(ForegroundColorSpan(resources.getColor(getUmbrellaColor(0))), string.length - 6, string.length - 5, 0)
                            string.setSpan(ForegroundColorSpan(resources.getColor(getUmbrellaColor(1))), string.length - 5, string.length - 4, 0)
                            string.setSpan(ForegroundColorSpan(resources.getColor(getUmbrellaColor(2))), string.length - 4, string.length - 3, 0)
                            string.setSpan(ForegroundColorSpan(resources.getColor(getUmbrellaColor(3))), string.length - 3, string.length - 2, 0)
                            string.setSpan(ForegroundColorSpan(resources.getColor(getUmbrellaColor(4))), string.length - 2, string.length - 1, 0)

                            view.findViewById<TextView>(R.id.tvDayTillLastTimeTitle).text = string
                            view.findViewById<TextView>(R.id.tvDayTillLastTimeMessage).text = getString(R.string.fragment_menu_day_till_last_time_message_seven_days)
                            view.findViewById<TextView>(R.id.tvHands).text = getString(R.string.fragment_menu_day_till_last_time_one_hand)
                        }
                        in 30..90 -> {
                            view.findViewById<LinearLayout>(R.id.llDaysTillLastTimeContainer).visibility = View.VISIBLE

                            view.findViewById<TextView>(R.id.tvDayTillLastTimeTitle).text = getString(R.string.fragment_menu_day_till_last_time_title_month)
                            view.findViewById<TextView>(R.id.tvDayTillLastTimeMessage).text = getString(R.string.fragment_menu_day_till_last_time_message_month)
                            view.findViewById<TextView>(R.id.tvHands).text = getString(R.string.fragment_menu_day_till_last_time_two_hands)
                        }
                        in 91..Int.MAX_VALUE -> {
                            view.findViewById<LinearLayout>(R.id.llDaysTillLastTimeContainer).visibility = View.VISIBLE

                            view.findViewById<TextView>(R.id.tvDayTillLastTimeTitle).text = getString(R.string.fragment_menu_day_till_last_time_title_a_lot)
                            view.findViewById<TextView>(R.id.tvDayTillLastTimeMessage).text = getString(R.string.fragment_menu_day_till_last_time_message_a_lot)
                            view.findViewById<TextView>(R.id.tvHands).text = getString(R.string.fragment_menu_day_till_last_time_three_hands)
                        }
                    }
            }
            else {
                // This overrides setUpSliders, so the banner pager is hidden even when banners
                // exist.
                view.findViewById<AdjustedViewPager>(R.id.vpSlides).visibility = View.GONE
                view.findViewById<FragmentContainerView>(R.id.fcvActualOrder).visibility = View.VISIBLE
            }
        }
    }

    private fun setTheMostRecyclers(view: View) {

        // The loader spins until the repository callback stops it on either the success or the
        // error path.
        startLoader(view.findViewById<View>(R.id.layoutLoader).findViewById<ImageView>(R.id.ivLoader))

        // The callback reaches the inflated layout through the captured view parameter. Adapter
        // setup goes through this.view, which is null once the fragment's view has been destroyed.
        ProductRepository(context = requireActivity().applicationContext).theMost { reduceds, sellers, latest, err ->

            if (err == null) {
                stopLoader(view.findViewById<View>(R.id.layoutLoader).findViewById<ImageView>(R.id.ivLoader))
                view.findViewById<LinearLayout>(R.id.llProductsContainer).visibility = View.VISIBLE

                // The fragment's view may already be gone when the products arrive
                val fragmentView = this.view ?: return@theMost

                // All three lists are set up inside this block, so none is bound if rvReduceds is
                // not found in the current view.
                fragmentView.findViewById<RecyclerView>(R.id.rvReduceds)?.let {

                    // On success, each list is dereferenced with !!, so a callback with err ==
                    // null must supply all three lists.
                    reducedAdapter = ProductAdapter(reduceds!!, this)

                    fragmentView.findViewById<RecyclerView>(R.id.rvReduceds).adapter = reducedAdapter
                    fragmentView.findViewById<RecyclerView>(R.id.rvReduceds).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

                    // Only the reduced-price section is hidden when its list is empty; the sellers
                    // and latest sections keep their visibility.
                    if (reduceds.isEmpty()) fragmentView.findViewById<LinearLayout>(R.id.llReduceds).visibility = View.GONE
                    else fragmentView.findViewById<LinearLayout>(R.id.llReduceds).visibility = View.VISIBLE

                    sellersAdapter = ProductAdapter(sellers!!, this)

                    fragmentView.findViewById<RecyclerView>(R.id.rvSellers).adapter = sellersAdapter
                    fragmentView.findViewById<RecyclerView>(R.id.rvSellers).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

                    latestAdapter = ProductAdapter(latest!!, this)

                    fragmentView.findViewById<RecyclerView>(R.id.rvLatest).adapter = latestAdapter
                    fragmentView.findViewById<RecyclerView>(R.id.rvLatest).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                }
            } else {
                // On error the product container stays hidden and only a long toast is shown.
                stopLoader(view.findViewById<View>(R.id.layoutLoader).findViewById<ImageView>(R.id.ivLoader))
                Toast.makeText(view.context, R.string.request_error, Toast.LENGTH_LONG).show()
            }
        }

        // Every scroll event rebinds every item of that list through the adapter field assigned in
        // the repository callback.
        view.findViewById<RecyclerView>(R.id.rvSellers).onScrollChange { _, _, _, _, _ ->
            sellersAdapter!!.notifyDataSetChanged()
        }

        view.findViewById<RecyclerView>(R.id.rvReduceds).onScrollChange { _, _, _, _, _ ->
            reducedAdapter!!.notifyDataSetChanged()
        }

        view.findViewById<RecyclerView>(R.id.rvLatest).onScrollChange { _, _, _, _, _ ->
            latestAdapter!!.notifyDataSetChanged()
        }
    }

    private fun setUpObservable() {
        // Removing the old observer first means that repeat calls leave only one observer
        // registered.
        if(cartProductObserver != null) ActualOrder.actual.products.removeObserver(cartProductObserver!!)

        // Any emission of the cart product list rebinds all three lists; any list that has not
        // loaded yet is skipped through its null adapter.
        cartProductObserver = Observer {
            reducedAdapter?.notifyDataSetChanged()
            sellersAdapter?.notifyDataSetChanged()
            latestAdapter?.notifyDataSetChanged()
        }

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed, and this must
        // run after onCreateView has created the view lifecycle.
        ActualOrder.actual.products.observe(viewLifecycleOwner, cartProductObserver!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // MODIFIER_REQUEST and CROSS_REQUEST both refresh all three lists. Cancelled results,
        // results without data and other codes are ignored.
        if(resultCode == Activity.RESULT_OK && data != null) {
            when(requestCode) {
                ProductViewHolder.MODIFIER_REQUEST -> {
                    reducedAdapter?.notifyDataSetChanged()
                    sellersAdapter?.notifyDataSetChanged()
                    latestAdapter?.notifyDataSetChanged()
                }
                ProductViewHolder.CROSS_REQUEST -> {
                    reducedAdapter?.notifyDataSetChanged()
                    sellersAdapter?.notifyDataSetChanged()
                    latestAdapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
