/*
 * Stand-in for the part of Anko (org.jetbrains.anko) that this app calls. Anko is not served by
 * the package registry, so the few members the app uses are written here from the app's call
 * sites. Only those members exist; this file holds the intent-building helper that the other
 * stand-in files and AddressLinearLayout.kt use.
 */
package org.jetbrains.anko.internals

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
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
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Byte -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is FloatArray -> intent.putExtra(key, value)
                is DoubleArray -> intent.putExtra(key, value)
                is ShortArray -> intent.putExtra(key, value)
                is ByteArray -> intent.putExtra(key, value)
                is CharArray -> intent.putExtra(key, value)
                is Array<*> -> putArray(intent, key, value)
                // Last, so that the more specific overloads above win (String, arrays and many
                // boxed types are Serializable too). Covers e.g. an ArrayList value.
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException(
                    "Intent extra \"$key\" has unsupported type ${value.javaClass.name}"
                )
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun putArray(intent: Intent, key: String, value: Array<*>) {
        val component = value.javaClass.componentType!!
        when {
            String::class.java.isAssignableFrom(component) -> intent.putExtra(key, value as Array<String>)
            Parcelable::class.java.isAssignableFrom(component) -> intent.putExtra(key, value as Array<Parcelable>)
            CharSequence::class.java.isAssignableFrom(component) -> intent.putExtra(key, value as Array<CharSequence>)
            Serializable::class.java.isAssignableFrom(component) -> intent.putExtra(key, value as Serializable)
            else -> throw IllegalArgumentException(
                "Intent extra \"$key\" has unsupported array type ${value.javaClass.name}"
            )
        }
    }
}
