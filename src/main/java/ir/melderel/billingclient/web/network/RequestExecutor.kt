/*
 * Sends HTTP requests through a shared OkHttp client and turns JSON replies into typed objects
 * with Gson. The get and post helpers build a request with the common headers and pass it to
 * enqueue. enqueue runs the request in the background and posts either the parsed result or an
 * ErrorDto to the main thread. postSync goes through executeSync instead, which blocks and throws.
 * Both paths share parseResponseBody, so a body that fails to parse or parses to null becomes
 * InvalidJsonResponseException.
 */
package ir.melderel.billingclient.web.network

import android.os.Handler
import android.os.Looper

import androidx.core.os.HandlerCompat

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import ir.melderel.billingclient.network.CommonHeadersKt
import ir.melderel.billingclient.network.OkHttpClientProvider
import ir.melderel.billingclient.network.ErrorUtilsKt
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.utils.Logger

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

class RequestExecutor(
    private val appPackage: String,
    private val appVersionCode: String,
    private val sdkVersion: String
) {
    private val okHttpClient: OkHttpClient = OkHttpClientProvider.INSTANCE.get()
    @JvmField val gson: Gson = GsonBuilder().serializeNulls().create()
    /**
     * The handler is async, so its callbacks are not held back by sync barriers. Every outcome of
     * enqueue is delivered through it.
     */
    private val mainHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

    fun Request.Builder.allHeaders(installId: String): Request.Builder =
        addHeader("X-INSTALL-ID", installId)
            .addHeader("X-APP-PACKAGE", appPackage)
            .addHeader("X-APP-VERSION", appVersionCode)
            .addHeader("X-SDK-VERSION", sdkVersion)

    fun <T> enqueue(
        request: Request,
        onSuccess: (T) -> Unit,
        onFailure: (ErrorDto) -> Unit,
        responseClass: Class<T>
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                postToMain { onFailure(ErrorUtilsKt.errorFromThrowable(e)) }
            }

            // use closes the response on every branch. A non-2xx status, a blank body and a parse
            // failure each end in onFailure, so onSuccess only ever receives a non-null parsed
            // object.
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        postToMain { onFailure(ErrorUtilsKt.errorFromHttp(it)) }
                        return
                    }
                    val body = it.body.string()
                    if (body.isBlank()) {
                        // Code 0 marks an error made locally, because the HTTP status itself was
                        // successful.
                        postToMain { onFailure(ErrorDto(0, "Empty response body")) }
                        return
                    }
                    try {
                        val result = parseResponseBody(body, responseClass)
                        postToMain { onSuccess(result) }
                    } catch (e: Throwable) {
                        postToMain { onFailure(ErrorUtilsKt.errorFromThrowable(e)) }
                    }
                }
            }

        })
    }

    /**
     * This blocks the calling thread. IOException from execute, HttpException for a non-2xx status
     * and InvalidJsonResponseException all reach the caller. A blank body is not checked here:
     * Gson returns null for it, which parseResponseBody turns into the expected-object error.
     */
    fun <T> executeSync(request: Request, responseClass: Class<T>): T {
        val call = okHttpClient.newCall(request)
        val response = call.execute()
        return response.use { r ->
            if (!r.isSuccessful) {
                Logger.d { "← HTTP ${r.code} [${request.method} ${request.url}]: ${r.message}" }
                throw HttpException(ErrorUtilsKt.errorFromHttp(r))
            }

            val body = r.body.string().also {
                Logger.d { "← HTTP ${r.code} [${request.method} ${request.url}]: $it" }
            }
            parseResponseBody(body, responseClass)
        }
    }

    /**
     * Any Gson failure, and a null result such as the literal body null, becomes
     * InvalidJsonResponseException. enqueue catches it, while executeSync lets it escape.
     */
    private fun <T> parseResponseBody(body: String, responseClass: Class<T>): T =
        try {
            gson.fromJson(body, responseClass)
        } catch (e: Throwable) {
            throw InvalidJsonResponseException(
                "Invalid JSON response: could not parse body",
                e
            )
        } ?: throw InvalidJsonResponseException("Invalid JSON response: expected object", null)

    private fun postToMain(action: () -> Unit) {
        mainHandler.post { action() }
    }

    inline fun <reified T : Any> get(
        url: String,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
        installId: String,
        sessionId: String? = null
    ) {
        // A failure while building the request, such as a malformed url, calls onFailure directly
        // on the caller's thread rather than through the main handler.
        try {
            val request = Request.Builder()
                .url(url)
                .allHeaders(installId)
                .apply {
                    sessionId?.let { addHeader("X-SDK-SESSION-ID", it) }
                }
                .get()
                .build()
            enqueue(request, onSuccess, onFailure, T::class.java)
        } catch (e: Throwable) {
            onFailure(ErrorUtilsKt.errorFromThrowable(e))
        }
    }

    inline fun <reified T : Any, R : Any> post(
        url: String,
        requestBody: R,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
        installId: String,
        sessionId: String? = null
    ) {
        // The body is serialized with the shared gson, so null fields of requestBody are sent as
        // JSON nulls.
        try {
            val request = Request.Builder()
                .url(url)
                .allHeaders(installId)
                .apply {
                    sessionId?.let { addHeader("X-SDK-SESSION-ID", it) }
                }
                .post(gson.toJson(requestBody).toRequestBody(CommonHeadersKt.getJSON_MEDIA_TYPE()))
                .build()
            enqueue(request, onSuccess, onFailure, T::class.java)
        } catch (e: Throwable) {
            onFailure(ErrorUtilsKt.errorFromThrowable(e))
        }
    }

    inline fun <reified T : Any, R : Any> postSync(
        url: String,
        requestBody: R,
        installId: String,
        sessionId: String? = null
    ): T {
        // There is no try here, so build and network errors propagate, and the call blocks until
        // executeSync returns.
        val request = Request.Builder()
            .url(url)
            .allHeaders(installId)
            .apply {
                sessionId?.let { addHeader("X-SDK-SESSION-ID", it) }
            }
            .post(gson.toJson(requestBody).toRequestBody(CommonHeadersKt.getJSON_MEDIA_TYPE()))
            .build()
        Logger.d { "→ POST ${request.url} body=$requestBody" }
        return executeSync(request, T::class.java)
    }
}
