/*
 * Signs a customer in with an email address or phone number plus a password. Two TextWatchers
 * check the fields on every change and store the results in validEmailOrPhone and validPasword.
 * updateSendButton shows the enabled send view only when both are true. onSendEnabledClicked
 * passes both values to CustomerRepository.signIn and, on success, restarts into MainActivity
 * carrying the type extra read in onCreate. onForgotPasswordClicked opens ForgotPasswordActivity.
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
import kotlinx.android.synthetic.main.activity_sign_in.*
import org.jetbrains.anko.clearTask
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask
import org.jetbrains.anko.startActivity

class SignInActivity : AppCompatActivity() {

    /**
     * Read from the launching intent's "type" extra and forwarded unchanged to MainActivity. It
     * stays 0 when the extra is absent.
     */
    private var type: Int = 0

    private var validEmailOrPhone = false
    private var validPasword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        this.window.statusBarColor = Color.TRANSPARENT
        // With a transparent status bar, the textured window background shows behind it.
        this.window.setBackgroundDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_textura_multicolor, theme))

        if (intent.hasExtra("type")) {
            intent.extras!!.run {
                type = getInt("type", 0)
            }
        }

        setUpFormValidations()
    }

    private fun setUpFormValidations() {
        etEmailOrPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s.toString().run {
                    // The field is assumed valid first and whichever check fails clears the flag.
                    validEmailOrPhone = true

                    if (isEmpty()) {
                        etEmailOrPhone.error = getString(R.string.activity_login_email_phone_empty)
                        validEmailOrPhone = false
                    } else {
                        // Input that parses as a Long is treated as a phone number and must be at
                        // least 9 characters long, so "12345678" is rejected and "123456789" is
                        // accepted. Anything that does not parse goes to the email pattern check,
                        // including a digit string too long for a Long. A 20-digit number
                        // therefore fails as an email and is rejected.
                        try {
                            this.toLong()

                            if (this.length < 9) {
                                etEmailOrPhone.error =
                                    getString(R.string.activity_login_email_phone_invalid)
                                validEmailOrPhone = false
                            }
                        } catch (e: NumberFormatException) {
                            if (!Patterns.EMAIL_ADDRESS.toRegex().matches(this)) {
                                etEmailOrPhone.error =
                                    getString(R.string.activity_login_email_phone_invalid)
                                validEmailOrPhone = false
                            }
                        }
                    }

                    updateSendButton()
                }
            }
        })

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s.toString().run {
                    // The password is only checked for being non-empty; any other content passes.
                    validPasword = true

                    if (isEmpty()) {
                        etPassword.error = getString(R.string.activity_sign_up_password_empty)
                        validPasword = false
                    }

                    updateSendButton()
                }
            }
        })
    }

    private fun updateSendButton() : Boolean {
        // Both fields must have passed their checks. Each watcher calls this, so the button always
        // reflects the latest state of both fields.
        return if (validEmailOrPhone && validPasword) {
            tvSendDisabled.visibility = View.GONE
            tvSendEnabled.visibility = View.VISIBLE
            true
        } else {
            tvSendDisabled.visibility = View.VISIBLE
            tvSendEnabled.visibility = View.GONE
            false
        }
    }

    /**
     * The enabled send view is hidden during the request so it cannot be sent twice. On failure it
     * is shown again; on success it stays hidden while the task is replaced.
     */
    fun onSendEnabledClicked(view: View) {
        startLoader(ivLoader)
        tvSendEnabled.visibility = View.GONE

        CustomerRepository(context = this@SignInActivity)
            .signIn(etEmailOrPhone.text.toString(), etPassword.text.toString())
        { customer : Customer?, result ->

            if (result == null) {
                // Resets the category and subcategory ids held statically on
                // CategoriesListFragment before MainActivity is started.
                CategoriesListFragment.oldCategoryId = null
                CategoriesListFragment.oldSubCategoryId = null
                // clearTask with newTask removes this activity and everything beneath it from the
                // back stack; "type" 1 makes MainActivity open the order tab.
                startActivity(intentFor<MainActivity>("type" to type).clearTask().newTask())
            } else {
                showErrors(result, this@SignInActivity)

                tvSendEnabled.visibility = View.VISIBLE
            }

            // Runs after both outcomes, so the loader stops once the callback arrives.
            stopLoader(ivLoader)
        }
    }

    fun onForgotPasswordClicked(view: View) {
        startActivity<ForgotPasswordActivity>()
    }

    companion object {
        /**
         * The value callers put in the "type" extra; SignInActivity passes it on to MainActivity
         * as is.
         */
        const val TYPE_ORDER = 1
    }
}
