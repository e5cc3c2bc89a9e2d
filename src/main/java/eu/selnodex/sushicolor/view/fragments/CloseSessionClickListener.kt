/*
 * Ends the customer's session after a confirmation dialog. On accept it first starts
 * WelcomeActivity in a fresh task, then sends the close-session request and discards its result,
 * so the screen changes whether or not the request succeeds. Cancel leaves the user where they
 * are.
 */
package eu.selnodex.sushicolor.view.fragments

import android.content.Intent
import android.view.View
import eu.selnodex.sushicolor.R
import eu.selnodex.sushicolor.services.api.CustomerRepository
import eu.selnodex.sushicolor.view.activities.WelcomeActivity
import eu.selnodex.sushicolor.view.tools.showDialog

class CloseSessionClickListener(private val fragment: TabAccountFragment): View.OnClickListener {

    override fun onClick(view: View?) {
        showDialog(
            context = fragment.requireContext(),
            title = R.string.fragment_account_sushigreen_close_session,
            text = R.string.fragment_account_sushigreen_close_session_body,
            cancelText = R.string.fragment_account_sushigreen_close_session_cancel,
            acceptText = R.string.fragment_account_sushigreen_close_session_accept,
            cancelAction = {
                //Dont do anything
            },
            acceptAction = {
                fragment.startActivity(Intent(fragment.requireActivity(), WelcomeActivity::class.java).apply {
                    // FLAG_ACTIVITY_CLEAR_TASK works only together with NEW_TASK; together they
                    // clear the current task, so Back cannot return to the account screens.
                    flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                })
                CustomerRepository(context = fragment.requireContext()).closeSession { _, _ -> }
            } )
    }
}
