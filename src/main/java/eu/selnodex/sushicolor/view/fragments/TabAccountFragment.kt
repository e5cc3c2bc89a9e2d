/*
 * Builds the account tab from the shared Customer.actual model. It shows a level card chosen by
 * the current group id, four preference check boxes, an editable personal data form, and lists of
 * saved addresses, cards and past orders. onCreateView inflates the layout and runs the set-up
 * methods in turn, and each of them reads Customer.actual and fills its own part of the same root
 * view. The form's text watchers write three validity flags, which isValidForm turns into the
 * enabled state and colour of the save control. Add, modify and order screens are started with
 * request codes, and onActivityResult routes their results by those codes, either appending one
 * row or rebuilding a list.
 */
package eu.selnodex.sushicolor.view.fragments

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.gson.Gson

import eu.selnodex.sushicolor.App
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.models.CreditCard
import eu.selnodex.sushicolor.models.Customer
import eu.selnodex.sushicolor.models.Group
import eu.selnodex.sushicolor.models.MyAddress
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.address.AddressFormActivity
import eu.selnodex.sushicolor.view.activities.card.CreditCardFormActivity
import eu.selnodex.sushicolor.view.activities.user.ChangePasswordActivity
import eu.selnodex.sushicolor.view.components.AppBottomNavigationView
import eu.selnodex.sushicolor.view.fragments.order_fragment.TabOrderFragment
import eu.selnodex.sushicolor.view.sushicolorcity.CityMainActivity
import eu.selnodex.sushicolor.view.tools.getUmbrellaColor

import org.jetbrains.anko.support.v4.intentFor
import org.jetbrains.anko.support.v4.startActivity

/**
 * Holds no copy of the customer: every section reads and writes Customer.actual directly, so the
 * views show what that object holds when onCreateView runs. Its own state is just the three
 * validity flags and the fixed request codes.
 */
class TabAccountFragment : Fragment() {

    /**
     * Each flag starts true, so the save control is enabled before the user edits anything. The
     * prefilled values are set before the watchers are attached, so they are not checked until the
     * user changes them. Each flag is written only by its own field's watcher.
     */
    private var validEmail = true
    private var validPhone = true
    private var validUser = true
    /**
     * Inside the brackets "|" is a literal character, so " ", "_", "|" and "-" all count as
     * separators. A name is either letters (accented ones too) and digits only, or two such runs
     * joined by one block of separators. For example, "José", "Ana María" and "ana--maria" match,
     * but "a-b-c" does not, because matches() needs the whole text to fit.
     */
    private val userRegex: Regex = "([\\p{L}0-9]+[ _|-]+[\\p{L}0-9]+)|(^[\\p{L}0-9]+\$)".toRegex()
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. They must
     * stay distinct, or one screen's result would run another screen's branch.
     */
    private val addAdressCode = 1
    private val modifyAddressCode = 2
    private val addCardCode = 3
    /**
     * Internal rather than private, so code in the same module can read it. Its result is still
     * handled in onActivityResult here.
     */
    internal val orderCode = 4

    /**
     * Callbacks of the update each check box sends.
     */
    private val chopsticksCallback = ChopsticksCallback
    private val gingerCallback = GingerCallback
    private val wasabiCallback = WasabiCallback
    private val sauceCallback = SauceCallback

