/*
 * Shows the payment-method choices for the city order screen and keeps them in step with the
 * shared `ActualOrder.actual`. It inflates its layout and reflects the order's current method in
 * the radio buttons. It also lists `Customer.actual.creditCards` as tappable rows, where a green
 * border marks the selected card. Each choice writes the method (and, for one-click, the card)
 * into the order, persists it with `AppSharedPreferences.storeOrder`, and asks `fragment` to
 * revalidate. The embedded card form `llCard` reports back through `onValidForm`/`onInvalidForm`.
 * `fragment` must be assigned before any click handler or animation-end callback runs, because
 * every one of them reads it.
 */
package eu.selnodex.sushicolor.view.sushicolorcity.menu_fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.view.activities.card.CreditCardFormActivity
import eu.selnodex.sushicolor.view.components.CreditCardFormLinearLayout
import eu.selnodex.sushicolor.view.sushicolorcity.order_fragment.CityActualOrderFragment
import eu.selnodex.sushicolor.view.tools.goneAnimation
import eu.selnodex.sushicolor.view.tools.visibleAnimation

import kotlinx.android.synthetic.main._item_card.view.*
import kotlinx.android.synthetic.main.city_payment_linear_layout.view.*

import org.jetbrains.anko.support.v4.startActivityForResult

class CityPaymentLinearLayout(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), CreditCardFormLinearLayout.ICreditCardFormValid {
    /**
     * Inflating with attachToRoot set to true returns the root, so this refers to this layout
     * itself.
     */
    var container: View
    /**
     * Set by the owning fragment after construction. Click handlers, animation callbacks and the
     * card form's validity callbacks all dereference it.
     */
    lateinit var fragment: CityActualOrderFragment

    /**
     * Inflation must come first, because the synthetic view properties used by the setup calls
     * resolve children of the inflated layout.
     */
    init {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        container = inflater.inflate(R.layout.city_payment_linear_layout, this, true)

        setUpActualPaymentMethod()
        setUpClickEvents()
        setUpCashValidation()
    }

