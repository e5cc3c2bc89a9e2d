/*
 * Sends HTTP requests through one Volley queue shared by the whole process and hands each reply to
 * a completion callback as UTF-8 text plus a status code. getRequestQueue builds the queue on
 * first use and keeps it in the companion object, so every ApiClient instance reuses it. send
 * wraps the route in a Tools.SendRequest whose parameters, headers and timeout come from the
 * route. A successful reply takes its status from responseCode, which parseNetworkResponse writes
 * before Volley delivers the result. A failed reply takes its status from the error's response.
 */
package eu.selnodex.sushicolor.services.api.tools

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.google.gson.Gson
import java.nio.charset.StandardCharsets

/**
 * responseCode starts at 0 and is overwritten by each parsed response; context is only used to
 * find the cache directory.
 */
open class ApiClient(internal var responseCode: Int? = 0, var context: Context)  {
    companion object {
        private var requestQueue: RequestQueue? = null
    }

    interface JSONConvertable {

        /**
         * Serialises the implementing object by reflection over its fields with a new Gson
         * instance on each call.
         */
        fun toJSON(): String {
            return Gson().toJson(this)
        }
    }

    protected fun getRequestQueue(): RequestQueue {
        // One started queue serves every call of the process, so its dispatcher threads start once.
        requestQueue?.let { return it }
        // The cache is capped at 1024 * 1024 * 20 = 20,971,520 bytes inside the app cache
        // directory.
        val cache = DiskBasedCache(context.cacheDir, 1024 * 1024 * 20) // 20 MB

        val network = BasicNetwork(HurlStack())
        val queue = RequestQueue(cache, network)

        queue.start()
        requestQueue = queue

        System.setProperty("http.keepAlive", "false")

        return queue
    }

    /**
     * Returns at once; completion runs later on Volley's delivery thread, and the default
     * completion ignores the result.
     */
    protected fun send(route: ApiRoute, completion: (response: String, status: Int?) -> Unit = { response: String, status: Int? -> }) {
        getRequestQueue().run {
            add(object : Tools.SendRequest(route.httpMethod, route.url,
                    Response.Listener { result ->
                        completion.invoke(String(result.data, StandardCharsets.UTF_8), responseCode)
                    }, Response.ErrorListener { result->
                        if (result.networkResponse != null && result.networkResponse.data != null) {

                            // Volley treats non-2xx statuses as errors, so the server's error body
                            // and its real status still reach the caller here.
                            val str = String(result.networkResponse.data, Charsets.UTF_8)

                            completion.invoke(str, result.networkResponse.statusCode)
                        } else
                        {

                            println("NETWORK ERROR: ####################################")
                            println(result.localizedMessage)
                            println("###################################################")

                            // With no response data, for example a timeout or no connection,
                            // callers get an empty JSON object and status 0.
                            completion.invoke("{}", 0)
                        }
                    }) {

                override fun parameters(): Map<String, Any?>? {
                    return route.parametros
                }

                override fun getHeaders(): Map<String, String>? {
                    return route.cabeceras
                }

                override fun parseNetworkResponse(response: NetworkResponse?): Response<NetworkResponse> {

                        // Stored on the client so the success listener above can report the
                        // status.
                        responseCode = response?.statusCode
                        return super.parseNetworkResponse(response)

                }
            }.apply {
                // Timeout is taken from route.tiempoEspera in milliseconds, and with 0 retries
                // each request is attempted once.
                retryPolicy = DefaultRetryPolicy(
                        route.tiempoEspera,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            })
        }
    }
}