    /**
     * Each set-up call reads Customer.actual once. Later changes to that object show only when the
     * view is created again or when onActivityResult refreshes a list.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_account, container, false)

        this.setUpLevel(view)
        this.setUpCheckBoxes(view)
        this.setUpForm(view)
        this.setUpAdresses(view)
        this.setUpCards(view)
        this.setMyOrders(view)

        view.findViewById<TextView>(R.id.tvCloseSession).setOnClickListener(CloseSessionClickListener(this))


        return view
    }

    /**
     * Shows one level card for the current group. It picks the icon, title colour and texts by
     * group id, puts the card in that level's slot and turns on marker images for the other
     * levels. DefaultLocale is suppressed because String.format("%.2f") below uses the device
     * locale, so 12.5 may print as 12.50 or 12,50.
     */
    @SuppressLint("DefaultLocale")
    private fun setUpLevel(view: View) {
        val inflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the XML root's layout parameters are ignored and the
        // LinearLayout applies its defaults when addView is called.
        val itemView = inflater.inflate(R.layout._item_group, null)

        val currentGroup = Customer.actual.currentGroup

        // Found by matching ids in Group.all and used only for the name and reduction; it stays
        // null when no entry matches. Every numbered branch reads it with !!.
        var group: Group? = null

        //Traemos el grupo y lo guardamos, para poder acceder a la reduccion del grupo
        for (n in Group.all) {
            if (n.id == currentGroup.id) {
                group = n
                break
            }
        }

        // Compares the id as text, so only ids whose string form is "11" to "16" pick a branch;
        // anything else goes to else. Branches 11 to 15 share one shape and differ in icon, title
        // colour, marker images and target slot; 15 and 16 add their own parts.
        when (currentGroup.id.toString()) {

            "11" -> {
                itemView.findViewById<ImageView>(R.id.ivLevelImage).setBackgroundResource(R.drawable.ic_japapigu)
                itemView.findViewById<TextView>(R.id.tvLevelTitle).text = group!!.name
                itemView.findViewById<TextView>(R.id.tvLevelTitle).setTextColor(resources.getColor(R.color.rojo))
                // If the reduction is fractional, toInt drops the fraction instead of rounding, so
                // 12.9 shows as 12.
                itemView.findViewById<TextView>(R.id.tvAdventagesDescription).text = getString(
                    R.string._item_group_your_adventages_description,
                    group.reduction.toInt().toString()
                )
                itemView.findViewById<TextView>(R.id.tvMovingOn1String).text =
                    getString(R.string._item_group_your_moving_string_1, currentGroup.orders.toString())
                itemView.findViewById<TextView>(R.id.tvMovingOn2String).text =
                    getString(R.string._item_group_your_moving_string_2, String.format("%.2f", currentGroup.euros))

                // Levels written before the current one in this when get their ivVisible marker,
                // and later ones get their ivInvisible marker. For 13, shark and tune use
                // ivInvisible while langostine and japapigu use ivVisible; for 11 all four others
                // use ivInvisible.
                view.findViewById<ImageView>(R.id.ivInvisibleShark).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleTune).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleSalmon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleLangostine).visibility = View.VISIBLE

                // The item is attached only in the numbered branches, each time under the slot for
                // its own level.
                view.findViewById<LinearLayout>(R.id.llJapapigu).addView(itemView)
            }

