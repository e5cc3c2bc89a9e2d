/*
 * Stand-in for the part of Anko (org.jetbrains.anko) that this app calls. Anko is not served by
 * the package registry, so the few members the app uses are written here from the app's call
 * sites. Only those members exist; this file holds the intent-building helper that the other
 * stand-in files use.
 */
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import java.io.Serializable

object AnkoInternals {

    /** An explicit intent for [clazz], with each pair put in as an extra (see [fillIntentArguments]). */
    fun <T> createIntent(ctx: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) fillIntentArguments(intent, params)
        return intent
    }

    /**
     * Puts each pair into [intent] as an extra, choosing the putExtra overload from the value's
     * run-time type, so the receiver reads it back with the matching getXxxExtra. A value of a type
     * not listed here throws IllegalArgumentException rather than being dropped.
     */
    fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any?>>) {
        for ((key, value) in params) {
            when (value) {
                null -> intent.putExtra(key, null as Serializable?)
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                // Last, so that the overloads above win (String, Int and Boolean are Serializable
                // too). Covers the ArrayList values.
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException(
                    "Intent extra \"$key\" has unsupported type ${value.javaClass.name}"
                )
            }
        }
    }
}
