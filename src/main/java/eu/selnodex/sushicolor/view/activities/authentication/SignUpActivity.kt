/*
 * Sign-up screen that checks the email and password as they are typed and keeps one flag for each
 * field; updateSendButton combines the two flags to show either the disabled or the enabled send
 * label. onSendEnabledClicked shows a loader and sends the email, phone and password through
 * CustomerRepository.signUp. A null result means success: the stored category choice is cleared
 * and MainActivity starts as a new task, carrying the "type" extra read in onCreate. Any other
 * result is shown as errors, and the send label comes back.
 */
package eu.selnodex.sushicolor.view.activities.authentication

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.MainActivity
import eu.selnodex.sushicolor.view.fragments.menu_fragment.CategoriesListFragment
import eu.selnodex.sushicolor.view.tools.showErrors
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import kotlinx.android.synthetic.main.activity_sign_up.*
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

class SignUpActivity : AppCompatActivity() {

    /**
     * Read from the launching intent in onCreate and only handed on, unchanged, to MainActivity
     * after a successful sign-up.
     */
    private var type: Int = 0

    /**
     * Both flags start false, and the watchers run only on a change, so the send button stays
     * disabled until each field has been edited into a valid value.
     */
    private var validEmail = false
    private var validPasword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        this.window.statusBarColor = Color.TRANSPARENT
        this.window.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_textura_multicolor, theme))

        if (intent.hasExtra("type")) {
            intent.extras!!.run {
                // Defaults to 0 when the extra is absent. TYPE_ORDER (1) returns to the order tab
                // after signing up.
                type = getInt("type", 0)
            }
        }

        setUpFormValidations()
    }

    private fun setUpFormValidations() {
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s.toString().run {
                    // The field is first assumed valid; each failing check then clears the flag
                    // and sets that check's error on the field. For example, "a@b" is not empty
                    // but fails the EMAIL_ADDRESS pattern.
                    validEmail = true

                    if (isEmpty()) {
                        etEmail.error = getString(R.string.activity_sign_up_email_empty)
                        validEmail = false
                    } else if (!Patterns.EMAIL_ADDRESS.toRegex().matches(this)) {
                        etEmail.error = getString(R.string.activity_sign_up_email_invalid)
                        validEmail = false
                    }

                    // Called on every keystroke, so an edit to one field enables the button only
                    // if the other field's flag is already true.
                    updateSendButton()
                }
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s.toString().run {
                    validPasword = true

                    // A new password needs at least five characters.
                    if (isEmpty()) {
                        etPassword.error = getString(R.string.activity_sign_up_password_empty)
                        validPasword = false
                    } else if (length < 5) {
                        etPassword.error = getString(R.string.activity_sign_up_five_chars)
                        validPasword = false
                    }

                    updateSendButton()
                }
            }
        })
    }

    /**
     * The phone is not checked here; the server reports a wrong one through its errors.
     */
    private fun updateSendButton() : Boolean {
        return if (validEmail && validPasword) {
            tvSendDisabled.visibility = View.GONE
            tvSendEnabled.visibility = View.VISIBLE
            true
        } else {
            tvSendDisabled.visibility = View.VISIBLE
            tvSendEnabled.visibility = View.GONE
            false
        }
    }

    fun onSendEnabledClicked(view: View) {
        startLoader(ivLoader)
        // With the enabled label hidden, a second send cannot start while the request runs. Only
        // the failure branch shows the label again, because success replaces this activity.
        tvSendEnabled.visibility = View.GONE

        CustomerRepository(context = this@SignUpActivity)
            .signUp(etEmail.text.toString(), etPhone.text.toString(), etPassword.text.toString())
        { customer : Customer?, result ->

            if (result == null) {
                // These static fields outlive the activities, so they are cleared before
                // MainActivity starts afresh.
                CategoriesListFragment.oldCategoryId = null
                CategoriesListFragment.oldSubCategoryId = null
                // clearTask with newTask removes this activity and everything beneath it from the
                // back stack; "type" 1 makes MainActivity open the order tab.
                startActivity(intentFor<MainActivity>("type" to type).clearTask().newTask())
            } else {
                showErrors(result, this@SignUpActivity)

                tvSendEnabled.visibility = View.VISIBLE
            }

            // Runs after both outcomes, stopping the loader that onSendEnabledClicked started.
            stopLoader(ivLoader)
        }
    }
}
