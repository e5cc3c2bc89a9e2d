/*
 * Stand-in for the part of Anko (org.jetbrains.anko) that this app calls. Anko is not served by
 * the package registry, so the few members the app uses are written here from the app's call
 * sites. This file: onScrollChange, called as `view.onScrollChange { _, _, _, _, _ -> ... }` on
 * RecyclerViews (TheMostFragment.kt, CityTheMostFragment.kt). The handler is a plain function run
 * on the main thread; no coroutines library is involved despite the package name, which is kept
 * so the app's import resolves. Needs API 23 (View.setOnScrollChangeListener).
 */
package org.jetbrains.anko.sdk27.coroutines

import android.view.View

/** Replaces this view's scroll-change listener with [handler](view, scrollX, scrollY, oldScrollX, oldScrollY). */
fun View.onScrollChange(handler: (v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) -> Unit) {
    setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
        handler(v, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
