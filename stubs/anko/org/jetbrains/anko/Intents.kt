/*
 * Stand-in for the part of Anko (org.jetbrains.anko) that this app calls. Anko is not served by
 * the package registry, so the few members the app uses are written here from the app's call
 * sites. This file: starting activities and building intents from a Context or an Activity, with
 * extras given as pairs ("key" to value), and the two intent flag helpers.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T] from this context, with [params] as extras. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(AnkoInternals.createIntent(this, T::class.java, params))
}

/** An explicit intent for [T] from this context, with [params] as extras. */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(this, T::class.java, params)

/** Starts activity [T] for a result under [requestCode], with [params] as extras. */
inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)
}

/** Adds FLAG_ACTIVITY_CLEAR_TASK and returns this same intent. */
fun Intent.clearTask(): Intent = apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) }

/** Adds FLAG_ACTIVITY_NEW_TASK and returns this same intent. */
fun Intent.newTask(): Intent = apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
