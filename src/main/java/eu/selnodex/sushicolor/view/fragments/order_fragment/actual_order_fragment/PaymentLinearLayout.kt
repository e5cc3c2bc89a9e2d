/*
 * Lets the user pick how the current order is paid, and writes each choice straight into the
 * shared ActualOrder.actual before saving it with AppSharedPreferences.storeOrder. Radio buttons,
 * saved-card rows and the cash amount field each update the order. They then show or hide the card
 * form (llCard), reset or set the saved-card highlights, and ask the owning fragment to revalidate
 * through isFormValid. The card form reports its own validity back through the
 * ICreditCardFormValid callbacks, which set the fragment's validCardForm flag. The fragment field
 * must be assigned before any listener, text change or animation callback fires, because all of
 * them call into it.
 */
package eu.selnodex.sushicolor.view.fragments.order_fragment.actual_order_fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.ActualOrder
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.PAYMENTMETHOD
import eu.selnodex.sushicolor.services.android.AppSharedPreferences
import eu.selnodex.sushicolor.view.activities.authentication.SignInActivity
import eu.selnodex.sushicolor.view.activities.authentication.SignUpActivity
import eu.selnodex.sushicolor.view.activities.card.CreditCardFormActivity
import eu.selnodex.sushicolor.view.components.CreditCardFormLinearLayout
import eu.selnodex.sushicolor.view.tools.goneAnimation
import eu.selnodex.sushicolor.view.tools.visibleAnimation

import kotlinx.android.synthetic.main.dialog_need_account.*
import kotlinx.android.synthetic.main.payment_linear_layout.view.*

import org.jetbrains.anko.layoutInflater
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

class PaymentLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), CreditCardFormLinearLayout.ICreditCardFormValid {

    /**
     * Owning fragment. Being lateinit, any handler that reaches it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragment: ActualOrderFragment
    /**
     * inflate with a root and attachToRoot true returns that root, so this is the layout itself;
     * it is used for the findViewById lookup of llCreditCards.
     */
    var container : View

    /**
     * Inflation has to come first, because the setup calls below read the inflated child views
     * (radio buttons, llCard, llCreditCards, editText).
     */
    init {
        this.orientation = LinearLayout.VERTICAL
        val layoutInflater : LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        container = layoutInflater.inflate(R.layout.payment_linear_layout, this, true)

        setUpActualPaymentMethod()
        setUpClickEvents()
        setUpCashValidation()

    }

