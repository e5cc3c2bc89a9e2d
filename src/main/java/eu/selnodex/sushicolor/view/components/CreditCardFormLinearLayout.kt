package eu.selnodex.sushicolor.view.components

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.CreditCard

import java.util.Calendar

/**
 * New-card form (number, month, year, CVC). The validator set with setValidator is told each time
 * the typed data turns valid or invalid; setting it does not call it, because the hosts assign
 * their own state only after construction.
 */
class CreditCardFormLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface ICreditCardFormValid {
        fun onValidForm()
        fun onInvalidForm()
    }

    private var validator: ICreditCardFormValid? = null

    /**
     * The empty form starts invalid, so only a change to valid (and back) is reported.
     */
    private var valid = false

    private val etCardNumber: EditText
    private val etCardMonth: EditText
    private val etCardYear: EditText
    private val etCardCvc: EditText

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.credit_card_form_linear_layout, this, true)
        etCardNumber = findViewById(R.id.etCardNumber)
        etCardMonth = findViewById(R.id.etCardMonth)
        etCardYear = findViewById(R.id.etCardYear)
        etCardCvc = findViewById(R.id.etCardCvc)

        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkForm()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        etCardNumber.addTextChangedListener(watcher)
        etCardMonth.addTextChangedListener(watcher)
        etCardYear.addTextChangedListener(watcher)
        etCardCvc.addTextChangedListener(watcher)
    }

    fun setValidator(v: ICreditCardFormValid) {
        validator = v
    }

    /**
     * The card as typed: the number's digits, the month, the year in four digits (a two-digit
     * year counts as 20xx) and the CVC. A field that does not parse gives 0.
     */
    fun getCard(): CreditCard {
        val number = digitsOf(etCardNumber.text.toString())
        val card = CreditCard()
        card.number = number
        card.month = etCardMonth.text.toString().trim().toIntOrNull() ?: 0
        card.year = fullYear(etCardYear.text.toString()) ?: 0
        card.cvc = etCardCvc.text.toString().trim().toIntOrNull() ?: 0
        return card
    }

    fun isFormValid(): Boolean {
        val number = digitsOf(etCardNumber.text.toString())
        val month = etCardMonth.text.toString().trim().toIntOrNull()
        val year = fullYear(etCardYear.text.toString())
        val cvc = etCardCvc.text.toString().trim()

        if (number.length !in 13..19 || !passesLuhn(number)) return false
        if (month == null || month !in 1..12) return false
        if (year == null) return false
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        val thisMonth = now.get(Calendar.MONTH) + 1
        // A card stays valid through the last day of its expiry month.
        if (year < thisYear || (year == thisYear && month < thisMonth)) return false
        if (cvc.length !in 3..4 || !cvc.all { it in '0'..'9' }) return false
        return true
    }

    private fun checkForm() {
        val nowValid = isFormValid()
        if (nowValid != valid) {
            valid = nowValid
            if (nowValid) validator?.onValidForm() else validator?.onInvalidForm()
        }
    }

    /**
     * Spaces and dashes typed between the groups of digits are dropped.
     */
    private fun digitsOf(text: String): String = text.filter { it in '0'..'9' }

    /**
     * "27" gives 2027 and "2027" gives 2027; any other input gives null.
     */
    private fun fullYear(text: String): Int? {
        val year = text.trim()
        if (!year.all { it in '0'..'9' }) return null
        return when (year.length) {
            2 -> 2000 + year.toInt()
            4 -> year.toInt()
            else -> null
        }
    }

    private fun passesLuhn(number: String): Boolean {
        var sum = 0
        var doubleDigit = false
        for (i in number.length - 1 downTo 0) {
            var digit = number[i] - '0'
            if (doubleDigit) {
                digit *= 2
                if (digit > 9) digit -= 9
            }
            sum += digit
            doubleDigit = !doubleDigit
        }
        return sum % 10 == 0
    }
}
