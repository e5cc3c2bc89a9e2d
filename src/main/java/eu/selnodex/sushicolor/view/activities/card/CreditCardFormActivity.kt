/*
 * Shows a credit card entry form and hands the saved card back to the activity that started it.
 * The form layout reports its validity through onValidForm and onInvalidForm, which swap the
 * enabled and disabled add buttons. Tapping the enabled button hides it, starts the loader and
 * sends the card from getCard to CustomerRepository.createCard. On success the activity finishes
 * with RESULT_OK and the card as JSON under "card"; on an error it restores the button, stops the
 * loader and shows the errors. The toolbar back button and system back both finish with
 * RESULT_CANCELED.
 */
package eu.selnodex.sushicolor.view.activities.card

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.components.CreditCardFormLinearLayout
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.showErrors
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader
import org.json.JSONObject

class CreditCardFormActivity : AppCompatActivity(), CreditCardFormLinearLayout.ICreditCardFormValid {
    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_form)

        // Coloream les barres d'estat i de navegació
        this.window.statusBarColor= Color.TRANSPARENT
        this.window.navigationBarColor = this.resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, this.resources.getColor(R.color.gris_claro))

        // Toolbar
        // Isotipo
        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE

        // Botó cap enrere
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener (object : View.OnClickListener {
            override
            fun onClick(view: View) {
                back()
            }
        })

        // Títol
        findViewById<TextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvToolbarTitle).text = this.getString(R.string.activity_form_card_title)

        // Formulari
        val llCardForm: CreditCardFormLinearLayout = findViewById(R.id.llCardForm)
        // Until the form first calls back here, both add buttons keep the visibility set in the
        // layout.
        llCardForm.setValidator(this)

        // Botó afegir targeta
        findViewById<TextView>(R.id.tvAddEnabled).setOnClickListener (object : View.OnClickListener {
            override
            fun onClick(view: View) {
                // Lancem la animació del Loader
                startLoader(this@CreditCardFormActivity.findViewById(R.id.ivLoader))
                // Hiding the enabled button while the request runs keeps a second tap from sending
                // a second createCard.
                this@CreditCardFormActivity.findViewById<TextView>(R.id.tvAddEnabled).visibility = View.GONE

                // CreditCard
                var creditCard: CreditCard = this@CreditCardFormActivity.findViewById<CreditCardFormLinearLayout>(R.id.llCardForm).getCard()

                // Connexió a la API
                CustomerRepository(context = this@CreditCardFormActivity).createCard (creditCard, {newCreditCard: CreditCard?, error: JSONObject? ->
                    // Si no hi ha error retornem la targeta que acabem de guardar
                    if (error == null) {
                        val intent: Intent = Intent()
                        // The caller must parse the "card" extra back with Gson; a null
                        // newCreditCard becomes the JSON text null.
                        intent.putExtra("card", Gson().toJson(newCreditCard))
                        this@CreditCardFormActivity.setResult(Activity.RESULT_OK, intent)
                        // The loader is not stopped on this path because the activity is closing.
                        this@CreditCardFormActivity.finish()

                    } else {
                        // Aturem la animació del Loader
                        stopLoader(this@CreditCardFormActivity.findViewById(R.id.ivLoader))
                        // Showing the button again lets the user retry after correcting the fields
                        // named in the errors.
                        this@CreditCardFormActivity.findViewById<TextView>(R.id.tvAddEnabled).visibility = View.VISIBLE

                        // Mostram els errors
                        showErrors(error, this@CreditCardFormActivity)
                    }
                })
            }
        })
    }

    override
    fun onValidForm() {
        // Only one of the two add buttons is visible at a time, and only the enabled one has a
        // click listener.
        this.findViewById<TextView>(R.id.tvAddEnabled).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.tvAddDisabled).visibility = View.GONE
    }

    override
    fun onInvalidForm() {
        this.findViewById<TextView>(R.id.tvAddEnabled).visibility = View.GONE
        this.findViewById<TextView>(R.id.tvAddDisabled).visibility = View.VISIBLE
    }

    override
    fun onBackPressed() {
        // Routes system back through the same cancel result as the toolbar button.
        this.back()
    }

    private
    fun back () {
        // An empty intent with RESULT_CANCELED tells the caller no card was created.
        this.setResult(Activity.RESULT_CANCELED, Intent())
        this.finish()
    }
}
