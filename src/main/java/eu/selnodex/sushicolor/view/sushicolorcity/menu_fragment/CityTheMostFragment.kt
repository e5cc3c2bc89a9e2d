/*
 * Builds the city menu screen. onCreateView inflates the layout and runs the setup steps in a
 * fixed order: optional scroll to top, banner slides, product lists, the actual-order block, the
 * cart observer and the map link. The three ProductAdapter fields are shared state. They are
 * created only in the ProductRepository.theMost callback. After that they are redrawn when the
 * cart's product LiveData changes, when an OK cross or modifier activity result arrives, and
 * whenever their list scrolls. scrollToTop and category live in the companion object, so every
 * instance of this fragment shares them.
 */
package eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.widget.Toast
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Banner
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.api.ProductRepository
import eu.selnodex.sushicolor.view.adapters.MenuSlidesAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import kotlinx.android.synthetic.main.fragment_city_the_most.view.*
import org.jetbrains.anko.sdk27.coroutines.onScrollChange

class CityTheMostFragment : Fragment() {

    /**
     * Stays null until theMost succeeds while the view still exists. The observer and result
     * handlers use safe calls, so they do nothing before then.
     */
    private var reducedAdapter: ProductAdapter? = null
    private var sellersAdapter: ProductAdapter? = null
    private var latestAdapter: ProductAdapter? = null
    companion object {
        var category = Category()
        /**
         * Other code can set this before the view is created. haveToScrollToTop reads it and
         * clears it, so each set triggers one scroll.
         */
        var scrollToTop = false
    }

    private var cartProductObserver: Observer<List<Product>>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_city_the_most, container, false)

        haveToScrollToTop(view)

        setUpSliders(view)

        setTheMostRecyclers(view)

        setUpFirstBlock(view)

        setUpObservable()

        setUpMap(view)

        return view
    }

    /**
     * Handler() takes the looper of the calling thread, here the main thread. The scroll runs 250
     * ms after onCreateView, and the flag is reset only after the scroll has run.
     */
    private fun haveToScrollToTop(view: View) {
        if (scrollToTop) {
            Handler().postDelayed ({
                view.svMenu.scrollTo(0, 0)
                scrollToTop = false
            }, 250)
        }
    }

    private fun setUpSliders(view: View) {
        Banner.all.apply {
            if (this.isEmpty()) {
                view.vpSlides.visibility = View.GONE

            } else {
                // Keeps up to 99 pages on each side of the current one alive, so slides are not
                // rebuilt while swiping.
                view.vpSlides.offscreenPageLimit = 99
                view.vpSlides.adapter = MenuSlidesAdapter(requireContext())
            }
        }
    }

    private fun setUpFirstBlock(view: View) {
        // A last order that has not expired replaces the banner slides with the actual-order
        // container. This runs after setUpSliders, so hiding the slides here overrides the
        // visibility set there.
        if (Customer.actual.lastOrder != null && !Customer.actual.isLastOrderExpired()) {
            view.vpSlides.visibility = View.GONE
            view.fcvActualOrder.visibility = View.VISIBLE
        }
    }

    private fun setTheMostRecyclers(view: View) {
        // The loader spins until the repository callback, and both the success and error branches
        // stop it.
        startLoader(view.layoutLoader.findViewById<ImageView>(R.id.ivLoader))
        // On error the loader stops and a message says so; the product container stays hidden.
        ProductRepository(context = requireActivity().applicationContext).theMost { rec, sel, lat, err ->
            if (err == null) {
                stopLoader(view.layoutLoader.findViewById<ImageView>(R.id.ivLoader))
                view.llProductsContainer.visibility = View.VISIBLE

                // Skip when the fragment's view is already gone
                if (getView()?.rvReduceds != null) {

                    // Reduceds
                    reducedAdapter = ProductAdapter(rec!!, this)
                    requireView().rvReduceds.adapter = reducedAdapter
                    requireView().rvReduceds.layoutManager =
                        LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                    // Only the reduced section collapses when its list is empty. The sellers and
                    // latest sections stay visible even with no items.
                    if (rec.isEmpty()) {
                        requireView().llReduceds.visibility = View.GONE
                    } else requireView().llReduceds.visibility = View.VISIBLE

                    // Sellers
                    sellersAdapter = ProductAdapter(sel!!, this)
                    requireView().rvSellers.adapter = sellersAdapter
                    requireView().rvSellers.layoutManager =
                        LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

                    // Latest
                    latestAdapter = ProductAdapter(lat!!, this)
                    requireView().rvLatest.adapter = latestAdapter
                    requireView().rvLatest.layoutManager =
                        LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                }
            } else {
                stopLoader(view.layoutLoader.findViewById<ImageView>(R.id.ivLoader))
                Toast.makeText(view.context, R.string.request_error, Toast.LENGTH_LONG).show()
            }

        }

        // Refresh each list's adapter while it scrolls
        view.rvSellers.onScrollChange { _, _, _, _, _ ->
            sellersAdapter!!.notifyDataSetChanged()
        }
        // The listeners are attached right away, before the asynchronous callback has set the
        // adapters.
        view.rvReduceds.onScrollChange { _, _, _, _, _ ->
            reducedAdapter!!.notifyDataSetChanged()
        }
        view.rvLatest.onScrollChange { _, _, _, _, _ ->
            latestAdapter!!.notifyDataSetChanged()
        }
    }

    private fun setUpObservable() {
        // onCreateView can run again for the same fragment instance. Removing the previous
        // observer first keeps a single registration, and viewLifecycleOwner ties that
        // registration to the current view.
        if (cartProductObserver != null) ActualOrder.actual.products.removeObserver(
            cartProductObserver!!
        )
        // Any change to the cart's product list rebinds the rows of all three lists against the
        // new cart contents.
        cartProductObserver = Observer<List<Product>> {
            reducedAdapter?.notifyDataSetChanged()
            sellersAdapter?.notifyDataSetChanged()
            latestAdapter?.notifyDataSetChanged()
        }
        ActualOrder.actual.products.observe(
            viewLifecycleOwner,
            cartProductObserver!!
        )
    }

    private fun setUpMap(view: View) {
        view.tvMap.setOnClickListener {
            val gmmIntentUri =
                Uri.parse("https://maps.example/place/restaurant")
            startActivity(Intent(Intent.ACTION_VIEW, gmmIntentUri))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or results with null data, leave the lists untouched. Both known
        // request codes trigger the same full refresh of the three adapters.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                ProductViewHolder.CROSS_REQUEST -> {
                    reducedAdapter?.notifyDataSetChanged()
                    sellersAdapter?.notifyDataSetChanged()
                    latestAdapter?.notifyDataSetChanged()
                }
                ProductViewHolder.MODIFIER_REQUEST -> {
                    reducedAdapter?.notifyDataSetChanged()
                    sellersAdapter?.notifyDataSetChanged()
                    latestAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

}