    private fun setUpClickEvents() {
        rbPurchasePaymentOneClick.setOnClickListener {
            hideCardFormLayout()
            // Reselects the order's card if the customer still has it, otherwise falls back to the
            // first saved card. For example, with saved ids [7, 9] and order card 9, index is 1,
            // so row 1 is highlighted and card 9 is kept.
            if (Customer.actual.creditCards.isNotEmpty()) {
                val index =
                    Customer.actual.creditCards.indexOfFirst { it.id == ActualOrder.actual.creditCard?.id }
                // Row positions match list positions, because `setUpActualPaymentMethod` adds
                // exactly one row per card in list order.
                if (index != -1) {
                    (llCreditCards
                        ?.getChildAt(Customer.actual.creditCards.indexOfFirst { it.id == ActualOrder.actual.creditCard?.id })
                            as LinearLayout)
                        .getChildAt(0)
                        .background =
                        resources.getDrawable(R.drawable.shadow_w_round_border_green)
                    ActualOrder.actual.creditCard = Customer.actual.creditCards[index]

                } else {
                    // No card of the order matches: select the first saved card
                    (container.llCreditCards.getChildAt(0) as LinearLayout).getChildAt(0).background =
                        resources.getDrawable(R.drawable.shadow_w_round_border_green)
                    ActualOrder.actual.creditCard = Customer.actual.creditCards[0]
                }
                ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_clic
            } else {
                // With no saved card, the card form opens under ADD_CARD_CODE; the fragment
                // handles the result.
                fragment.startActivityForResult<CreditCardFormActivity>(CityActualOrderFragment.ADD_CARD_CODE)
            }
            // Runs in both branches. When the card form was opened instead, the payment method is
            // left unchanged here.
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }
        rbPurchasePaymentCreditCard.setOnClickListener {

            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta
            // The method is set at once, but deselecting rows and persisting wait until the form
            // has finished appearing. Validation runs both now and again at the end of the
            // animation.
            visibleAnimation(llCard, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    llCard.visibility = View.VISIBLE
                    removeSelectedCard()
                    fragment.isFormValid(fragment.requireView())
                    AppSharedPreferences.storeOrder()
                }
            })
            fragment.isFormValid(fragment.requireView())
        }
        // PayPal and cash behave the same way: hide the card form, clear any row highlight,
        // persist, then revalidate.
        rbPurchasePaymentPaypal.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.paypal
            hideCardFormLayout()
            removeSelectedCard()
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }
        rbCashOrCard.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.local
            hideCardFormLayout()
            removeSelectedCard()
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }
    }

    /**
     * Rebuilds the card rows from scratch each time. Clearing them first keeps repeated calls from
     * duplicating rows.
     */
    fun setUpActualPaymentMethod() {
        llCreditCards.removeAllViews()
        // An unknown or null method checks no radio button and leaves `llCard` visibility as it
        // is.
        when (ActualOrder.actual.paymentMethod) {
            PAYMENTMETHOD.tarjeta_clic -> {
                llCard.visibility = View.GONE
                rbPurchasePaymentOneClick.isChecked = true
            }
            PAYMENTMETHOD.tarjeta -> {
                visibleAnimation(llCard, object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        llCard.visibility = View.VISIBLE
                        removeSelectedCard()
                        fragment.isFormValid(fragment.view)
                    }
                })
                rbPurchasePaymentCreditCard.isChecked = true
            }
            PAYMENTMETHOD.paypal -> {
                llCard.visibility = View.GONE
                rbPurchasePaymentPaypal.isChecked = true
            }
            PAYMENTMETHOD.local -> {
                llCard.visibility = View.GONE
                rbCashOrCard.isChecked = true
            }
            else -> {
            }
        }

        if (Customer.actual.creditCards.isNotEmpty()) {
            llCreditCards.visibility = View.VISIBLE
            Customer.actual.creditCards.forEach { creditCard ->
                addCreditCardLayout(creditCard, llCreditCards)
            }
            // Marks the first row with a plain colour when the order has no card yet. This applies
            // only while the method is one-click, since the next step resets every row otherwise.
            if (ActualOrder.actual.creditCard == null)
                (llCreditCards.getChildAt(0) as LinearLayout).getChildAt(0)
                    .setBackgroundColor(resources.getColor(R.color.verde))
        }
        // For any method other than one-click, no row may look selected. For example, with PayPal
        // and a null card, row 0 is coloured and then reset to the white border here.
        if(ActualOrder.actual.paymentMethod != PAYMENTMETHOD.tarjeta_clic)
            removeSelectedCard()
        tvAddCreditCard.setOnClickListener {
            fragment.startActivityForResult<CreditCardFormActivity>(CityActualOrderFragment.ADD_CARD_CODE)
        }

    }

    /**
     * Returns the child count after adding, which is the new row's 1-based position. The call in
     * `setUpActualPaymentMethod` ignores it.
     */
    private fun addCreditCardLayout(
        creditCard: CreditCard,
        ll: LinearLayout
    ): Int {
        val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = vi.inflate(R.layout._item_card, null)

        // Known brands map to their own icon; any other value gets the generic icon.
        view.ivBrand.setImageDrawable(
            when {
                creditCard.brand == CreditCard.MASTERCARD -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_mastercard,
                    null
                )
                creditCard.brand == CreditCard.VISA -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_visa,
                    null
                )
                creditCard.brand == CreditCard.AMERICAN_EXPRESS -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_amex,
                    null
                )
                creditCard.brand == CreditCard.JCB -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_jcb,
                    null
                )
                creditCard.brand == CreditCard.DINNERS_CLUB -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_diners_club,
                    null
                )
                creditCard.brand == CreditCard.DISCOVER -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_discover,
                    null
                )
                creditCard.brand == CreditCard.UNION_PAY -> ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_unionpay,
                    null
                )
                else -> ResourcesCompat.getDrawable(resources, R.drawable.ic_general, null)
            }
        )
        view.tvLast4.text = context.getString(
            R.string._item_card_last4,
            creditCard.number.toString()
        )
        // Keeps the 3rd and 4th characters of the year, so month 3 and year 2027 give "3/27", with
        // no zero padding on the month. A year string shorter than four characters makes
        // `substring` throw.
        view.tvExpiration.text = "${creditCard.month}/${creditCard.year.toString().substring(2, 4)}"
        view.tvForgotCard.visibility = View.GONE
        // Tapping a row switches the order to one-click with this card. All highlights are cleared
        // before this row is marked, so the clear does not wipe the new selection.
        view.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_clic
            ActualOrder.actual.creditCard = creditCard
            AppSharedPreferences.storeOrder()
            rbPurchasePaymentOneClick.isChecked = true
            removeSelectedCard()
            hideCardFormLayout()
            (view as LinearLayout).getChildAt(0).background =
                ResourcesCompat.getDrawable(resources, R.drawable.shadow_w_round_border_green, null)
        }
        // On build, a row starts highlighted only if it is the order's card and the method is
        // one-click.
        if (ActualOrder.actual.creditCard?.id == creditCard.id && ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta_clic)
            (view as LinearLayout).getChildAt(0).background =
                ResourcesCompat.getDrawable(resources, R.drawable.shadow_w_round_border_green, null)
        ll.addView(view)
        return ll.childCount
    }

    /**
     * Assumes every row root is a `LinearLayout` whose first child carries the border. It resets
     * each one to the white border.
     */
    internal fun removeSelectedCard() {
        for (i in 0 until llCreditCards.childCount) {
            (llCreditCards?.getChildAt(i) as LinearLayout).getChildAt(0).background =
                ResourcesCompat.getDrawable(resources, R.drawable.shadow_w_round_border_white, null)
        }
    }

    /**
     * The view is set to GONE only when the animation ends, so it stays laid out while animating.
     */
    private fun hideCardFormLayout() {
        goneAnimation(llCard, object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                llCard.visibility = View.GONE
            }
        })
    }

    /**
     * Registers this view as the card form's validity listener, so the two overrides below receive
     * its results.
     */
    private fun setUpCashValidation() {
        llCard.setValidator(this)
    }

    /**
     * Records the card form's state on the fragment before recomputing overall validity, because
     * `isFormValid` may read that flag.
     */
    override fun onValidForm() {
        fragment.validCardForm = true
        fragment.isFormValid(fragment.requireView())
    }

    override fun onInvalidForm() {
        fragment.validCardForm = false
        fragment.isFormValid(fragment.requireView())
    }

    /**
     * Delegates to the card form, returning whatever `llCard` currently holds.
     */
    fun getCard(): CreditCard =
        llCard.getCard()

}
