/*
 * Drives the checkout screen for the shared cart in ActualOrder.actual: it lists the cart and
 * cross-selling products, applies and removes discount codes, shows prices, and launches
 * PaymentActivity. onCreateView builds either an empty-cart state or the full order view, and a
 * LiveData observer on the cart's products keeps the adapters, prices and purchase button current
 * as items change. Cart rules move between Customer.actual and ActualOrder.actual, and each such
 * move is saved with AppSharedPreferences.storeOrder(). isFormValid is run again after nearly
 * every change, and onActivityResult folds the results of the address, card, product and payment
 * screens back into the order.
 */
package eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import com.google.gson.Gson

import eu.selnodex.sushicolor.BuildConfig
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CartRule
import eu.selnodex.sushicolor.models.Category
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.models.Product
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignUpActivity
import eu.selnodex.sushicolor.view.activities.order.PaymentActivity
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductAdapter
import eu.selnodex.sushicolor.view.adapters.product_adapter.ProductViewHolder
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.fragments.menu_fragment.TabMenuFragment
import eu.selnodex.sushicolor.view.fragments.order_fragment.TabOrderFragment
import eu.selnodex.sushicolor.view.tools.NavigationExtensions
import eu.selnodex.sushicolor.view.tools.goneAnimation

import kotlinx.android.synthetic.main._item_order_cart_rule.view.*
import kotlinx.android.synthetic.main.fragment_actual_order.view.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class ActualOrderFragment : Fragment() {

    /**
     * Both adapters are assigned only in the non-empty-cart path of onCreateView, through
     * setProducts and setCrossSellingProducts; the observer and the CROSS_REQUEST and
     * MODIFIER_REQUEST results rely on that path having run.
     */
    private lateinit var actualOrderAdapter: ProductAdapter
    private lateinit var lastWatchProductsAdapter: ProductAdapter
    /**
     * Kept so that a later setUpProductObservers call can remove the previous observer before
     * registering a new one, which keeps the LiveData from holding two of them.
     */
    private var cartProductsObserver: Observer<MutableList<Product>>? = null
    /**
     * Stored on the fragment rather than on the view, so the checkbox can be restored to this
     * value when the view is rebuilt; it is set to false again after a failed payment.
     */
    private var isTermsChecked: Boolean = false

    /**
     * These two flags are never written in this class; isFormValid only reads them to decide
     * whether to report the card error and the cash error.
     */
    var validCardForm = false
    var validCashPrice: Boolean = false
    /**
     * Guards against double taps on the pay button: it is set before PaymentActivity is launched,
     * and reset when the form is invalid or when the fragment resumes.
     */
    var paying: Boolean = false
    /**
     * When this is null, the result screen is not loaded after a successful payment.
     */
    var tabOrderFragment: TabOrderFragment? = null

    /**
     * Request codes that onActivityResult matches, alongside ProductViewHolder's own codes;
     * PAYMENT_WITH_NON_SAVED_CARD is also passed to PaymentActivity as its "type" extra.
     */
    companion object {
        const val ADD_ADDRESS_CODE = 1
        const val ADD_CARD_CODE = 2
        const val PAYMENT_CODE = 3
        const val PAYMENT_WITH_NON_SAVED_CARD = 4
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_actual_order, container, false)
        // Both branches give the three custom layouts a reference back to this fragment so they
        // can call onShipmentMethod*Clicked and isFormValid; an empty cart gets only the
        // empty-state view.
        when {
            ActualOrder.actual.products.value!!.isEmpty() -> {
                view.llAddresses.fragment = this
                view.llPaymentMethods.fragment = this
                view.llShipmentMethods.fragment = this
                setNoOrders(view)
            }
            else -> {
                view.llAddresses.fragment = this
                view.llPaymentMethods.fragment = this
                view.llShipmentMethods.fragment = this
                setProducts(view)
                setCrossSellingProducts(view)
                setCartRules(view)
                setPrices(view)
                setUpProductObservers(view)
                when {
                    // A non-zero customer id is treated as signed in; otherwise the sign-in and
                    // sign-up prompt is shown in place of the purchase controls.
                    Customer.actual.id != 0 -> {
                        view.llCustomerSigned.visibility = View.VISIBLE
                        setUpPurchaseButton(view)
                        isFormValid(view)
                    }
                    else -> {
                        view.layoutCustomerNotSigned.visibility = View.VISIBLE
                        setUpNoSignedUser(view)
                    }
                }
                view.cbTermsAndConditions.isChecked = isTermsChecked
                view.tvTermsAndConditionUrl.setOnClickListener {
                    val browserIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.restaurant.example/content/3-aviso-legal")
                    )
                    startActivity(browserIntent)
                }

            }
        }
        return view
    }

    /**
     * Fragment references and the terms listener are re-bound on every resume, and paying is
     * cleared so the button works again after returning from PaymentActivity.
     */
    override fun onResume() {
        super.onResume()
        view!!.llAddresses.fragment = this
        view!!.llPaymentMethods.fragment = this
        view!!.llShipmentMethods.fragment = this
        view!!.cbTermsAndConditions.setOnClickListener {
            isTermsChecked = view!!.cbTermsAndConditions.isChecked
            isFormValid(requireView())
        }
        paying = false
    }

    private fun setUpProductObservers(view: View) {
        // The observer is tied to viewLifecycleOwner, so LiveData also drops it when the view is
        // destroyed.
        if (cartProductsObserver != null) {
            ActualOrder.actual.products.removeObserver(cartProductsObserver!!)
        }
        cartProductsObserver = object : Observer<MutableList<Product>> {
            override fun onChanged(products: MutableList<Product>) {
                // An emptied cart swaps to the empty state, while any other change refreshes the
                // adapters, prices and button label; the cash check and validation run in both
                // cases.
                if (products.isEmpty()) {
                    view.nsvOrderFragment.visibility = View.GONE
                    setNoOrders(view)
                } else {
                    // The adapter is given distinctProducts, not the observed list, so it is re-set
                    // on each change.
                    actualOrderAdapter.products = ActualOrder.actual.distinctProducts!!
                    actualOrderAdapter.notifyDataSetChanged()
                    lastWatchProductsAdapter.notifyDataSetChanged()
                    setPrices(view)
                    setUpPurchaseButton(view)
                }
                comprobePaymentPrice()
                isFormValid(requireView())
            }

        }

        ActualOrder.actual.products.observe(viewLifecycleOwner, cartProductsObserver!!)

    }

    /**
     * The "watch menu" link raises the OPEN_MENU flag, switches the bottom navigation to the menu
     * tab and resets the menu's selected category to a default Category().
     */
    private fun setNoOrders(view: View) {
        view.layoutNoItems.visibility = View.VISIBLE
        view.nsvOrderFragment.visibility = View.GONE
        view.layoutNoItems.findViewById<TextView>(R.id.tvNoItems).text = getString(R.string.fragment_order_no_items)
        view.layoutNoItems.findViewById<TextView>(R.id.tvWatchMenu).visibility = View.VISIBLE
        view.layoutNoItems.findViewById<TextView>(R.id.tvWatchMenu).setOnClickListener {
            NavigationExtensions.OPEN_MENU = true
            activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav)?.selectedItemId =
                R.id.menu
            TabMenuFragment.category = Category()

        }
    }

    private fun setProducts(view: View) {
        view.nsvOrderFragment.visibility = View.VISIBLE
        view.layoutNoItems.visibility = View.GONE
        // Cart products are shown in a two-column grid, using the distinct list so that repeated
        // items are not listed twice.
        view.rvMyOrder.layoutManager = GridLayoutManager(requireContext(), 2)
        actualOrderAdapter = ProductAdapter(ActualOrder.actual.distinctProducts!!, this, null, true)
        view.rvMyOrder.adapter = actualOrderAdapter

        // Each shortcut sets the static TabMenuFragment.category before switching tabs, so the
        // menu opens on Category(15) or Category(16).
        view.tvAddDrink.setOnClickListener {
            NavigationExtensions.OPEN_MENU = true
            TabMenuFragment.category = Category(15)
            activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav)?.selectedItemId =
                R.id.menu

        }

        view.tvAddDessert.setOnClickListener {
            NavigationExtensions.OPEN_MENU = true
            TabMenuFragment.category = Category(16)
            activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav)?.selectedItemId =
                R.id.menu

        }
    }

    private fun setCartRules(view: View) {
        // The typed code must exactly match a code in the customer's own rules; a match is moved
        // from the customer to the order, so the same code cannot be applied twice, and is then
        // persisted.
        view.tvCartRuleExchange.setOnClickListener {
            val cartRule =
                Customer.actual.cartRules.find { it.code == requireView().etCartRuleCode.text.toString() }
            if (cartRule != null) {
                ActualOrder.actual.cartRules.add(cartRule)
                Customer.actual.cartRules.remove(cartRule)
                view.tiCartRule.error = null
                view.etCartRuleCode.setText(null)
                view.llCartRuleContainer.visibility = View.VISIBLE
                setCartRuleItem(view, cartRule)
                AppSharedPreferences.storeOrder()
            } else {
                view.tiCartRule.error = getString(R.string.fragment_order_cart_rule_error)

            }
            // Prices and the button label are refreshed whether or not the code matched.
            setPrices(view)
            setUpPurchaseButton(view)
        }
        // This is also called after a failed payment, right after the container has been cleared,
        // so it rebuilds one row for each rule still on the order.
        view.llCartRuleContainer.visibility =
            if (ActualOrder.actual.cartRules.isEmpty()) View.GONE else View.VISIBLE
        ActualOrder.actual.cartRules.forEach { cartRule ->
            setCartRuleItem(view, cartRule)
        }
    }

    internal fun setPrices(view: View) {
        // A non-free shipping cost needs a non-null deliveryMethod, because its priceText is read
        // with !!.
        val isFreeCarrier = ActualOrder.actual.isFreeCarrier

        if (isFreeCarrier) {
            view.tvShippingCost.text = getString(R.string.fragment_order_shipping_free_costs)
        } else {
            view.tvShippingCost.text =
                getString(R.string.price, ActualOrder.actual.deliveryMethod!!.priceText)
        }

        val total = ActualOrder.actual.total
        val totalWithoutDiscounts = ActualOrder.actual.totalWithoutDisscount

        view.tvTotalWithoutDiscount.text = getString(R.string.price, totalWithoutDiscounts)

        view.tvTotal.text = getString(R.string.price, total)
        view.tvPayment.text = resources.getString(R.string.fragment_order_purchase_mode_pay, total)
        // The undiscounted total is shown only when it differs from the total; for example, a
        // total of 20.50 against 25.00 shows both, while equal values hide the second line.
        view.tvTotalWithoutDiscount.visibility =
            if (total == totalWithoutDiscounts) View.GONE else View.VISIBLE
    }

    private fun setCartRuleItem(view: View, cartRule: CartRule) {
        val layout: View = layoutInflater.inflate(R.layout._item_order_cart_rule, null)

        // Percent rules show reductionPercent through the percent string, and other rules show
        // reductionAmountText as a negative price.
        if (cartRule.isPercent)
            layout.tvCartRuleDiscount.text = getString(R.string.percent, cartRule.reductionPercent.toString())
        else
            layout.tvCartRuleDiscount.text = getString(R.string.negative_price, cartRule.reductionAmountText)

        layout.tvCartRuleName.text = cartRule.code

        // Removal waits for the fade animation to finish, then finds the rule by code on the
        // order, returns it to the customer, recomputes prices, persists, and re-checks the cash
        // amount with the text currently typed in the payment layout.
        layout.tvDontUseCartRule.setOnClickListener {
            goneAnimation(layout, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    view.llCartRuleContainer.removeView(layout)
                    val rule = ActualOrder.actual.cartRules.find { it.code == cartRule.code }
                    Customer.actual.cartRules.add(rule!!)
                    ActualOrder.actual.cartRules.remove(rule)
                    setPrices(view)
                    setUpPurchaseButton(view)
                    AppSharedPreferences.storeOrder()
                    requireView().llPaymentMethods.comprobeCash(
                        requireView().llPaymentMethods.findViewById<AppCompatEditText>(R.id.editText).text.toString()
                    )
                }
            })
        }
        view.llCartRuleContainer.addView(layout)
    }

    private fun setCrossSellingProducts(view: View) {
        view.rvLastLook.layoutManager = GridLayoutManager(requireContext(), 2)
        // Uses the same ProductAdapter arguments as the cart grid, and hides the whole section
        // when there are no cross-selling products.
        lastWatchProductsAdapter = ProductAdapter(Product.crossSelling!!, this, null, true)
        view.rvLastLook.adapter = lastWatchProductsAdapter
        if (Product.crossSelling!!.isEmpty()) view.llLastLook.visibility = View.GONE
    }

    internal fun setUpPurchaseButton(view: View) {
        view.tvPayment.text = resources.getString(
            R.string.fragment_order_purchase_mode_pay,
            ActualOrder.actual.total
        )
        view.tvPayment.setOnClickListener {
            // Observations are copied into the order on every tap, even one ignored because a
            // payment is already in progress.
            ActualOrder.actual.observations = requireView().etObservations.text.toString()
            if (!paying) {
                paying = true
                val validForm = isFormValid(view)
                if (validForm) {
                    // Only the tarjeta method takes the card from the payment layout; tarjeta_clic
                    // keeps the card set when a card result came back.
                    if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta) {
                        ActualOrder.actual.creditCard =
                            requireView().llPaymentMethods.getCard()
                    }
                    startActivityForResult<PaymentActivity>(PAYMENT_CODE)
                } else {
                    paying = false
                }
            }
        }


    }

    // Comprueba que los datos del pedido son correctos
    fun isFormValid(view: View?): Boolean {
        // Checks run in a fixed order and the first failure sets tvError, so only one message
        // shows at a time; with a null view nothing is checked and true is returned.
        var error = false
        if (view != null) {
            if (ActualOrder.actual.isSomeProductLunchBox && !Category.isLunchBoxedCategoryAvailable()) {
                view.tvError.text =
                    getString(R.string.lunch_boxed_category_actual_order_error)
                error = true
            }
            if (!error) {
                // The products total is truncated before comparison; if MIN_ORDER_AMOUNT were 15,
                // a total of 14.99 becomes 14 and fails.
                val productsTotal = ActualOrder.actual.productsTotal.toInt()
                if (productsTotal < BuildConfig.MIN_ORDER_AMOUNT) {
                    view.tvError.text =
                        requireActivity().resources.getString(R.string.fragment_order_error_min_amount)
                    error = true
                }
            }
            if (!error) {
                // An address is required only when the delivery method id is "28".
                if (ActualOrder.actual.address == null && ActualOrder.actual.deliveryMethod!!.id == "28") {
                    view.tvError.text =
                        requireActivity().resources.getString(R.string.fragment_order_error_address)
                    error = true
                }
            }
            if (!error) {
                if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta && !validCardForm) {
                    view.tvError.text =
                        requireActivity().resources.getString(R.string.fragment_order_error_card)
                    error = true
                }
            }
            if (!error) {
                if (ActualOrder.actual.paymentMethod == PAYMENTMETHOD.efectivo && !validCashPrice) {
                    view.tvError.text =
                        requireActivity().resources.getString(R.string.fragment_order_error_cash)
                    error = true
                }
            }
            if (!error) {
                if (!view.cbTermsAndConditions.isChecked) {
                    view.tvError.text =
                        requireActivity().resources.getString(R.string.fragment_order_error_terms)
                    error = true
                }
            }
            // The colour is only a visual hint, because the pay button keeps its listener; the
            // click handler calls isFormValid again before paying.
            if (error) {
                view.tvPayment.setBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.gris,
                        null
                    )
                )
            } else {
                view.tvError.text = ""
                view.tvPayment.setBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.verde,
                        null
                    )
                )
            }
        }

        return !error
    }

    private fun setUpNoSignedUser(view: View) {
        // The dismiss option is hidden, and both screens are opened with TYPE_ORDER as their
        // "type" extra.
        view.layoutCustomerNotSigned.findViewById<TextView>(R.id.tvDismiss).visibility = View.GONE
        view.layoutCustomerNotSigned.findViewById<TextView>(R.id.tvSignUp).setOnClickListener {
            requireActivity().startActivity<SignUpActivity>("type" to SignInActivity.TYPE_ORDER)
        }
        view.layoutCustomerNotSigned.findViewById<TextView>(R.id.tvSignIn).setOnClickListener {
            requireActivity().startActivity<SignInActivity>("type" to SignInActivity.TYPE_ORDER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are acted on only when an Intent came back; a result with null data is ignored
        // entirely.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                ADD_ADDRESS_CODE -> {
                    // The address arrives as JSON and is parsed with Gson into MyAddress; when the
                    // extra is missing, "{}" is parsed in its place.
                    val address =
                        Gson().fromJson(data.extras?.getString("address", "{}")!!, MyAddress::class.java)
                    ActualOrder.actual.address = address
                    AppSharedPreferences.storeOrder()
                    requireView().llAddresses.setUp()
                    requireView().llShipmentMethods.setUpDeliveryHomeMethodMessage()
                    isFormValid(requireView())
                }
                ADD_CARD_CODE -> {
                    val card =
                        Gson().fromJson(data.extras?.getString("card", "{}")!!, CreditCard::class.java)
                    // A newly added card switches the order to tarjeta_clic rather than tarjeta,
                    // so isFormValid's card-form check, which covers tarjeta only, does not apply.
                    ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_clic
                    ActualOrder.actual.creditCard = card
                    AppSharedPreferences.storeOrder()
                    requireView().llPaymentMethods.setUpActualPaymentMethod()
                    isFormValid(requireView())
                }
                ProductViewHolder.CROSS_REQUEST, ProductViewHolder.MODIFIER_REQUEST -> { // refresca los productos del carrito
                    actualOrderAdapter.products = ActualOrder.actual.distinctProducts!!
                    actualOrderAdapter.notifyDataSetChanged()
                    lastWatchProductsAdapter.notifyDataSetChanged()
                    setPrices(requireView())
                }
                PAYMENT_CODE -> { // pago completado
                    NavigationExtensions.OPEN_MENU = true
                    activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav)?.selectedItemId = R.id.menu
                    tabOrderFragment?.loadProductResponseFragment()
                }
                PAYMENT_WITH_NON_SAVED_CARD -> { // vuelve a abrir el pago
                    startActivityForResult<PaymentActivity>(
                        PAYMENT_CODE,
                        "type" to PAYMENT_WITH_NON_SAVED_CARD
                    )
                }
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            when (requestCode) {
                ADD_CARD_CODE -> {
                    requireView().llPaymentMethods.setUpActualPaymentMethod()
                }
                PAYMENT_CODE -> {
                    // A payment error rebuilds the cart-rule rows from the order, unchecks the
                    // terms so they must be accepted again, and recomputes; any other cancel just
                    // drops the card from the order.
                    if (data.extras?.getBoolean("error") == true) {
                        view!!.llCartRuleContainer.removeAllViews()
                        setCartRules(requireView())
                        requireView().cbTermsAndConditions.isChecked = false
                        isTermsChecked = false
                        comprobePaymentPrice()
                        isFormValid(requireView())
                        setPrices(requireView())
                    } else {
                        ActualOrder.actual.creditCard = null
                    }
                }
            }
        }
    }

    /**
     * Choosing delivery enables the address picker, then the cash check, prices and validation run
     * again, since shipping affects both.
     */
    fun onShipmentMethodHomeClicked() {
        view!!.llAddresses.enable()
        comprobePaymentPrice()
        setPrices(requireView())
        isFormValid(requireView())
    }

    /**
     * Choosing pickup disables the address picker and runs the same follow-up steps as delivery.
     */
    fun onShipmentMethodRestaurantClicked() {
        view!!.llAddresses.disable()
        comprobePaymentPrice()
        setPrices(requireView())
        isFormValid(requireView())
    }

    fun refreshDeliveryTime(){
        view!!.llShipmentMethods.setUpDeliveryHomeMethodMessage()
    }

    /**
     * The payment layout's cash check runs with null here, whereas the cart-rule removal path
     * passes the typed amount.
     */
    fun comprobePaymentPrice() {
        view!!.llPaymentMethods.comprobeCash(null)
    }

}
