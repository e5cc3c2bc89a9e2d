/*
 * Stand-in for the part of Anko (org.jetbrains.anko) that this app calls. Anko is not served by
 * the package registry, so the few members the app uses are written here from the app's call
 * sites. This file: the Context services and View properties the app sets. The app only writes
 * the View properties; their getters answer what they can and throw otherwise.
 * setBackgroundColorResource is a plain function because WelcomeAdapter.kt calls it as one.
 */
package org.jetbrains.anko

import android.accounts.AccountManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

val Context.accountManager: AccountManager
    get() = AccountManager.get(this)

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

/** Sets a solid background colour (ARGB). Reading it works for a plain colour background only. */
var View.backgroundColor: Int
    get() = when (val bg = background) {
        null -> Color.TRANSPARENT
        is ColorDrawable -> bg.color
        else -> throw UnsupportedOperationException("background is not a plain colour: ${bg.javaClass.name}")
    }
    set(value) = setBackgroundColor(value)

var View.backgroundDrawable: Drawable?
    get() = background
    set(value) {
        background = value
    }

/** Sets the left and right margins to the same value. Reading it needs them to be equal. */
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    get() {
        check(leftMargin == rightMargin) { "left and right margins differ: $leftMargin, $rightMargin" }
        return leftMargin
    }
    set(value) {
        leftMargin = value
        rightMargin = value
    }

/** Sets a solid background colour from a colour resource id (e.g. R.color.x). */
fun View.setBackgroundColorResource(colorId: Int) {
    setBackgroundColor(ContextCompat.getColor(context, colorId))
}