            "12" -> {
                itemView.findViewById<ImageView>(R.id.ivLevelImage).setBackgroundResource(R.drawable.ic_langostino)
                itemView.findViewById<TextView>(R.id.tvLevelTitle).text = group!!.name
                itemView.findViewById<TextView>(R.id.tvLevelTitle).setTextColor(resources.getColor(R.color.naranja))
                itemView.findViewById<TextView>(R.id.tvAdventagesDescription).text = getString(
                    R.string._item_group_your_adventages_description,
                    group.reduction.toInt().toString()
                )
                itemView.findViewById<TextView>(R.id.tvMovingOn1String).text =
                    getString(R.string._item_group_your_moving_string_1, currentGroup.orders.toString())
                itemView.findViewById<TextView>(R.id.tvMovingOn2String).text =
                    getString(R.string._item_group_your_moving_string_2, String.format("%.2f", currentGroup.euros))

                view.findViewById<ImageView>(R.id.ivInvisibleShark).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleTune).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleSalmon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleJapapigu).visibility = View.VISIBLE

                view.findViewById<LinearLayout>(R.id.llLangostine).addView(itemView)
            }


            "13" -> {
                itemView.findViewById<ImageView>(R.id.ivLevelImage).setBackgroundResource(R.drawable.ic_salmon)
                itemView.findViewById<TextView>(R.id.tvLevelTitle).text = group!!.name
                itemView.findViewById<TextView>(R.id.tvLevelTitle).setTextColor(resources.getColor(R.color.amarillo))
                itemView.findViewById<TextView>(R.id.tvAdventagesDescription).text = getString(
                    R.string._item_group_your_adventages_description,
                    group.reduction.toInt().toString()
                )
                itemView.findViewById<TextView>(R.id.tvMovingOn1String).text =
                    getString(R.string._item_group_your_moving_string_1, currentGroup.orders.toString())
                itemView.findViewById<TextView>(R.id.tvMovingOn2String).text =
                    getString(R.string._item_group_your_moving_string_2, String.format("%.2f", currentGroup.euros))

                view.findViewById<ImageView>(R.id.ivInvisibleShark).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleTune).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleLangostine).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleJapapigu).visibility = View.VISIBLE

                view.findViewById<LinearLayout>(R.id.llSalmon).addView(itemView)
            }

            "14" -> {
                itemView.findViewById<ImageView>(R.id.ivLevelImage).setBackgroundResource(R.drawable.ic_atun)
                itemView.findViewById<TextView>(R.id.tvLevelTitle).text = group!!.name
                itemView.findViewById<TextView>(R.id.tvLevelTitle).setTextColor(resources.getColor(R.color.verde))
                itemView.findViewById<TextView>(R.id.tvAdventagesDescription).text = getString(
                    R.string._item_group_your_adventages_description,
                    group.reduction.toInt().toString()
                )
                itemView.findViewById<TextView>(R.id.tvMovingOn1String).text =
                    getString(R.string._item_group_your_moving_string_1, currentGroup.orders.toString())
                itemView.findViewById<TextView>(R.id.tvMovingOn2String).text =
                    getString(R.string._item_group_your_moving_string_2, String.format("%.2f", currentGroup.euros))

                view.findViewById<ImageView>(R.id.ivInvisibleShark).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleSalmon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleLangostine).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleJapapigu).visibility = View.VISIBLE

                view.findViewById<LinearLayout>(R.id.llTune).addView(itemView)
            }

            "15" -> {
                // Only level 15 shows the extra subtitle block and uses the shark-specific strings
                // for the two progress lines.
                val sharkSubTitle = itemView.findViewById<LinearLayout>(R.id.llSharkSubTtile)
                sharkSubTitle.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.secondTitle).text =
                    getString(R.string._item_group_shark_second_title)

                itemView.findViewById<ImageView>(R.id.ivLevelImage).setBackgroundResource(R.drawable.ic_tiburon)
                itemView.findViewById<TextView>(R.id.tvLevelTitle).text = group!!.name
                itemView.findViewById<TextView>(R.id.tvLevelTitle).setTextColor(resources.getColor(R.color.morado))
                itemView.findViewById<TextView>(R.id.tvAdventagesDescription).text = getString(
                    R.string._item_group_your_adventages_description,
                    group.reduction.toInt().toString()
                )
                itemView.findViewById<TextView>(R.id.tvMovingOn1String).text =
                    getString(R.string._item_group_shark_string_4, currentGroup.orders.toString())
                itemView.findViewById<TextView>(R.id.tvMovingOn2String).text =
                    getString(R.string._item_group_shark_string_5, String.format("%.2f", currentGroup.euros))

                view.findViewById<ImageView>(R.id.ivVisibleTune).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleSalmon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleLangostine).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivVisibleJapapigu).visibility = View.VISIBLE

                view.findViewById<LinearLayout>(R.id.llShark).addView(itemView)
            }


            "16" -> {
                itemView.findViewById<ImageView>(R.id.ivLevelImage).setBackgroundResource(R.drawable.ic_familia)

                // Gives each of the last five characters of the title its own getUmbrellaColor
                // index, from 0 for the fifth-last up to 4 for the last. With a 12-character
                // title, index 7 gets colour 0 and index 11 gets colour 4. The string needs at
                // least five characters, or setSpan throws on a negative start.
                val familyTitle =
                    SpannableString(resources.getString(R.string.fragment_account_family_title))
                familyTitle.setSpan(
                    ForegroundColorSpan(resources.getColor(getUmbrellaColor(0))),
                    familyTitle.length - 5,
                    familyTitle.length - 4,
                    0
                )
                familyTitle.setSpan(
                    ForegroundColorSpan(resources.getColor(getUmbrellaColor(1))),
                    familyTitle.length - 4,
                    familyTitle.length - 3,
                    0
                )
                familyTitle.setSpan(
                    ForegroundColorSpan(resources.getColor(getUmbrellaColor(2))),
                    familyTitle.length - 3,
                    familyTitle.length - 2,
                    0
                )
                familyTitle.setSpan(
                    ForegroundColorSpan(resources.getColor(getUmbrellaColor(3))),
                    familyTitle.length - 2,
                    familyTitle.length - 1,
                    0
                )
                familyTitle.setSpan(
                    ForegroundColorSpan(resources.getColor(getUmbrellaColor(4))),
                    familyTitle.length - 1,
                    familyTitle.length,
                    0
                )

                itemView.findViewById<TextView>(R.id.tvLevelTitle).text = familyTitle
                // The family level hides the first progress line and shows a fixed text in the
                // second, with no order count or amount.
                itemView.findViewById<TextView>(R.id.tvMovingOn1String).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tvAdventagesDescription).text =
                    getString(R.string._item_group_your_adventages_description, group!!.reduction.toInt().toString())
                itemView.findViewById<TextView>(R.id.tvMovingOn2String).text =
                    getString(R.string._item_group_your_moving_family_string_2)

                // The family card replaces the whole ladder: its slot is shown and all five level
                // slots are hidden.
                view.findViewById<LinearLayout>(R.id.llFamily).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.llShark).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.llTune).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.llSalmon).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.llLangostine).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.llJapapigu).visibility = View.GONE

                view.findViewById<LinearLayout>(R.id.llFamily).addView(itemView)
            }

            else -> {
                // An unknown id shows every ivInvisible marker and attaches no level card.
                view.findViewById<ImageView>(R.id.ivInvisibleShark).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleTune).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleSalmon).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleLangostine).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.ivInvisibleJapapigu).visibility = View.VISIBLE
            }
        }


        //Check User is Self managed
        if (!Customer.actual.isSelfManaged) {
            itemView.findViewById<LinearLayout>(R.id.llNotSelfManaged).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.llSelfManaged).visibility = View.GONE
        } else {
            itemView.findViewById<LinearLayout>(R.id.llNotSelfManaged).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.llSelfManaged).visibility = View.VISIBLE
        }

    }

    /**
     * Copies each box's starting state from the model. Each click then flips the matching field
     * and sends the whole customer to CustomerRepository.update with that box's callback.
     */
    private fun setUpCheckBoxes(view: View) {

        val cbChopsticks = view.findViewById<CheckBox>(R.id.cbChopsticks)
        cbChopsticks.isChecked = Customer.actual.chopsticks

        val cbGinger = view.findViewById<CheckBox>(R.id.cbGinger)
        cbGinger.isChecked = Customer.actual.ginger

        val cbWasabi = view.findViewById<CheckBox>(R.id.cbWasabi)
        cbWasabi.isChecked = Customer.actual.wasabi

        val cbSauce = view.findViewById<CheckBox>(R.id.cbSauce)
        cbSauce.isChecked = Customer.actual.sauce

        val sushigreenTitle =
            SpannableString(resources.getString(R.string.fragment_account_sushigreen_title))
        // Colours the last five characters of the title green, so the string must be at least five
        // characters long.
        sushigreenTitle.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.verde)),
            sushigreenTitle.length - 5,
            sushigreenTitle.length,
            0
        )

        val tvSushigreen = view.findViewById<TextView>(R.id.tvSushigreen)
        tvSushigreen.text = sushigreenTitle


        view.findViewById<CheckBox>(R.id.cbChopsticks).setOnClickListener(object : View.OnClickListener {

            override fun onClick(cb: View) {

                // Flips the model instead of reading cb.isChecked. Box and model stay in step only
                // because the box was initialised from the same field and each click toggles both
                // once. The field changes before update, so the request carries the new value.
                Customer.actual.chopsticks = !Customer.actual.chopsticks

                // A new repository is built for every click. requireContext throws if the fragment
                // is detached when the click arrives.
                CustomerRepository(context = requireContext())
                    .update(Customer.actual, chopsticksCallback)

            }

        })

        // Ginger, wasabi and sauce repeat the chopsticks pattern, each with its own field and
        // callback.
        view.findViewById<CheckBox>(R.id.cbGinger).setOnClickListener(object : View.OnClickListener {

            override fun onClick(cb: View) {

                Customer.actual.ginger = !Customer.actual.ginger

                CustomerRepository(context = requireContext())
                    .update(Customer.actual, gingerCallback)

            }

        })

        view.findViewById<CheckBox>(R.id.cbWasabi).setOnClickListener(object : View.OnClickListener {

            override fun onClick(cb: View) {

                Customer.actual.wasabi = !Customer.actual.wasabi

                CustomerRepository(context = requireContext())
                    .update(Customer.actual, wasabiCallback)

            }

        })

        view.findViewById<CheckBox>(R.id.cbSauce).setOnClickListener(object : View.OnClickListener {

            override fun onClick(cb: View) {

                Customer.actual.sauce = !Customer.actual.sauce

                CustomerRepository(context = requireContext())
                    .update(Customer.actual, sauceCallback)

            }

        })

    }

    /**
     * Fills the fields from Customer.actual before adding the watchers, so the prefilled text does
     * not trigger validation. isValidForm then sets the save control from the starting flags,
     * which are all true. The last name field gets no watcher and is never validated here.
     */
    private fun setUpForm(view: View) {


        val tvName = view.findViewById<EditText>(R.id.etName)
        tvName.setText(Customer.actual.firstname)

        val tvLastName = view.findViewById<EditText>(R.id.etLastName)
        tvLastName.setText(Customer.actual.lastname)

        val tvEmail = view.findViewById<EditText>(R.id.etEmail)
        tvEmail.setText(Customer.actual.email)

        val tvPhone = view.findViewById<EditText>(R.id.etPhone)
        tvPhone.setText(Customer.actual.phone)

        this.isValidForm(view)

        view.findViewById<EditText>(R.id.etEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                val newText = text.toString()

                validEmail = true

                if (newText.isEmpty()) {
                    view.findViewById<EditText>(R.id.etEmail)
                        .error =
                        getString(R.string.fragment_account_sushigreen_my_data_empty_email)
                    validEmail = false
                } else if (!Patterns.EMAIL_ADDRESS.toRegex().matches(newText)) {
                    view.findViewById<EditText>(R.id.etEmail)
                        .error =
                        getString(R.string.fragment_account_sushigreen_my_data_invalid_email)
                    validEmail = false
                }

                isValidForm(view)

            }

        })

        view.findViewById<EditText>(R.id.etPhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                val newText = text.toString()

                //Validamos el telefono
                validPhone = true
                // Empty text is accepted. Otherwise only the length is checked, so any nine
                // characters pass: "612345678" passes and "61234567" fails.
                if (newText.isNotEmpty() && newText.length != 9) {
                    view.findViewById<EditText>(R.id.etPhone)
                        .error =
                        getString(R.string.fragment_account_sushigreen_my_data_invalid_phone)
                    validPhone = false
                }

                isValidForm(view)

            }

        })

        view.findViewById<EditText>(R.id.etName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                val newText = text.toString()

                validUser = true

                // Empty text gets the empty-name error. Otherwise userRegex must match the whole
                // text, or the invalid-name error is set.
                if (newText.isEmpty()) {
                    view.findViewById<EditText>(R.id.etName)
                        .error =
                        getString(R.string.fragment_account_sushigreen_my_data_empty_name)
                    validUser = false
                } else if (!userRegex.matches(newText)) {
                    view.findViewById<EditText>(R.id.etName)
                        .error =
                        getString(R.string.fragment_account_sushigreen_my_data_invalid_name)
                    validUser = false
                }

                isValidForm(view)
            }

        })


        // The save listener receives both the fragment and the root view.
        view.findViewById<TextView>(R.id.tvSaveUserData)
            .setOnClickListener(UpdateCustomerClickListener(this, view))

        view.findViewById<TextView>(R.id.tvChangePassword)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity<ChangePasswordActivity>()
                }

            })

    }

    /**
     * Recomputes from all three flags on every call, so a change in one field shows together with
     * the others' last results. When all hold, the top container turns red and the save control is
     * enabled; otherwise it turns grey and is disabled. The same outcome is returned.
     */
    fun isValidForm(view: View): Boolean {

        if (validEmail && validPhone && validUser) {
            view.findViewById<LinearLayout>(R.id.llLoaderTopContainer)
                .setBackgroundColor(view.resources.getColor(R.color.rojo))
            view.findViewById<TextView>(R.id.tvSaveUserData).isEnabled =
                true
            return true
        }
        view.findViewById<LinearLayout>(R.id.llLoaderTopContainer)
            .setBackgroundColor(view.resources.getColor(R.color.gris))
        view.findViewById<TextView>(R.id.tvSaveUserData).isEnabled = false
        return false
    }

    /**
     * Rebuilds the list from Customer.actual.adresses and clears the container first, so a second
     * call from onActivityResult does not duplicate rows. With an empty list, only the placeholder
     * is shown and the container is left as it is. Each call sets the add listener again,
     * replacing the earlier one.
     */
    private fun setUpAdresses(view: View) {
        if (Customer.actual.adresses.isNotEmpty()) {
            view.findViewById<TextView>(R.id.tvNoAdresses).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llAdressesContainer).removeAllViews()
            for (address in Customer.actual.adresses) {
                setAddressLayout(address, view.findViewById(R.id.llAdressesContainer))
            }
        } else {
            view.findViewById<TextView>(R.id.tvNoAdresses).visibility = View.VISIBLE
        }

        view.findViewById<TextView>(R.id.tvAddAdress).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Started for a result so that onActivityResult can append the new address under
                // addAdressCode.
                startActivityForResult(
                    intentFor<AddressFormActivity>(),
                    addAdressCode
                )
            }

        })

    }

    /**
     * Same shape as setUpAdresses, but it runs only from onCreateView. New cards are appended one
     * at a time in onActivityResult.
     */
    private fun setUpCards(view: View) {
        if (Customer.actual.creditCards.isNotEmpty()) {
            view.findViewById<TextView>(R.id.tvNoCards).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.llCardsContainer).removeAllViews()
            for (card in Customer.actual.creditCards) {
                setCardLayout(card, view.findViewById(R.id.llCardsContainer))
            }
        } else {
            view.findViewById<TextView>(R.id.tvNoCards).visibility = View.VISIBLE
        }

        view.findViewById<TextView>(R.id.tvAddCard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivityForResult(
                    intentFor<CreditCardFormActivity>(),
                    addCardCode
                )
            }

        })
    }

    /**
     * Lists the orders in their stored order, one inflated row each. With no orders, the whole
     * order section is hidden.
     */
    private fun setMyOrders(view: View) {

        if (Customer.actual.orders.isNotEmpty()) {

            view.findViewById<LinearLayout>(R.id.llOrdersContainer).removeAllViews()

            Customer.actual.orders.forEachIndexed { i, order ->

                val orderView = LayoutInflater.from(context).inflate(R.layout._item_order, null)

                orderView.findViewById<TextView>(R.id.tvLeft).text = order.formattedDate
                orderView.findViewById<TextView>(R.id.tvPrice).text = getString(R.string.price, order.totalText)

                // The row's listener receives the order, the fragment and the root view.
                orderView.setOnClickListener(MyOrdersClickListener(order, this, view))

                // Shop id 1 gets ic_isotipo; every other id gets ic_isotipo_city.
                val shopImage: Int = when (order.idShop) {
                    1 -> R.drawable.ic_isotipo
                    else -> R.drawable.ic_isotipo_city
                }

                orderView.findViewById<ImageView>(R.id.ivIsotipo).visibility = View.VISIBLE
                orderView.findViewById<ImageView>(R.id.ivIsotipo).setImageDrawable(resources.getDrawable(shopImage))

                // Rows at index 0, 2, 4 and so on get the light grey background; odd rows keep the
                // layout default.
                if (i % 2 == 0) {
                    orderView.setBackgroundColor(resources.getColor(R.color.gris_claro))
                }

                view.findViewById<LinearLayout>(R.id.llOrdersContainer).addView(orderView)

            }

        } else {
            view.findViewById<LinearLayout>(R.id.llOrdersTopContainer).visibility = View.GONE
        }
    }


    /**
     * Appends one row for the address to the given container. The remove control's listener
     * receives the fragment, the row, the container and the address.
     */
    private fun setAddressLayout(myAddress: MyAddress, adressContainer: LinearLayout) {

        val view = LayoutInflater.from(context).inflate(R.layout._item_adress, null)
        view.findViewById<TextView>(R.id.tvAlias).text = myAddress.alias
        view.findViewById<TextView>(R.id.tvFullName).text = "${myAddress.firstname} ${myAddress.lastname}"
        view.findViewById<TextView>(R.id.tvPhone).text = myAddress.phone
        // First and second address lines are joined with one space, like the first and last name
        // above.
        view.findViewById<TextView>(R.id.tvAdress).text = "${myAddress.adress1} ${myAddress.adress2}"
        view.findViewById<TextView>(R.id.tvRemove).setOnClickListener(
            AddressClickListener(
                this,
                view,
                adressContainer,
                myAddress
            )
        )

        view.findViewById<TextView>(R.id.tvModify).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The form gets the address as JSON under the key "address". For
                // modifyAddressCode, onActivityResult does not read the returned data and rebuilds
                // the list from Customer.actual instead.
                startActivityForResult(
                    intentFor<AddressFormActivity>("address" to myAddress.toJSON()),
                    modifyAddressCode
                )
            }

        })

        adressContainer.addView(view)
    }

    /**
     * Sets the brand icon from the CreditCard constants. A brand that matches none of them leaves
     * the image from the layout.
     */
    private fun setCardLayout(myCard: CreditCard, cardContainer: LinearLayout) {
        val view = LayoutInflater.from(context).inflate(R.layout._item_card, null)
        when (myCard.brand) {
            CreditCard.MASTERCARD -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_mastercard))
            }
            CreditCard.VISA -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_visa))
            }
            CreditCard.AMERICAN_EXPRESS -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_amex))
            }
            CreditCard.JCB -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_jcb))
            }
            CreditCard.DINNERS_CLUB -> {
                view.findViewById<ImageView>(R.id.ivBrand)
                    .setImageDrawable(resources.getDrawable(R.drawable.ic_diners_club))
            }
            CreditCard.DISCOVER -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_discover))
            }
            CreditCard.UNION_PAY -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_unionpay))
            }
            CreditCard.GENERAL -> {
                view.findViewById<ImageView>(R.id.ivBrand).setImageDrawable(resources.getDrawable(R.drawable.ic_general))
            }
        }
        // Only the number field is shown, formatted through the _item_card_last4 string.
        view.findViewById<TextView>(R.id.tvLast4).text =
            getString(R.string._item_card_last4, myCard.number.toString())
        // Takes the third and fourth characters of year, so month 7 with a four-digit year ending
        // in 31 shows as "7/31". Year must have at least four characters, or substring throws.
        view.findViewById<TextView>(R.id.tvExpiration).text = "${myCard.month}/${myCard.year.toString().substring(2, 4)}"
        // The forget control's listener receives the fragment, the row, its container and the
        // card.
        view.findViewById<TextView>(R.id.tvForgotCard).setOnClickListener(
            CardClickListener(
                this,
                view,
                cardContainer,
                myCard
            )
        )
        cardContainer.addView(view)

    }

    /**
     * Ignores results that are not RESULT_OK or that have no Intent. Added addresses and cards are
     * read from the extras as JSON and appended as single rows. A modified address rebuilds its
     * list, and an order result either switches tab or opens the city activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            val bundle = data.extras
            if (requestCode == addAdressCode) {
                // If the extra is missing, getString falls back to "{}", so Gson returns a
                // MyAddress with no fields set from JSON.
                val address =
                    Gson().fromJson<MyAddress>(bundle?.getString("address", "{}")!!, MyAddress::class.java)
                // requireView throws if the fragment has no view when the result arrives.
                requireView().findViewById<TextView>(R.id.tvNoAdresses).visibility =
                    View.GONE
                setAddressLayout(
                    address,
                    requireView().findViewById(R.id.llAdressesContainer)
                )
            } else if (requestCode == modifyAddressCode) {
                // The modified address is not read from the result; the list is rebuilt from
                // Customer.actual.adresses.
                setUpAdresses(requireView())
            } else if (requestCode == addCardCode) {
                // Same fallback as for addresses: a missing "card" extra yields a CreditCard built
                // from "{}".
                val card =
                    Gson().fromJson<CreditCard>(bundle?.getString("card", "{}")!!, CreditCard::class.java)
                requireView().findViewById<TextView>(R.id.tvNoCards).visibility =
                    View.GONE
                setCardLayout(card, requireView().findViewById(R.id.llCardsContainer))
            } else if (requestCode == orderCode) {
                // In the main shop, sets TabOrderFragment.newCart and selects the order tab
                // through the activity's bottom navigation. The safe calls do nothing if the
                // activity or the view is missing.
                if (App.isSushicolorShop()) {
                    TabOrderFragment.newCart = true

                    //get activity
                    activity?.findViewById<AppBottomNavigationView>(R.id.bottom_nav)?.selectedItemId = R.id.order
                } else {
                    // Otherwise sets App.shopId to "3" before starting CityMainActivity with
                    // isRepeatOrder set to true.
                    App.shopId = "3"
                    startActivity(intentFor<CityMainActivity>("isRepeatOrder" to true))
                }

            }
        }

    }
}
