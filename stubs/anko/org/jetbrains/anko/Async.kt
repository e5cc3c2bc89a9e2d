/*
 * Stand-in for the part of Anko (org.jetbrains.anko) that this app calls. Anko is not served by
 * the package registry, so the few members the app uses are written here from the app's call
 * sites. This file: doAsync, used by SplashScreenActivity for AccountManager's blocking call.
 */
package org.jetbrains.anko

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One background thread shared by all doAsync blocks; they run one after another, in order. */
private val ankoBackgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "anko-doAsync").apply { isDaemon = true }
}

/**
 * Runs [task] off the main thread, with this object as its receiver (so `this` inside the block
 * is the caller, e.g. the activity). An exception thrown by the block is not swallowed: it reaches
 * the thread's uncaught-exception handler, as on any plain background thread.
 */
fun <T> T.doAsync(task: T.() -> Unit) {
    val receiver = this
    ankoBackgroundExecutor.execute { receiver.task() }
}
