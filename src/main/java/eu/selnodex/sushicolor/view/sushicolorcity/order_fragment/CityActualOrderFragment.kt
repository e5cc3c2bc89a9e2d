/*
 * Shows the current cart held in ActualOrder.actual and drives checkout from it: a product grid,
 * cross-selling products, discount rules, prices, a terms checkbox and a pay button. onCreateView
 * shows an empty-state layout when the cart has no products; otherwise it builds each section and
 * registers a LiveData observer that refreshes them whenever the products change. Discount rules
 * move between Customer.actual.cartRules and ActualOrder.actual.cartRules, and each move is saved
 * with AppSharedPreferences.storeOrder(). isFormValid gates the pay button, which confirms in a
 * dialog and then launches PaymentActivity. onActivityResult handles card, payment, product and
 * QR-scan results.
 */
package eu.selnodex.sushicolor.view.sushicolorcity.order_fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CartRule
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.services.plugings.Glide
import eu.selnodex.sushicolor.view.activities.order.PaymentActivity
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityPaymentLinearLayout
import eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment.CityTabMenuFragment
import eu.selnodex.sushicolor.view.sushicolorcity.tools.CityNavigationExtensions
import eu.selnodex.sushicolor.view.tools.goneAnimation
import eu.selnodex.sushicolor.view.tools.showDialog

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * A simple [Fragment] subclass.
 */
class CityActualOrderFragment : Fragment() {

    /**
     * Assigned only in setProducts, on the non-empty path of onCreateView; the observer and the
     * CROSS_REQUEST and MODIFIER_REQUEST results use it.
     */
    private lateinit var actualOrderAdapter: ProductAdapter
    private lateinit var lastWatchProductsAdapter: ProductAdapter
    /**
     * Kept so that setUpProductObservers can remove the previous observer before registering a new
     * one.
     */
    private var cartProductsObserver: Observer<List<Product>>? = null
    /**
     * Starts false; isFormValid reads it only when the payment method is PAYMENTMETHOD.tarjeta,
     * and it blocks payment while false.
     */
    var validCardForm = false
    /**
     * Mirrors the terms checkbox in a fragment field, so onCreateView can restore the box when the
     * view is inflated again.
     */
    private var isTermsChecked = false
    /**
     * Set to true in the confirm dialog's accept action and reset in onResume, so a second tap
     * cannot start another PaymentActivity before the screen resumes.
     */
    var paying = false

