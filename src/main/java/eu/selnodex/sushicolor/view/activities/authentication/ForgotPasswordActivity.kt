/*
 * Lets a user ask for a password reset by email. A TextWatcher on etEmail checks the address on
 * every change, stores the result in validEmail and calls updateSendButton, which swaps the
 * disabled and enabled send views so that only a well-formed address can be sent. Tapping the
 * enabled view shows a loader and passes the address to CustomerRepository.forgotePassword. A null
 * result opens a dialog that offers to launch an email app, while any other result goes to
 * showErrors.
 */
package eu.selnodex.sushicolor.view.activities.authentication

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.tools.showErrors
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : AppCompatActivity() {

    // Set only by the etEmail watcher and read by updateSendButton. It starts false, so sending
    // stays disabled until something has been typed.
    private var validEmail = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        this.window.statusBarColor = Color.BLACK

        //form validations
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s.toString().run {
                    // The address is assumed valid first and either failing check clears the flag,
                    // so an empty string and a malformed address both end as false.
                    validEmail = true

                    if (isEmpty()) {
                        etEmail.error = getString(R.string.activity_sign_up_email_empty)
                        validEmail = false
                    } else if (!Patterns.EMAIL_ADDRESS.toRegex().matches(this)) {
                        etEmail.error = getString(R.string.activity_sign_up_email_invalid)
                        validEmail = false
                    }

                    updateSendButton()
                }
            }
        })

        // Hiding the enabled view while the request runs keeps it from being tapped twice. The
        // callback makes it visible again whatever the outcome.
        tvSendEnabled.setOnClickListener {
            startLoader(ivLoader)
            tvSendEnabled.visibility = View.GONE

            CustomerRepository(context = this@ForgotPasswordActivity)
                .forgotePassword(etEmail.text.toString()) { success, result ->

                if (result == null) {
                    val viewInitial = layoutInflater.inflate(R.layout.dialog_password_reseted, null)

                    val mAlertDialog = AlertDialog.Builder(this@ForgotPasswordActivity)
                        .setView(viewInitial)
                        .setCancelable(true)
                        .show()
                    // The white background is inset by 56 pixels on every side, which leaves a
                    // transparent margin around the dialog content.
                    mAlertDialog.window!!.setBackgroundDrawable(
                        InsetDrawable(
                            ColorDrawable(Color.WHITE),
                            56
                        )
                    )
                    // This is looked up after show(), once the inflated view is attached to the
                    // dialog. The listener opens the device's email app in a new task and then
                    // closes the dialog.
                    mAlertDialog.findViewById<TextView>(R.id.tvOpenEmail)!!.setOnClickListener {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_APP_EMAIL)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        mAlertDialog.dismiss()
                    }
                } else {
                    tvSendEnabled.visibility = View.VISIBLE
                    showErrors(result, this@ForgotPasswordActivity)
                }

                stopLoader(ivLoader)
                tvSendEnabled.visibility = View.VISIBLE
            }
        }
    }

    // Returns whether sending is now allowed. Afterwards exactly one of the two send views is
    // visible.
    private fun updateSendButton(): Boolean {
        return if (validEmail) {
            tvSendDisabled.visibility = View.GONE
            tvSendEnabled.visibility = View.VISIBLE
            true
        } else {
            tvSendDisabled.visibility = View.VISIBLE
            tvSendEnabled.visibility = View.GONE
            false
        }
    }
}
