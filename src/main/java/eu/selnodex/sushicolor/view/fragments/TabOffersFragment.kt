/*
 * Builds the offers tab from two shared sources, the current customer's cart rules and the flash
 * offer product list, and rebuilds it after a rule is used. initView first shows the no-items
 * panel and hides the scroll view, then either leaves that state or fills the cart rule cards and
 * the flash offer grid and reveals the scroll view. Tapping a rule's use button fades its card
 * out, moves the rule into the current order and runs initView again on the fragment's current
 * view. The grid adapter is created once per fragment instance, guarded by the loaded flag, and
 * later builds reattach it; onActivityResult redraws it when a product screen returns.
 */
package eu.selnodex.sushicolor.view.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.plugings.Glide
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.tools.goneAnimation

class TabOffersFragment : Fragment() {

    /**
     * Holds the flash offer list given to the adapter; its value is set once, on the first grid
     * build, and not replaced afterwards.
     */
    private val mutableList = MutableLiveData<List<Product>>()
    /**
     * Lives on the fragment, not the view, so after the first build every later initView call,
     * including one on a re-created view, reuses productAdapter instead of making a new one.
     */
    private var loaded = false
    /**
     * Assigned only on the first setUpOffers pass that finds flash offers; as a lateinit, reading
     * it before then throws.
     */
    private lateinit var productAdapter: ProductAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_offers, container, false)

        initView(view)

        return view
    }

    /**
     * Runs from onCreateView and again from the cart rule callback, so it starts by resetting both
     * panels. For example, with no flash offers and no cart rules, llNoItems stays visible and the
     * scroll view stays hidden.
     */
    internal fun initView(view: View) {

        view.findViewById<LinearLayout>(R.id.llNoItems).visibility = View.VISIBLE
        view.findViewById<NestedScrollView>(R.id.svOfferFragment).visibility = View.GONE

        //Set up page
        if (Product.flashOffers.isEmpty() && Customer.actual.cartRules.isEmpty()) {
            setUpEmptyPage(view)
        } else {
            setUpCartRules(view)
            setUpOffers(view)
            // Revealed only in this branch; llNoItems is hidden only by setUpCartRules when there
            // is at least one rule.
            view.findViewById<NestedScrollView>(R.id.svOfferFragment).visibility = View.VISIBLE
        }
    }

    private fun setUpEmptyPage(view: View) {
        view.findViewById<NestedScrollView>(R.id.svOfferFragment).visibility = View.GONE
    }

    private fun setUpCartRules(view: View) {
        // With no rules, the whole offer container is hidden and llNoItems keeps the visibility
        // initView gave it.
        if (Customer.actual.cartRules.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.llOfferContainer).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.llNoItems).visibility = View.GONE
            // Clears the cards from an earlier pass so a rebuild through initView does not add
            // each rule twice.
            view.findViewById<LinearLayout>(R.id.llCartRules).removeAllViews()
            for (rule in Customer.actual.cartRules) {
                // Inflated without a parent, so the card takes default layout params when it is
                // added to llCartRules below.
                val cartRuleView = LayoutInflater.from(requireContext()).inflate(R.layout._item_cart_rule, null)
                Glide.loadImage(cartRuleView.findViewById<ImageView>(R.id.ivCartRule), rule.image)
                cartRuleView.findViewById<TextView>(R.id.tvUseCartRule).setOnClickListener {
                    // The rule and card are captured for each loop pass, so each button moves only
                    // its own rule.
                    goneAnimation(cartRuleView, object : AnimatorListenerAdapter() {
                        // State changes only after the fade-out ends: the rule moves from the
                        // customer's list to the order's, the order is stored, and initView
                        // rebuilds the page from the new state if the fragment still has a view.
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            view.findViewById<LinearLayout>(R.id.llCartRules).removeView(cartRuleView)
                            Customer.actual.cartRules.remove(rule)
                            ActualOrder.actual.cartRules.add(rule)
                            // Persists the order after the rule has been added to it, so the
                            // stored order includes the new rule.
                            AppSharedPreferences.storeOrder()
                            if (Customer.actual.cartRules.isEmpty()) {
                                view.findViewById<LinearLayout>(R.id.llOfferContainer).visibility = View.GONE
                            }
                            Toast.makeText(cartRuleView.context, R.string.cart_rule_added, Toast.LENGTH_LONG).show()
                            // Uses the fragment's current view rather than the captured one; if
                            // the view was destroyed during the fade, it is null and no rebuild
                            // happens.
                            this@TabOffersFragment.view?.let { initView(it) }
                        }
                    })
                }
                view.findViewById<LinearLayout>(R.id.llCartRules).addView(cartRuleView)
            }
        }
    }

    private fun setUpOffers(view: View) {
        if (Product.flashOffers.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.llFlashOffers).visibility = View.GONE
        } else {
            // First pass builds the adapter from Product.flashOffers; later passes only reattach
            // that adapter and a new two-column layout manager to the view's RecyclerView.
            if(!loaded){

                view.findViewById<RecyclerView>(R.id.rvFlashOffers).layoutManager =
                    GridLayoutManager(
                        requireContext(),
                        2
                    )
                mutableList.value =
                    Product.flashOffers
                // The !! below holds because mutableList.value was assigned just before.
                productAdapter =
                    ProductAdapter(
                        mutableList.value!!,
                        fragment = this,
                        isGrid = true
                    )

                view.findViewById<RecyclerView>(R.id.rvFlashOffers).adapter =
                    productAdapter

                loaded = true

            }else{
                // The view may be newly inflated, so the existing adapter is attached to it again
                // and keeps the list it was built with.
                view.findViewById<RecyclerView>(R.id.rvFlashOffers).adapter =
                    productAdapter

                view.findViewById<RecyclerView>(R.id.rvFlashOffers).layoutManager =
                    GridLayoutManager(
                        requireContext(),
                        2
                    )
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result with data triggers a refresh; CROSS_REQUEST and
        // MODIFIER_REQUEST both redraw the flash offer grid.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when(requestCode){
                // Both cases rebind every row from the same list, since no new list is given to
                // the adapter here.
                ProductViewHolder.CROSS_REQUEST -> productAdapter.notifyDataSetChanged()
                ProductViewHolder.MODIFIER_REQUEST -> productAdapter.notifyDataSetChanged()
            }
        }
    }
}
