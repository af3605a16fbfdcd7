/*
 * Runs one of several background tasks, picked by kind, each reading its inputs by casting the
 * same generic slots. Kind 0 makes a short HTTPS request, stores the status code and a checked
 * JSON body in Ref holders, and then posts a StatsRefreshTask with them to
 * WidgetStats.mainHandler. Kind 1 passes its five values unchanged to
 * MethodCallHandlerImpl.onTrack. Kind 2, and any other kind, sends a WebViewClient callback to
 * Dart over a BasicMessageChannel, but only if the client is known to the pigeon instance manager.
 * The constructors set which slot holds which value, so a run() branch only works with objects
 * built by the matching constructor.
 */
package app.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import com.cloudwebrtc.webrtc.MethodCallHandlerImpl
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonUtils
import io.flutter.plugins.webviewflutter.ReplyAdapter
import io.flutter.plugins.webviewflutter.ResultCallback
import io.flutter.plugins.webviewflutter.WebViewClientImpl
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.webrtc.MediaStreamTrack

// Runnable that performs one of several tasks, chosen by [kind]: a widget stats fetch,
// a WebRTC track callback, or a WebViewClient login / HTTP auth callback sent to Dart.
class ActionRunnable private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val firstText: String?,
    val secondText: String?,
    val extra: Any?,
) : Runnable {
    /**
     * General constructor with kind given last; extra can only be a String here, which suits kinds
     * 1 and 2, whose branches read extra as a String.
     */
    constructor(
        first: Any?,
        second: Any?,
        firstText: String?,
        secondText: String?,
        extra: String?,
        kind: Int,
    ) : this(kind, first, second, firstText, secondText, extra)

    /**
     * This constructor always builds kind 0. Its argument order differs from the fields:
     * preferences go to first, context to second, and the pending result to extra.
     */
    constructor(
        firstText: String?,
        secondText: String?,
        first: SharedPreferences?,
        second: Context?,
        extra: BroadcastReceiver.PendingResult?,
    ) : this(0, first, second, firstText, secondText, extra)

    /**
     * Always builds kind 3, which run() handles in its else branch as an HTTP auth request, with
     * the HttpAuthHandler kept in extra.
     */
    constructor(
        first: WebViewClientImpl?,
        second: WebView?,
        extra: HttpAuthHandler?,
        firstText: String?,
        secondText: String?,
    ) : this(3, first, second, firstText, secondText, extra)

    /**
     * Kind 0 does blocking network I/O, which Android does not allow on the main thread; its
     * results reach the main thread only through the posted task.
     */
    override fun run() {
        when (kind) {
            // Fetches the widget stats from [firstText] and hands the outcome to the main thread.
            0 -> {
                // These casts come before the try, so a wrongly typed or null slot throws out of
                // run() and no refresh task is posted.
                val preferences = first as SharedPreferences
                val context = second as Context
                val result = extra as BroadcastReceiver.PendingResult
                // Ref holders carry the results into the posted task; if no response arrives, st
                // stays 0 and payload stays null.
                val st = Ref.IntRef()
                val payload = Ref.ObjectRef<String?>()
                try {
                    // If firstText is null, malformed or not https, the URL or the cast throws, and
                    // the catch below leaves both st and payload unset.
                    val conn = URL(firstText)
                        .openConnection() as HttpsURLConnection
                    try {
                        conn.apply {
                            // Times are in milliseconds: 2.5 s to connect and 3 s per read.
                            connectTimeout = 2_500
                            readTimeout = 3_000
                            // Redirects are not followed, so a 3xx reply is kept as its own status
                            // and gives no payload.
                            instanceFollowRedirects = false
                            setRequestProperty("X-Obsanor-Widget", secondText)
                        }
                        // The status is saved before the body is checked, so the task gets, for
                        // example, 500 even though the payload stays null.
                        val code = conn.responseCode.also { st.element = it }
                        if (code == 200) {
                            val text = conn.inputStream.bufferedReader(Charsets.UTF_8)
                                .use { it.readText() }
                            // Malformed JSON throws JSONException into the outer catch.
                            val body = JSONObject(text)
                            val seconds = body.optJSONArray("seconds")
                            // The payload is set only if "seconds" is an array of exactly 7 items;
                            // with 6 items st is still 200 but payload stays null. toString()
                            // writes out the parsed object again rather than the raw text.
                            if (seconds != null && seconds.length() == 7) {
                                payload.element = body.toString()
                            }
                        }
                    } finally {
                        // Runs even when reading or parsing throws, before control reaches the
                        // outer catch.
                        conn.disconnect()
                    }
                } catch (e: Exception) {
                    // Failures leave the payload empty; the refresh below still runs.
                }
                // Posted after success and after any caught failure alike, so the task always gets
                // the PendingResult and the header value used in the request.
                WidgetStats.mainHandler.post(
                    StatsRefreshTask(preferences, secondText, st, payload, context, result),
                )
            }

            1 -> {
                // Casts to nullable types, so null slots are passed on as null instead of
                // throwing.
                MethodCallHandlerImpl.onTrack(
                    first as MethodCallHandlerImpl?,
                    second as MediaStreamTrack?,
                    firstText,
                    secondText,
                    extra as String?,
                )
            }

            // Forwards WebViewClient.onReceivedLoginRequest to Dart.
            2 -> {
                val webViewClient = first as WebViewClientImpl
                val view = second as WebView
                val args = extra as String
                val proxyApi = webViewClient.api
                val callback = ResultCallback(4)
                val registrar = proxyApi.pigeonRegistrar
                // An instance that is not registered cannot be referred to in a pigeon message, so
                // in that case no message is sent.
                val known = registrar.instanceManager.containsInstance(webViewClient)
                if (!known) {
                    AndroidWebkitLibraryPigeonUtils.createError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.",
                        "",
                    )
                    WebViewClientImpl.CALLBACK_RESULT
                } else {
                    val messenger = registrar.binaryMessenger
                    val codec = registrar.codec
                    // The list order is the argument order the receiving side decodes: client,
                    // view, both strings, then args.
                    BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", codec, null)
                        .send(listOf(webViewClient, view, firstText, secondText, args), ReplyAdapter(10, callback))
                }
            }

            // Forwards WebViewClient.onReceivedHttpAuthRequest to Dart.
            else -> {
                val webViewClient = first as WebViewClientImpl
                val view = second as WebView
                // For this branch, firstText holds the host and secondText holds the realm.
                val handler = extra as HttpAuthHandler
                val host = firstText
                val realm = secondText
                val proxyApi = webViewClient.api
                val callback = ResultCallback(4)
                val registrar = proxyApi.pigeonRegistrar
                val known = registrar.instanceManager.containsInstance(webViewClient)
                if (!known) {
                    AndroidWebkitLibraryPigeonUtils.createError(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.",
                        "",
                    )
                    WebViewClientImpl.CALLBACK_RESULT
                } else {
                    val messenger = registrar.binaryMessenger
                    val codec = registrar.codec
                    // The handler goes out as an object alongside host and realm, so it is encoded
                    // through the registrar's codec like the client and view.
                    BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", codec, null)
                        .send(listOf(webViewClient, view, handler, host, realm), ReplyAdapter(17, callback))
                }
            }
        }
    }
}
