/*
 * Runs a form that creates or edits a delivery address through AddressRepository and returns the
 * saved address as JSON in the result intent. An "address" extra whose parsed id is nonzero
 * switches to edit mode: the fields are prefilled and all six validity flags start true. Each
 * field's watcher sets its own flag and calls updateAddButton, which shows either the enabled or
 * the disabled submit view. The street field becomes valid only when a suggestion is picked from a
 * debounced search that fills foundedStreets. Submitting a new address sends it with the picked
 * street's postcode; an edit first searches the street text again, takes the postcode from those
 * results, and only then sends the update.
 */
package eu.selnodex.sushicolor.view.activities.address

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson

import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.models.SearchStreet
import eu.selnodex.sushicolor.services.api.AddressRepository
import eu.selnodex.sushicolor.view.adapters.AutocompleteAddressAdapter
import eu.selnodex.sushicolor.view.tools.setNavigationBarButtonsColor
import eu.selnodex.sushicolor.view.tools.showErrors
import eu.selnodex.sushicolor.view.tools.startLoader
import eu.selnodex.sushicolor.view.tools.stopLoader

class AddressFormActivity : AppCompatActivity() {

    /**
     * One flag per field. Only when all six are true does updateAddButton show the enabled submit
     * view. They start false, so a new form opens with the disabled view.
     */
    private var isValidAlias = false
    private var isValidFirstName = false
    private var isValidLastName = false
    private var isValidAddress1 = false
    private var isValidAddress2 = false
    private var isValidPhone = false
    /**
     * Holds the street text that is sent. It is set only from a picked suggestion or from the
     * existing address, so typing in etAddress1 without picking leaves it unchanged.
     */
    var address1Value = ""
    private lateinit var adaptadorUbicaciones : AutocompleteAddressAdapter<String>
    /**
     * An id of 0 makes the submit create a new address; any other id makes it update this one.
     */
    var existingAddress = MyAddress()
    /**
     * Each successful search replaces this list, both the debounced one and the one run on an edit
     * submit.
     */
    var foundedStreets = arrayListOf<SearchStreet>()
    /** The street of the picked suggestion, kept because later searches replace foundedStreets. */
    private var pickedStreet: SearchStreet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adress_form)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resources.getColor(R.color.gris_claro)
        setNavigationBarButtonsColor(this, resources.getColor(R.color.gris_claro))
        // The toolbar shows a back arrow in place of the isotype; tapping it closes the form with
        // no result set.
        findViewById<ImageView>(R.id.ivIsotype).visibility = View.GONE
        findViewById<ImageView>(R.id.ivBackButton).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivBackButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.tvToolbarTitle).visibility = View.VISIBLE
        // Mapping an empty list gives no entries, so the dropdown starts empty until the first
        // search fills it.
        adaptadorUbicaciones = AutocompleteAddressAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arrayListOf<MyAddress>().map { e -> e.adress1 })
        if (intent.extras != null){
            // If the "address" key is missing, "{}" is parsed instead, and the id check below then
            // decides the mode.
            existingAddress = Gson().fromJson(intent.extras!!.getString("address","{}"), MyAddress::class.java)
            if (existingAddress.id != 0){

                findViewById<TextView>(R.id.tvToolbarTitle).text = getString(R.string.activity_add_address_title_modify)

                // The flags are set by hand because the street field has no validity watcher. This
                // lets an edit be saved without picking the street again.
                isValidAlias = true
                isValidFirstName = true
                isValidLastName = true
                isValidAddress1 = true
                isValidAddress2 = true
                isValidPhone = true

                findViewById<EditText>(R.id.etAlias).setText(existingAddress.alias)
                findViewById<EditText>(R.id.etFirstName).setText(existingAddress.firstname)
                findViewById<EditText>(R.id.etLastName).setText(existingAddress.lastname)
                // This setText also fires the autocomplete watcher. For text longer than 2
                // characters, that watcher schedules a street search one second later.
                findViewById<AutoCompleteTextView>(R.id.etAddress1).setText(existingAddress.adress1)
                findViewById<EditText>(R.id.etAddress2).setText(existingAddress.adress2)
                findViewById<EditText>(R.id.etPhone).setText(existingAddress.phone)

                findViewById<TextView>(R.id.selectedAddress).text = existingAddress.adress1

                // Called here because the validity flags are already all true, so the enabled
                // "update" view is shown right away.
                updateAddButton()

                findViewById<TextView>(R.id.tvAddDisabled).text = getString(R.string.activity_add_address_update)
                findViewById<TextView>(R.id.tvAddEnabled).text = getString(R.string.activity_add_address_update)
                // With this value set, submitting without a new pick sends the saved street name.
                address1Value = existingAddress.adress1

            }else{
                findViewById<TextView>(R.id.tvToolbarTitle).text = getString(R.string.activity_add_address_title_add)
                findViewById<TextView>(R.id.tvAddDisabled).text = getString(R.string.activity_add_address_add)
                findViewById<TextView>(R.id.tvAddEnabled).text = getString(R.string.activity_add_address_add)
            }
        }else{
            findViewById<TextView>(R.id.tvToolbarTitle).text = getString(R.string.activity_add_address_title_add)
            findViewById<TextView>(R.id.tvAddDisabled).text = getString(R.string.activity_add_address_add)
            findViewById<TextView>(R.id.tvAddEnabled).text = getString(R.string.activity_add_address_add)
        }

        findViewById<EditText>(R.id.etAlias).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val value = s.toString()
                isValidAlias = true
                if(value.isEmpty()){
                    findViewById<EditText>(R.id.etAlias).error = getString(R.string.activity_add_address_alias_empty)
                    isValidAlias = false
                }
                updateAddButton()
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<EditText>(R.id.etFirstName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val value = s.toString()
                isValidFirstName = true
                if(value.isEmpty()){
                    findViewById<EditText>(R.id.etFirstName).error = getString(R.string.activity_add_address_firstname_empty)
                    isValidFirstName = false
                }
                updateAddButton()
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<EditText>(R.id.etLastName).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val value = s.toString()
                isValidLastName = true
                if(value.isEmpty()){
                    findViewById<EditText>(R.id.etLastName).error = getString(R.string.activity_add_address_lastname_empty)
                    isValidLastName = false
                }
                updateAddButton()
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        findViewById<AutoCompleteTextView>(R.id.etAddress1).onItemClickListener = object : AdapterView.OnItemClickListener{
            // The cast assumes each dropdown row is a MaterialTextView. If two found streets share
            // this name, find returns the first one; if none matches, pickedStreet becomes null
            // and a new address is sent with an empty postcode.
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                isValidAddress1 = true
                findViewById<TextView>(R.id.selectedAddress).text = (view as MaterialTextView).text.toString()
                address1Value = view.text.toString()
                pickedStreet = foundedStreets.find { e -> e.name == address1Value }
                updateAddButton()
            }
        }
        autocompleteAddress(findViewById<AutoCompleteTextView>(R.id.etAddress1), adaptadorUbicaciones)


        findViewById<EditText>(R.id.etAddress2).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val value = s.toString()
                isValidAddress2 = true
                if(value.isEmpty()){
                    findViewById<EditText>(R.id.etAddress2).error = getString(R.string.activity_add_address_adress2_empty)
                    isValidAddress2 = false
                }
                updateAddButton()
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // Text length is counted, not digits. For example, "61234567" has 8 characters and is
        // rejected, while "612345678" has 9 and passes.
        findViewById<EditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val value = s.toString()
                isValidPhone = true
                if(value.isEmpty()){
                    findViewById<EditText>(R.id.etPhone).error = getString(R.string.activity_add_address_phone_empty)
                    isValidPhone = false
                }else if(value.length < 9){
                    findViewById<EditText>(R.id.etPhone).error = getString(R.string.activity_add_address_phone_error)
                    isValidPhone = false
                }
                updateAddButton()
            }
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        // This runs only when the enabled view is visible, which updateAddButton allows only with
        // all flags true.
        findViewById<TextView>(R.id.tvAddEnabled).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startLoader(findViewById(R.id.ivLoader))
                // The enabled button is hidden while the request runs, so it cannot be tapped
                // again to send a second request; a failure puts back the button that the form's
                // checks give.
                findViewById<TextView>(R.id.tvAddEnabled).visibility = View.GONE
                if (existingAddress.id == 0){
                    // A new address gets its postcode from the street picked in the suggestions,
                    // even when the text was searched again after the pick.
                    val address = MyAddress(
                        alias = findViewById<EditText>(R.id.etAlias).text.toString(),
                        firstname = findViewById<EditText>(R.id.etFirstName).text.toString(),
                        lastname = findViewById<EditText>(R.id.etLastName).text.toString(),
                        adress1 = address1Value,
                        adress2 = findViewById<EditText>(R.id.etAddress2).text.toString(),
                        phone = findViewById<EditText>(R.id.etPhone).text.toString(),
                        postcode = pickedStreet?.postcode?.toString() ?: ""
                    )
                    // On success, the address the callback returns is sent back as JSON under
                    // "address" with RESULT_OK, and the form closes. On errors, the loader stops,
                    // updateAddButton restores the submit view, and the errors are shown.
                    AddressRepository(context = this@AddressFormActivity).create(address){ address, errors ->
                        if (errors == null){
                            val output = Intent()
                            output.putExtra("address", Gson().toJson(address))
                            setResult(RESULT_OK, output)
                            finish()
                        }else{
                            stopLoader(findViewById(R.id.ivLoader))
                            updateAddButton()
                            showErrors(errors,this@AddressFormActivity)
                        }
                    }
                }else{
                    // The search term is the field's current text, not address1Value. If the field
                    // was typed in after the pick, the results may not contain address1Value, and
                    // then the saved postcode is kept.
                    AddressRepository(context = this@AddressFormActivity).searchStreet(
                        term = findViewById<AutoCompleteTextView>(R.id.etAddress1).text.toString()){ streets, errors ->
                        if (errors == null){
                            // The !! assumes a non-null list whenever errors is null.
                            foundedStreets = streets!!
                            existingAddress.alias = findViewById<EditText>(R.id.etAlias).text.toString()
                            existingAddress.firstname = findViewById<EditText>(R.id.etFirstName).text.toString()
                            existingAddress.lastname = findViewById<EditText>(R.id.etLastName).text.toString()
                            existingAddress.adress1 = address1Value
                            existingAddress.adress2 = findViewById<EditText>(R.id.etAddress2).text.toString()
                            existingAddress.phone = findViewById<EditText>(R.id.etPhone).text.toString()
                            // The postcode is taken from the found street whose name equals
                            // address1Value exactly; a saved street not among them keeps its own.
                            existingAddress.postcode = foundedStreets.find { e -> e.name == address1Value }?.postcode?.toString() ?: existingAddress.postcode

                            // The update is nested in the search callback, so it is sent only
                            // after the postcode has been resolved.
                            AddressRepository(context = this@AddressFormActivity).update(existingAddress){ address, errors ->
                                if (errors == null){
                                    val output = Intent()
                                    output.putExtra("address", Gson().toJson(address))
                                    setResult(RESULT_OK, output)
                                    finish()
                                }else{
                                    stopLoader(findViewById(R.id.ivLoader))
                                    updateAddButton()
                                    showErrors(errors, this@AddressFormActivity)
                                }
                            }

                        }else{
                            // If the search fails, no update is sent. Only a generic request error
                            // toast is shown, and the form stays editable.
                            stopLoader(findViewById(R.id.ivLoader))
                            updateAddButton()
                            Toast.makeText(this@AddressFormActivity, R.string.request_error, Toast.LENGTH_LONG).show()
                        }
                    }
                }

            }
        })

    }

    /**
     * Exactly one of the two submit views is visible after each call. Every watcher and every
     * failed request calls this to keep the views in line with the flags.
     */
    private fun updateAddButton(){
        if (isValidAlias && isValidFirstName && isValidLastName && isValidAddress1 && isValidAddress2 && isValidPhone){
            findViewById<TextView>(R.id.tvAddEnabled).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAddDisabled).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.tvAddEnabled).visibility = View.GONE
            findViewById<TextView>(R.id.tvAddDisabled).visibility = View.VISIBLE
        }
    }


    /**
     * Debounces street searches. Each qualifying change cancels the pending search and schedules a
     * new one, so only the text that sits unchanged for one second is searched.
     */
    private fun autocompleteAddress(editText: AutoCompleteTextView, adaptador:ArrayAdapter<String>){
        editText.setAdapter(adaptador)

        // Read by the runnable when it runs, so the search uses the latest qualifying text, not
        // the text from when it was first posted.
        var lastSearchText = ""

        // The handler is created during onCreate, so its delayed searches run on the main thread.
        val handler = Handler()
        val searchRunnable = Runnable {
            // A failed search is ignored here. The dropdown stays as the watcher left it, already
            // cleared.
            AddressRepository(context = editText.context).searchStreet(lastSearchText){ streets, errors ->
                if (errors == null){
                    foundedStreets = streets!!
                    adaptador.clear()
                    adaptador.addAll(streets.map { e -> e.name })
                    adaptador.notifyDataSetChanged()
                }
            }
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only text of 3 or more characters triggers a search. For example, "Cal" clears
                // the list and schedules a search, while "Ca" changes nothing and keeps the old
                // suggestions. Picking a suggestion writes its text into the field, which fires
                // this watcher too and schedules another search for the picked name.
                if ((s?.length ?: 0) > 2){
                    adaptador.clear()
                    adaptador.notifyDataSetChanged()

                    lastSearchText = s.toString()
                    // Removing the pending runnable first restarts the wait. For example, typing
                    // "Call" and then "Calle" within one second sends a single search, for
                    // "Calle".
                    handler.removeCallbacks(searchRunnable)
                    handler.postDelayed(searchRunnable, 1000) // Esperamos 1 segundo antes de la búsqueda
                }
            }


            override fun afterTextChanged(s: Editable?) {}
        })
    }

}
