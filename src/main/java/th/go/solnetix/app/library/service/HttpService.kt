/*
 * Sends one POST to the service address and returns the reply text, blocking the calling thread
 * until the reply arrives or the call fails.
 */
package th.go.solnetix.app.library.service

import android.util.Log
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * Calls one server function: a blocking POST of [json] (or of a multipart form) to the service
 * URL + [fnName], which may carry a query such as `?cmd=...`. Callers run it off the main thread.
 * It returns the reply body, or "" on any failure.
 */
open class HttpService(private val fnName: String, private val json: String) {

    fun execute(): String = post(RequestBody.create(JSON, json))

    fun sendRequest(): String = execute()

    fun executeMultiType(body: MultipartBody): String = post(body)

    private fun post(body: RequestBody): String {
        // A new BaseURL is built on every call, so the system property is read again each time.
        val request = Request.Builder().url(BaseURL().serviceURL + fnName).post(body).build()
        return try {
            // use closes the response. A non-2xx status or a missing body yields "", and a thrown
            // exception is logged and also yields "", so callers see "" for every kind of failure.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body()?.string() ?: "" else ""
            }
        } catch (e: Exception) {
            Log.e("HttpService", fnName + ": " + e)
            ""
        }
    }

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")
        /**
         * One client is shared by all instances, so its connection pool is reused. A connect gives
         * up after 15 s and a read after 30 s.
         */
        private val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
    }
}
