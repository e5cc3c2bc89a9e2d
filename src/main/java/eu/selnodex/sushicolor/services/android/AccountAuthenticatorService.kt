/*
 * onCreate builds a single Authenticator and onBind hands its binder to AccountManager, which
 * calls the overrides below. Only getAuthToken returns data: the token AccountManager already
 * stores for the account. hasFeatures answers false, getAuthTokenLabel gives null, and the other
 * operations return an unsupported-operation error bundle.
 */
package eu.selnodex.sushicolor.services.android

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * Owns the account type "eu.selnodex.sushicolor.account", so AccountManager lets the app add its
 * accounts and store and read their auth tokens. Accounts are only added by the app itself
 * (CustomerRepository), so nothing here is interactive.
 */
class AccountAuthenticatorService : Service() {

    /**
     * Set in onCreate, which the system runs before onBind, so onBind finds it initialised.
     */
    private lateinit var authenticator: Authenticator

    override fun onCreate() {
        super.onCreate()
        authenticator = Authenticator(this)
    }

    override fun onBind(intent: Intent?): IBinder? = authenticator.iBinder

    private class Authenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

        override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
            unsupported()

        override fun addAccount(
            response: AccountAuthenticatorResponse?,
            accountType: String?,
            authTokenType: String?,
            requiredFeatures: Array<out String>?,
            options: Bundle?
        ): Bundle = unsupported()

        override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle =
            unsupported()

        /**
         * Hands back the token stored with AccountManager.setAuthToken; it is null when none is
         * stored.
         */
        override fun getAuthToken(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            authTokenType: String?,
            options: Bundle?
        ): Bundle {
            // peekAuthToken reads AccountManager's stored token without calling back into this
            // authenticator, so getAuthToken does not end up calling itself again.
            val token = AccountManager.get(context).peekAuthToken(account, authTokenType)
            // account is nullable here, so the name and type entries become null when it is.
            return Bundle().apply {
                putString(AccountManager.KEY_ACCOUNT_NAME, account?.name)
                putString(AccountManager.KEY_ACCOUNT_TYPE, account?.type)
                putString(AccountManager.KEY_AUTHTOKEN, token)
            }
        }

        override fun getAuthTokenLabel(authTokenType: String?): String? = null

        override fun updateCredentials(
            response: AccountAuthenticatorResponse?,
            account: Account?,
            authTokenType: String?,
            options: Bundle?
        ): Bundle = unsupported()

        /**
         * Any feature request gets false, so a lookup that asks for features finds no accounts of
         * this type.
         */
        override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
            Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

        /**
         * An error code in the result makes AccountManager report a failure to the caller instead
         * of a result.
         */
        private fun unsupported(): Bundle = Bundle().apply {
            putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
            putString(AccountManager.KEY_ERROR_MESSAGE, "Not supported")
        }
    }
}