    /**
     * The cash button is unchecked by hand in every other handler, and the cash handler clears
     * rgPurchase in turn, so at most one option appears chosen across the two.
     */
    private fun setUpClickEvents() {
        rbPurchasePaymentOneClick.setOnClickListener {
            hideCardFormLayout()
            rbPurchasePaymentCash.isChecked = false
            // Guests (id 0) are asked to sign in or sign up before using saved cards
            if(Customer.actual.id == 0){
                val needAccountAlert : View = context.layoutInflater.inflate(R.layout.dialog_need_account, null)
                val alert : AlertDialog = AlertDialog.Builder(context).setView(needAccountAlert).setCancelable(true).show()
                alert.window!!.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.WHITE), 56))
                with(alert) {
                    tvSignIn.setOnClickListener {
                        this.dismiss()
                        this@PaymentLinearLayout.context.startActivity<SignInActivity>()
                    }
                    tvSignUp.setOnClickListener {
                        this.dismiss()
                        this@PaymentLinearLayout.context.startActivity<SignUpActivity>()
                    }
                    tvDismiss.setOnClickListener {
                        this.dismiss()
                    }
                }
                // The choice moves to the card form, as a tap on its radio button does.
                rbPurchasePaymentCreditCard.performClick()
            }
            else if(Customer.actual.creditCards.isNotEmpty()){
                // Position of the order's current card among the saved cards; -1 when the order's
                // card is not one of them.
                val index : Int = Customer.actual.creditCards.indexOfFirst { it.id == ActualOrder.actual.creditCard?.id }
                // When found, that row gets the green border and the order is pointed at the
                // customer's own card object.
                if(index != -1){
                    (llCreditCards?.getChildAt(Customer.actual.creditCards.indexOfFirst { it.id == ActualOrder.actual.creditCard?.id }) as LinearLayout).getChildAt(0).background = resources.getDrawable(R.drawable.shadow_w_round_border_green)
                    ActualOrder.actual.creditCard = Customer.actual.creditCards[index]
                }
                else{
                    ((container.findViewById<LinearLayout>(R.id.llCreditCards)).getChildAt(0) as LinearLayout).getChildAt(0).background = resources.getDrawable(R.drawable.shadow_w_round_border_green)
                    // Otherwise the first saved card is chosen. For example, with saved cards [A,
                    // B] and an order card that matches neither, index is -1 and A is selected and
                    // highlighted.
                    ActualOrder.actual.creditCard = Customer.actual.creditCards[0]
                }
                ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_clic
            }
            else{
                // No saved cards: opens the card form, and its result reaches the fragment with
                // ADD_CARD_CODE.
                fragment.startActivityForResult<CreditCardFormActivity>(ActualOrderFragment.ADD_CARD_CODE)
            }
            // Saving and revalidating run for all three branches, including the guest branch after
            // the sign-in dialog is shown.
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }
        // The method is set at once, but unchecking cash, clearing highlights and saving wait
        // until the reveal animation ends; isFormValid runs both now and again at the end.
        rbPurchasePaymentCreditCard.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta
            visibleAnimation(llCard, object : AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    llCard.visibility = View.VISIBLE
                    rbPurchasePaymentCash.isChecked = false
                    removeSelectedCard()
                    fragment.isFormValid(fragment.requireView())
                    AppSharedPreferences.storeOrder()
                }
            })
            fragment.isFormValid(fragment.requireView())

        }
        // PayPal and pay-by-card-at-home follow the same steps: hide the form, uncheck cash, clear
        // saved-card highlights, save, revalidate.
        rbPurchasePaymentPaypal.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.paypal
            hideCardFormLayout()
            rbPurchasePaymentCash.isChecked = false
            removeSelectedCard()
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }
        rbPurchasePaymentCreditCardHome.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_casa
            hideCardFormLayout()
            rbPurchasePaymentCash.isChecked = false
            removeSelectedCard()
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }
        // Cash clears the whole rgPurchase group, because the cash button is handled separately
        // from that group.
        rbPurchasePaymentCash.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.efectivo
            hideCardFormLayout()
            rgPurchase.clearCheck()
            removeSelectedCard()
            AppSharedPreferences.storeOrder()
            fragment.isFormValid(fragment.requireView())
        }

        rbPurchasePaymentCash.text = context.getString(R.string.fragment_order_purchase_mode_cash)
    }

    /**
     * Restores the radio state from the order's stored paymentMethod and rebuilds the saved-card
     * rows. removeAllViews runs first so that calling it again does not duplicate rows.
     */
    fun setUpActualPaymentMethod(){
        llCreditCards.removeAllViews()
        when(ActualOrder.actual.paymentMethod){
            PAYMENTMETHOD.tarjeta_clic -> {
                llCard.visibility = View.GONE
                rbPurchasePaymentOneClick.isChecked = true
            }
            // Reveals the card form; its end callback uses the nullable fragment.view rather than
            // requireView.
            PAYMENTMETHOD.tarjeta -> {
                visibleAnimation(llCard, object : AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        llCard.visibility = View.VISIBLE
                        rbPurchasePaymentCash.isChecked = false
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
            PAYMENTMETHOD.tarjeta_casa -> {
                llCard.visibility = View.GONE
                rbPurchasePaymentCreditCardHome.isChecked = true
            }
            // Cash unchecks every other option explicitly and checks only the cash button.
            PAYMENTMETHOD.efectivo -> {
                llCard.visibility = View.GONE
                rbPurchasePaymentOneClick.isChecked = false
                rbPurchasePaymentCreditCard.isChecked = false
                rbPurchasePaymentPaypal.isChecked = false
                rbPurchasePaymentCreditCardHome.isChecked = false
                rbPurchasePaymentCash.isChecked = true
            }
            // The local method changes no radio state.
            PAYMENTMETHOD.local -> {}
        }
        // One row is added per saved card. If the order has no card yet, the first row's inner
        // view gets the verde colour.
        if(Customer.actual.creditCards.isNotEmpty()){
            llCreditCards.visibility = LinearLayout.VISIBLE
            for(creditCard in Customer.actual.creditCards){
                addCreditCardLayout(creditCard, llCreditCards)
            }
            if(ActualOrder.actual.creditCard == null){
                (llCreditCards.getChildAt(0) as LinearLayout).getChildAt(0).setBackgroundColor(resources.getColor(R.color.verde))
            }
        }
        // Highlights only apply to one-click payment. With any other method, every row is reset to
        // the white border, even one whose card matches the order's card.
        if(ActualOrder.actual.paymentMethod != PAYMENTMETHOD.tarjeta_clic){
            removeSelectedCard()
        }
        // Set on every call; each call replaces the previous listener.
        tvAddCreditCard.setOnClickListener {
            fragment.startActivityForResult<CreditCardFormActivity>(ActualOrderFragment.ADD_CARD_CODE)
        }
    }

    /**
     * Inflates one _item_card row, fills in the brand icon (unlisted brands fall back to
     * ic_general), last-digits text and expiry, then appends it to ll. Returns the child count
     * after adding, i.e. the row's 1-based position.
     */
    private fun addCreditCardLayout(creditCard: CreditCard, ll: LinearLayout) : Int {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout._item_card, null)
        view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(when(creditCard.brand) {
            CreditCard.MASTERCARD -> ResourcesCompat.getDrawable(resources, R.drawable.ic_mastercard, null)
            CreditCard.VISA -> ResourcesCompat.getDrawable(resources, R.drawable.ic_visa, null)
            CreditCard.AMERICAN_EXPRESS -> ResourcesCompat.getDrawable(resources, R.drawable.ic_amex, null)
            CreditCard.JCB -> ResourcesCompat.getDrawable(resources, R.drawable.ic_jcb, null)
            CreditCard.DINNERS_CLUB -> ResourcesCompat.getDrawable(resources, R.drawable.ic_diners_club, null)
            CreditCard.DISCOVER -> ResourcesCompat.getDrawable(resources, R.drawable.ic_discover, null)
            CreditCard.UNION_PAY -> ResourcesCompat.getDrawable(resources, R.drawable.ic_unionpay, null)
            else -> ResourcesCompat.getDrawable(resources, R.drawable.ic_general, null)
        })
        view.findViewById<TextView>(R.id.tvLast4).text = context.getString(R.string._item_card_last4, creditCard.number.toString())
        // Shows month/two-digit year by taking characters 2 and 3 of the year, so a four-digit
        // year keeps its last two digits. A year shorter than four digits makes substring throw.
        view.findViewById<TextView>(R.id.tvExpiration).text = "${creditCard.month}/${creditCard.year.toString().substring(2, 4)}"
        view.findViewById<TextView>(R.id.tvForgotCard).visibility = View.GONE
        // A tap selects one-click payment with this card. All highlights are cleared before this
        // row is highlighted; in the reverse order, removeSelectedCard would wipe the new
        // highlight.
        view.setOnClickListener {
            ActualOrder.actual.paymentMethod = PAYMENTMETHOD.tarjeta_clic
            ActualOrder.actual.creditCard = creditCard
            AppSharedPreferences.storeOrder()
            rbPurchasePaymentOneClick.isChecked = true
            removeSelectedCard()
            (view as LinearLayout).getChildAt(0).background = ResourcesCompat.getDrawable(resources, R.drawable.shadow_w_round_border_green, null)
            hideCardFormLayout()
            rbPurchasePaymentCash.isChecked = false
            fragment.isFormValid(fragment.requireView())
        }
        // At build time, a row is highlighted only if it is the order's card and the method is
        // one-click.
        if(ActualOrder.actual.creditCard?.id == creditCard.id && ActualOrder.actual.paymentMethod == PAYMENTMETHOD.tarjeta_clic){
            (view as LinearLayout).getChildAt(0).background = ResourcesCompat.getDrawable(resources, R.drawable.shadow_w_round_border_green, null)
        }
        ll.addView(view)
        return ll.childCount
    }

    /**
     * Registers this view as llCard's validator and rechecks the cash amount on every text change
     * in editText.
     */
    private fun setUpCashValidation(){
        llCard.setValidator(this)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                comprobeCash(s.toString())
            }
        })
    }

    /**
     * With no argument, it reads editText. The amount is valid when it is at least the order
     * total: with a total of 18.5, "20" is valid and 20 is stored as the order's cash. Input such
     * as "" or "abc" fails toFloat, marks the amount invalid and leaves the stored cash unchanged.
     */
    fun comprobeCash(cashString: String? = null){
        try {
            val cash = (cashString ?: editText.text.toString()).toFloat()
            fragment.validCashPrice = cash >= ActualOrder.actual.totalFloat
            ActualOrder.actual.cash = cash
        }catch (e: Exception){
            fragment.validCashPrice = false
        }
        fragment.isFormValid(fragment.requireView())
    }

    /**
     * Resets the inner view of every row to the white border; each row is cast to LinearLayout, as
     * addCreditCardLayout inflates it.
     */
    internal fun removeSelectedCard(){
        for(i in 0 until llCreditCards.childCount){
            (llCreditCards?.getChildAt(i) as LinearLayout).getChildAt(0).background = ResourcesCompat.getDrawable(resources, R.drawable.shadow_w_round_border_white, null)
        }
    }

    /**
     * Animates the card form out; GONE is set only once the animation ends.
     */
    internal fun hideCardFormLayout(){
        goneAnimation(llCard, object : AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                llCard.visibility = View.GONE
            }
        })
    }

    /**
     * Called by llCard when its fields become valid.
     */
    override fun onValidForm() {
        fragment.validCardForm = true
        fragment.isFormValid(fragment.requireView())
    }

    /**
     * Called by llCard when its fields become invalid.
     */
    override fun onInvalidForm() {
        fragment.validCardForm = false
        fragment.isFormValid(fragment.requireView())
    }

    /**
     * Returns the card built by the card form.
     */
    fun getCard() : CreditCard {
        return llCard.getCard()
    }
}
