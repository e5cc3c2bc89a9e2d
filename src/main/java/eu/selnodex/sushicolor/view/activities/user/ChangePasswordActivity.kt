/*
 * Lets the user enter a current password, a new password and a confirmation, and shows an enabled
 * or disabled update control depending on what has been typed. Each of the three text watchers
 * re-reads all three fields on every change and passes them to updateUpdateButton. Only the
 * new-password watcher recomputes validPassword, so the other two watchers rely on whatever value
 * it last set. The control is toggled by swapping the visibility of tvUpdateEnabled and
 * tvUpdateDisabled. Tapping the enabled view sends the three strings to
 * CustomerRepository.updatePassword and closes the screen from its callback.
 */
package eu.selnodex.sushicolor.view.activities.user

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.startLoader

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * Starts false, so the update view cannot be enabled until the new-password field has been
     * edited to at least five characters.
     */
    private var validPassword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_change_password)

        // Paint the status bar
        window.apply {
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = resources.getColor(R.color.gris_claro)
            setNavigationBarButtonsColor(this@ChangePasswordActivity, resources.getColor(R.color.gris_claro))
        }

        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvToolbarTitle).text = getString(R.string.activity_change_password_actual_title)


        findViewById<EditText>(R.id.etActualPassword).addTextChangedListener(object : TextWatcher{
           override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

           override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
               // charSequence holds the current-password text after this change, because the
               // field's own text may not have been read back yet; the other two values come
               // straight from their views.
               updateUpdateButton(charSequence.toString(), findViewById<EditText>(R.id.etPassword).text.toString(), findViewById<EditText>(R.id.etConfirmPassword).text.toString())
           }

           override fun afterTextChanged(p0: Editable?) {}
        })


        findViewById<EditText>(R.id.etPassword).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                val password = charSequence.toString()

                // Check for a valid password
                validPassword = true
                // An empty value shows the empty-password error; one to four characters show the
                // five-character error; for example "abcd" is invalid and "abcde" is valid.
                if(password.isEmpty()){
                    findViewById<EditText>(R.id.etPassword).error = getString(R.string.activity_sign_up_password_empty)
                    validPassword = false
                } else if(password.length < 5) {
                    findViewById<EditText>(R.id.etPassword).error = getString(R.string.activity_sign_up_five_chars)
                    validPassword = false
                }

                updateUpdateButton(findViewById<EditText>(R.id.etActualPassword).text.toString(), charSequence.toString(), findViewById<EditText>(R.id.etConfirmPassword).text.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })


        findViewById<EditText>(R.id.etConfirmPassword).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // The confirmation field gets no length check of its own; it only takes part in
                // the equality test inside updateUpdateButton.
                updateUpdateButton(findViewById<EditText>(R.id.etActualPassword).text.toString(), findViewById<EditText>(R.id.etPassword).text.toString(), charSequence.toString())
            }

            override fun afterTextChanged(p0: Editable?) {}
        })


        findViewById<TextView>(R.id.tvUpdateEnabled).setOnClickListener {
            startLoader(findViewById<ImageView>(R.id.ivLoader))
            // A view set to GONE cannot be tapped, so hiding it stops a second request from being
            // sent while the loader is spinning.
            findViewById<TextView>(R.id.tvUpdateEnabled).visibility = View.GONE
            // All three strings are sent, including the confirmation; when the callback runs, the
            // screen finishes without looking at customer or response.
            CustomerRepository(null, this).updatePassword(
                findViewById<EditText>(R.id.etActualPassword).text.toString(),
                findViewById<EditText>(R.id.etPassword).text.toString(),
                findViewById<EditText>(R.id.etConfirmPassword).text.toString()
            ){ customer, response ->
                finish()
            }
        }
    }

    /**
     * Method to enable the Update button when:
     * Actual password is filled and the other two have the same content
     */
    private fun updateUpdateButton(actualPass: String, pass: String, cpass: String){
        // All three fields filled and the new password valid: matching values enable the update
        // view, while differing values keep it disabled and show tvError. For example "old",
        // "abcde" and "abcde" enable it; "old", "abcde" and "abcdf" show the error.
        if(actualPass.isNotEmpty() && pass.isNotEmpty() && cpass.isNotEmpty() && validPassword){
            if(pass == cpass){
                findViewById<TextView>(R.id.tvUpdateEnabled).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvUpdateDisabled).visibility = View.GONE
                findViewById<TextView>(R.id.tvError).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvUpdateEnabled).visibility = View.GONE
                findViewById<TextView>(R.id.tvUpdateDisabled).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
            }
        } else if(pass.isEmpty() && cpass.isEmpty()) {
            // Both new-password fields empty counts as not started yet: the update view stays
            // disabled with no error, even if the current password is filled.
            findViewById<TextView>(R.id.tvUpdateEnabled).visibility = View.GONE
            findViewById<TextView>(R.id.tvUpdateDisabled).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvError).visibility = View.GONE
        } else {
            // Any other mix ends here with tvError shown, for example an empty current password
            // with "abcde" typed twice, or a new password of "abc" that is under five characters.
            findViewById<TextView>(R.id.tvUpdateEnabled).visibility = View.GONE
            findViewById<TextView>(R.id.tvUpdateDisabled).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
        }
    }
}
