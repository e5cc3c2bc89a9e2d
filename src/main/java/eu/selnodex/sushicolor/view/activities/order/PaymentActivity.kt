package eu.selnodex.sushicolor.view.activities.order

/**
 * Together these allow 10 tries at 1 000 ms each, about 10 s in all.
 */
private const val REQUEST_RETRY_TIMES = 10
private const val REQUEST_RETRY_MS = 1_000L