    ////////////////////
    //DEFAULT METHODS
    ///////////////////
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_city_actual_order, container, false)

        // Hides tvEndOrder, which belongs to the host activity's layout and not to this fragment's
        // view.
        requireActivity().findViewById<TextView>(R.id.tvEndOrder)
            .visibility = View.GONE

        // The !! requires the products LiveData to already hold a list when the view is created.
        if (ActualOrder.actual.products.value!!.isEmpty()) {
            // Both branches give the payment and shipment layouts a reference to this fragment, so
            // they are wired even when only the empty state is shown.
            view.findViewById<CityPaymentLinearLayout>(R.id.llPaymentMethods)
                .fragment = this
            view.findViewById<CityShipmentLinearLayout>(R.id.llShipmentMethods)
                .fragment = this
            setNoOrders(view = view)
        } else {
            view.findViewById<CityPaymentLinearLayout>(R.id.llPaymentMethods)
                .fragment = this
            view.findViewById<CityShipmentLinearLayout>(R.id.llShipmentMethods)
                .fragment = this
            // The order matters: setProducts creates actualOrderAdapter and
            // setCrossSellingProducts creates lastWatchProductsAdapter, and the observer
            // registered next calls notifyDataSetChanged on both.
            setProducts(view = view)
            setCrossSellingProducts(view = view)
            setCartRules(view = view)
            setPrices(view = view)
            setUpProductObservers(view = view)
            setUpPurchaseButton(view = view)
            // Called for its side effects, the error text and the button colour; the result is
            // ignored here.
            isFormValid(view = view)
            view.findViewById<AppCompatCheckBox>(R.id.cbTermsAndConditions)
                .isChecked = isTermsChecked
            // Opens the legal terms page in an external browser through an ACTION_VIEW intent.
            view.findViewById<TextView>(R.id.tvTermsAndConditionUrl)
                .setOnClickListener {
                    val browserIntent = Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/content/3-aviso-legal")
                    )
                    startActivity(browserIntent)
                }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // The click listener is attached here, not in onCreateView; each tap copies the box state
        // into isTermsChecked and revalidates, which recolours the pay button.
        requireView().findViewById<AppCompatCheckBox>(R.id.cbTermsAndConditions)
            .setOnClickListener {
                isTermsChecked = requireView().findViewById<AppCompatCheckBox>(R.id.cbTermsAndConditions)
                    .isChecked
                isFormValid(view = requireView())
            }
        // Resetting here re-enables the pay button when the screen returns from PaymentActivity.
        paying = false
    }

    ////////////////////
    //SETTERS
    ///////////////////
    //PRODUCTS
    private fun setUpProductObservers(view: View) {
        // Removing the old observer keeps a second call from leaving two observers that would both
        // refresh the views.
        if (cartProductsObserver != null) {
            ActualOrder.actual.products.removeObserver(cartProductsObserver!!)
        }
        cartProductsObserver = Observer {
            // An emptied cart swaps to the empty-state layout; any other list rebinds
            // actualOrderAdapter to distinctProducts and recomputes prices and the pay label.
            if (it.isEmpty()) {
                view.findViewById<NestedScrollView>(R.id.nsvOrderFragment).visibility = View.GONE
                setNoOrders(view = view)
            } else {
                actualOrderAdapter.products = ActualOrder.actual.distinctProducts!!
                actualOrderAdapter.notifyDataSetChanged()
                lastWatchProductsAdapter.notifyDataSetChanged()
                setPrices(view = view)
                setUpPurchaseButton(view = view)
            }
            // Runs for both cases and uses requireView() rather than the captured view.
            isFormValid(view = requireView())
        }
        // Tied to viewLifecycleOwner, so the observer stops when this fragment's view is
        // destroyed.
        ActualOrder.actual.products.observe(viewLifecycleOwner, cartProductsObserver!!)
    }

    /**
     * Shows the empty-cart layout; its tvWatchMenu link sets OPEN_MENU, switches the bottom
     * navigation to R.id.city_menu and stores a default Category in CityTabMenuFragment.category.
     */
    private fun setNoOrders(view: View) {
        view.findViewById<View>(R.id.layoutNoItems).visibility = View.VISIBLE
        view.findViewById<NestedScrollView>(R.id.nsvOrderFragment).visibility = View.GONE
        view.findViewById<View>(R.id.layoutNoItems)
                .findViewById<TextView>(R.id.tvNoItems).apply {
                    text = getString(R.string.fragment_order_no_items)
                }
        view.findViewById<View>(R.id.layoutNoItems)
                .findViewById<TextView>(R.id.tvWatchMenu).visibility = View.VISIBLE
        view.findViewById<View>(R.id.layoutNoItems)
                .findViewById<TextView>(R.id.tvWatchMenu).setOnClickListener {
                    CityNavigationExtensions.OPEN_MENU = true
                    activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)
                            ?.setSelectedItemId(R.id.city_menu)
                    CityTabMenuFragment.category = Category()
                }
    }

    private fun setProducts(view: View) {
        view.findViewById<NestedScrollView>(R.id.nsvOrderFragment).visibility = View.VISIBLE
        view.findViewById<View>(R.id.layoutNoItems).visibility = View.GONE
        //SETTING ITEMS
        val gridLayoutManager = GridLayoutManager(requireContext(), 2)
        view.findViewById<RecyclerView>(R.id.rvMyOrder).layoutManager = gridLayoutManager
        // The grid shows two products per row, and the adapter is created with isGrid = true.
        actualOrderAdapter = ProductAdapter(ActualOrder.actual.distinctProducts!!, this,
            isGrid = true)
        view.findViewById<RecyclerView>(R.id.rvMyOrder).adapter = actualOrderAdapter
        // Each shortcut stores a Category with a fixed id in CityTabMenuFragment.category and sets
        // OPEN_MENU before switching the bottom navigation to the menu tab.
        view.findViewById<TextView>(R.id.tvAddDrink).setOnClickListener {
            CityNavigationExtensions.OPEN_MENU = true
            CityTabMenuFragment.category = Category(75)
            activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)
                ?.setSelectedItemId(R.id.city_menu)
        }
        view.findViewById<TextView>(R.id.tvAddDessert).setOnClickListener {
            CityNavigationExtensions.OPEN_MENU = true
            CityTabMenuFragment.category = Category(74)
            activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)
                ?.setSelectedItemId(R.id.city_menu)
        }
    }

    /**
     * Rebuilds both rule lists from scratch: llCartRules holds the customer's unused rules and
     * llCartRuleContainer holds the rules applied to the order. Because both are cleared before
     * being refilled, calling this repeatedly does not duplicate rows.
     */
    fun setCartRules(view: View) {
        view.findViewById<LinearLayout>(R.id.llCartRules).visibility = View.VISIBLE
        view.findViewById<LinearLayout>(R.id.llCartRuleContainer).removeAllViews()
        // With no unused rules the whole available-rules section is hidden, but the code exchange
        // listener and the applied list below are still set up.
        if (Customer.actual.cartRules.isEmpty()) {
            view.findViewById<LinearLayout>(R.id.llCartRules).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.llCartRules).removeAllViews()
            Customer.actual.cartRules.forEach { rule ->
                val ruleView = LayoutInflater.from(requireContext())
                    .inflate(R.layout._item_cart_rule, null)
                Glide.loadImage(ruleView.findViewById<ImageView>(R.id.ivCartRule), rule.image)
                // Tapping "use" animates the row out, then moves the rule from the customer to the
                // order, rebuilds both lists, updates prices and validity, and saves the order.
                ruleView.findViewById<TextView>(R.id.tvUseCartRule).setOnClickListener {
                    goneAnimation(ruleView, object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            view.findViewById<LinearLayout>(R.id.llCartRules).removeView(ruleView)
                            Customer.actual.cartRules.remove(rule)
                            ActualOrder.actual.cartRules.add(rule)
                            if (Customer.actual.cartRules.isEmpty()) {
                                view.findViewById<LinearLayout>(R.id.llCartRules).visibility = View.GONE
                            }
                            Toast.makeText(activity, getString(R.string.cart_rule_added),
                                Toast.LENGTH_LONG).show()
                            // Rebuilds from requireView() because this runs after the animation
                            // ends, not while the list is being built.
                            setCartRules(requireView())
                            setPrices(requireView())
                            isFormValid(view = requireView())
                            AppSharedPreferences.storeOrder()
                        }
                    })
                }
                view.findViewById<LinearLayout>(R.id.llCartRules).addView(ruleView)
            }
        }
        // Looks for an unused rule whose code exactly equals the typed text. On a match the rule
        // moves to the order and the field and its error are cleared; otherwise tiCartRule shows
        // the error.
        view.findViewById<TextView>(R.id.tvCartRuleExchange).setOnClickListener {
            val rule = Customer.actual.cartRules.find {
                it.code == requireView().findViewById<EditText>(R.id.etCartRuleCode)
                    .text.toString()
            }
            if (rule != null) {
                ActualOrder.actual.cartRules.add(rule)
                Customer.actual.cartRules.remove(rule)
                view.findViewById<TextInputLayout>(R.id.tiCartRule).error = null
                view.findViewById<EditText>(R.id.etCartRuleCode).setText(null)
                view.findViewById<LinearLayout>(R.id.llCartRuleContainer).visibility = View.VISIBLE
                // The row added here is removed again by the setCartRules call below, which clears
                // llCartRuleContainer and re-adds every applied rule, so it appears once.
                setCartRuleItem(view = view, cartRule = rule)
                AppSharedPreferences.storeOrder()
            } else {
                view.findViewById<TextInputLayout>(R.id.tiCartRule).error =
                    getString(R.string.fragment_order_cart_rule_error)
            }
            // Runs after both a hit and a miss; setCartRules also reattaches this listener to the
            // rebuilt view.
            setPrices(view)
            setUpPurchaseButton(view)
            setCartRules(view = view)
        }
        view.findViewById<LinearLayout>(R.id.llCartRuleContainer).visibility =
                if (ActualOrder.actual.cartRules.isEmpty()) View.GONE else View.VISIBLE
        // Re-adds a row for each applied rule after the container was cleared at the top of this
        // method.
        ActualOrder.actual.cartRules.forEach { setCartRuleItem(view = view, cartRule = it) }
    }

    /**
     * Reads both totals from ActualOrder.actual. For example, a total of 18 with 20 before
     * discount shows both prices, while 20 and 20 hides the undiscounted line.
     */
    fun setPrices(view: View) {
        val total = ActualOrder.actual.total
        val totalWithoutDisscount = ActualOrder.actual.totalWithoutDisscount
        view.findViewById<TextView>(R.id.tvTotalWithoutDiscount).text =
                getString(R.string.price, totalWithoutDisscount)
        view.findViewById<TextView>(R.id.tvTotal).text = getString(R.string.price, total)
        view.findViewById<TextView>(R.id.tvPayment).text = resources
            .getString(R.string.fragment_order_purchase_mode_pay, total)
        view.findViewById<TextView>(R.id.tvTotalWithoutDiscount).visibility =
                if (total == totalWithoutDisscount) View.GONE else View.VISIBLE
    }

    /**
     * Inflates one applied-rule row and appends it to llCartRuleContainer; its "don't use" action
     * returns the rule to the customer.
     */
    private fun setCartRuleItem(view: View, cartRule: CartRule) {
        val ruleView = layoutInflater.inflate(R.layout._item_order_cart_rule, null)
        // Percent rules show reductionPercent, for example 10 through R.string.percent. Other
        // rules show reductionAmountText as a negative price.
        if (cartRule.isPercent) {
            ruleView.findViewById<TextView>(R.id.tvCartRuleDiscount).text = getString(R.string.percent,
                cartRule.reductionPercent.toString())
        } else {
            ruleView.findViewById<TextView>(R.id.tvCartRuleDiscount).text = getString(R.string.negative_price,
                    cartRule.reductionAmountText)
        }
        ruleView.findViewById<TextView>(R.id.tvCartRuleName).text = cartRule.code
        // After the animation ends, the rule is looked up in the order by code and moved back to
        // Customer.actual.cartRules; the !! requires it to still be in the order. Prices, button,
        // lists and validity are then refreshed and the order is saved.
        ruleView.findViewById<TextView>(R.id.tvDontUseCartRule).setOnClickListener {
            goneAnimation(ruleView, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.findViewById<LinearLayout>(R.id.llCartRuleContainer).removeView(ruleView)
                    val rule = ActualOrder.actual.cartRules.find { it.code == cartRule.code }
                    Customer.actual.cartRules.add(rule!!)
                    ActualOrder.actual.cartRules.remove(rule)
                    setPrices(view = view)
                    setUpPurchaseButton(view = view)
                    setCartRules(view = view)
                    AppSharedPreferences.storeOrder()
                    setCartRules(view = view)
                    isFormValid(view = view)
                }
            })
        }
        view.findViewById<LinearLayout>(R.id.llCartRuleContainer).addView(ruleView)
    }

    private fun setCrossSellingProducts(view: View) {
        val layoutManager = GridLayoutManager(requireContext(), 2)
        view.findViewById<RecyclerView>(R.id.rvLastLook).layoutManager = layoutManager
        // lastWatchProductsAdapter is assigned only here, empty when crossSelling is null. The
        // observer and the CROSS_REQUEST and MODIFIER_REQUEST results call notifyDataSetChanged
        // on it.
        if (Product.crossSelling != null) {
            lastWatchProductsAdapter = ProductAdapter(Product.crossSelling!!, this,
                isGrid = true)
            view.findViewById<RecyclerView>(R.id.rvLastLook).adapter = lastWatchProductsAdapter
            // An empty cross-selling list keeps its adapter attached but hides the whole section.
            if (Product.crossSelling!!.isEmpty()) {
                view.findViewById<LinearLayout>(R.id.llLastLook).visibility = View.GONE
            }
        } else {
            lastWatchProductsAdapter = ProductAdapter(listOf(), this, isGrid = true)
            view.findViewById<LinearLayout>(R.id.llLastLook).visibility = View.GONE
        }
    }

    ////////////////////
    //PAYMENT
    ///////////////////
    fun setUpPurchaseButton(view: View) {
        // Refreshes the pay label with the current total; setPrices writes the same text.
        view.findViewById<TextView>(R.id.tvPayment).text = resources
            .getString(R.string.fragment_order_purchase_mode_pay, ActualOrder.actual.total)
        view.findViewById<TextView>(R.id.tvPayment).setOnClickListener {
            // The observations text is copied into the order on every tap, before validity is
            // checked, so it is saved even when payment does not start.
            ActualOrder.actual.observations = requireView().findViewById<AppCompatEditText>(R.id.etObservations)
                .text.toString()
            // The payment is started from acceptAction; cancelAction is empty, so dismissing the
            // dialog does nothing. Once acceptAction runs, paying stays true until the next
            // onResume, so further taps on the button are ignored.
            if (!paying && isFormValid(view = view)) {
                showDialog(context = requireContext(),
                        title = R.string.fragment_city_actual_payment_confirmation_title,
                        text = R.string.fragment_city_actual_payment_confirmation_message,
                        cancelText = R.string.fragment_city_actual_payment_confirmation_cancel,
                        acceptText = R.string.fragment_city_actual_payment_confirmation_ok,
                        cancelAction = {},
                        acceptAction = {
                            paying = true
                            if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta) {
                                // Only for PAYMENTMETHOD.tarjeta is the card read from the payment
                                // layout's form; other methods launch PaymentActivity with
                                // whatever creditCard the order already holds.
                                ActualOrder.actual.creditCard = (
                                        requireView().findViewById<CityPaymentLinearLayout>(
                                                R.id.llPaymentMethods
                                        ).getCard()
                                )
                            }
                            startActivityForResult<PaymentActivity>(PAYMENT_CODE)
                        })
            }
        }
    }

    /**
     * Checks run in priority order, and only the first failing one writes tvError. For example,
     * with tarjeta, an invalid card and unchecked terms, the card message is shown. With a null
     * view no check runs and the result is true.
     */
    fun isFormValid(view: View?): Boolean {
        var error = false

        view?.let { v ->
            if (ActualOrder.actual.isSomeProductLunchBox && !Category.isLunchBoxedCategoryAvailable()) {
                error = true
                v.findViewById<TextView>(R.id.tvError).text = getString(R.string.lunch_boxed_category_actual_order_error)
            }

            if (!error && ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta && !validCardForm) {
                error = true
                v.findViewById<TextView>(R.id.tvError).text =
                        requireActivity().resources.getString(R.string.fragment_order_error_card)
            }
            // Reads the checkbox itself, not isTermsChecked, so it reflects whatever state the
            // view currently has.
            if (!error && !v.findViewById<AppCompatCheckBox>(R.id.cbTermsAndConditions).isChecked) {
                error = true
                v.findViewById<TextView>(R.id.tvError).text =
                        requireActivity().resources.getString(R.string.fragment_order_error_terms)
            }

            // The pay button turns gris on error and verde when valid; tvPayment keeps its click
            // listener either way, which is why the click handler calls this method again.
            if (error) {
                v.findViewById<TextView>(R.id.tvPayment).backgroundColor = ResourcesCompat.getColor(
                        resources, R.color.gris,
                        null
                )
            } else {
                v.findViewById<TextView>(R.id.tvError).text = ""
                v.findViewById<TextView>(R.id.tvPayment).backgroundColor = ResourcesCompat.getColor(
                        resources, R.color.verde, null
                )
            }
        }

        return !error
    }

    ////////////////////
    //RESULT
    ///////////////////
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Read once and shared by all branches; extras may be null even when data is not.
        val bundle = data?.extras
        when (resultCode) {
            Activity.RESULT_OK -> {
                // Results with null data are skipped in both the OK and CANCELED branches, but the
                // scanner check at the end still runs.
                if (data != null) {
                    when (requestCode) {
                        ADD_CARD_CODE -> {
                            // The card arrives as JSON under "card", with "{}" as the default for
                            // a missing key. Choosing PAYMENTMETHOD.tarjeta_clic means the
                            // card-form check in isFormValid, which applies only to tarjeta, no
                            // longer blocks payment.
                            val card = Gson().fromJson<CreditCard>(bundle?.getString("card", "{}")!!,
                                    CreditCard::class.java)
                            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_clic
                            ActualOrder.actual.creditCard = card
                            AppSharedPreferences.storeOrder()
                            requireView().findViewById<CityPaymentLinearLayout>(R.id.llPaymentMethods)
                                .setUpActualPaymentMethod()
                            isFormValid(view = requireView())
                        }
                        // A successful payment leaves the order screen for the menu tab.
                        PAYMENT_CODE -> {
                            // OPEN_MENU is set before switching the bottom navigation to
                            // R.id.city_menu.
                            CityNavigationExtensions.OPEN_MENU = true
                            activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav_city)
                                ?.selectedItemId = R.id.city_menu
                        }
                        // Launches PaymentActivity again under PAYMENT_CODE with the "type" extra,
                        // so its result is handled by the PAYMENT_CODE branches.
                        PAYMENT_WITH_NON_SAVED_CARD -> {
                            startActivityForResult<PaymentActivity>(PAYMENT_CODE,
                                    "type" to PAYMENT_WITH_NON_SAVED_CARD)
                        }
                        // CROSS_REQUEST and MODIFIER_REQUEST refresh the same way: rebind
                        // distinctProducts, redraw both grids and recompute prices.
                        ProductViewHolder.CROSS_REQUEST -> {
                            actualOrderAdapter.products = ActualOrder.actual.distinctProducts!!
                            actualOrderAdapter.notifyDataSetChanged()
                            lastWatchProductsAdapter.notifyDataSetChanged()
                            setPrices(view = requireView())
                        }
                        ProductViewHolder.MODIFIER_REQUEST -> {
                            actualOrderAdapter.products = ActualOrder.actual.distinctProducts!!
                            actualOrderAdapter.notifyDataSetChanged()
                            lastWatchProductsAdapter.notifyDataSetChanged()
                            setPrices(view = requireView())
                        }
                    }
                }
            }
            Activity.RESULT_CANCELED -> {
                if (data != null) {
                    when (requestCode) {
                        // A cancelled card addition only redraws the current payment method.
                        ADD_CARD_CODE -> {
                            requireView().findViewById<CityPaymentLinearLayout>(R.id.llPaymentMethods)
                                .setUpActualPaymentMethod()
                        }
                        PAYMENT_CODE -> {
                            // The null test guards against a missing bundle. An "error" flag of
                            // true clears the applied rules, rebuilds them, unchecks the terms and
                            // revalidates; any other cancel clears creditCard.
                            if (bundle?.getBoolean("error") != null && bundle.getBoolean("error")) {
                                requireView().findViewById<LinearLayout>(R.id.llCartRuleContainer).removeAllViews()
                                setCartRules(view = requireView())
                                requireView().findViewById<AppCompatCheckBox>(R.id.cbTermsAndConditions).isChecked = false
                                isTermsChecked = false
                                isFormValid(view = requireView())
                                setPrices(view = requireView())
                            } else {
                                ActualOrder.actual.creditCard = null
                            }
                        }
                    }
                }
            }
        }
        // Runs after every result; parseActivityResult returns null for request codes that are not
        // the scanner's, so only a scan with contents reaches onNewTableScanned.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        result?.let {
            if (it.contents != null) {
                onNewTableScanned(result.contents)
            }
        }
    }


    ////////////////////
    //COMPANIONS
    ///////////////////
    companion object {
        /**
         * These request codes must stay distinct from each other, from ProductViewHolder's
         * CROSS_REQUEST and MODIFIER_REQUEST handled above, and from the scanner's request code.
         */
        const val ADD_CARD_CODE = 2
        /**
         * Used both for the confirm-dialog launch and for the relaunch after
         * PAYMENT_WITH_NON_SAVED_CARD.
         */
        const val PAYMENT_CODE = 3
        const val PAYMENT_WITH_NON_SAVED_CARD = 4
    }

    private fun onNewTableScanned(link: String) {
        // Reads the "mesa" query parameter; a link with mesa=12 gives table 12. A non-numeric
        // value or a missing parameter does nothing.
        val table = Uri.parse(link).getQueryParameter("mesa")?.toIntOrNull()
        if (table != null) {
            // Clicking the radio button runs its listener, so the in-restaurant option is selected
            // before the table number is stored and shown in etTable.
            requireView().findViewById<RadioButton>(R.id.rbInRestaurant).performClick()
            AppSharedPreferences.storeTableQrLink(table)
            requireView().findViewById<AppCompatEditText>(R.id.etTable).setText(table.toString())
            Toast.makeText(activity, getString(R.string.fragment_order_mesa_toast),
                    Toast.LENGTH_LONG).show()
        }
    }
}
