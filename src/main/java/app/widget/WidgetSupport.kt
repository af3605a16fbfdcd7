/*
 * Renders and refreshes the home-screen widgets from JSON kept in one private preferences file,
 * and also holds unrelated static helpers for focus-search geometry, RecyclerView scrollbar
 * estimates, lenient formatting, number parsing, JSON conversion, certificate pins, media sniffing
 * and Flutter WebView channel registration. The widget path runs from resetTurnsAndRefresh into
 * updateWidgets, which calls getTurnIndex for each widget, and all three read or write keys in the
 * file returned by getWidgetPreferences. updateWidgets builds the message list once, renders every
 * placed widget from it, then sets or cancels a single refresh alarm. The focus helpers work
 * together: firstRectBeatsSecond builds on isOverlappingInDirection and getGapInDirection.
 * transitionGroupSupported is process-wide state written by setTransitionGroupCompat.
 */
package app.widget

import academy.obsanor.app.MainActivity
import academy.obsanor.app.R
import academy.obsanor.app.ObsanorWidgetProvider

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.widget.ResourceManagerInternal
import androidx.appcompat.widget.TintTypedArray
import androidx.concurrent.futures.AbstractResolvableFuture
import androidx.concurrent.futures.Listener
import androidx.concurrent.futures.Waiter
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorInput
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.internal.ApiFeature
import androidx.webkit.internal.ConditionallySupportedFeature
import androidx.webkit.internal.WebViewFeatureInternal

import builders.ListBuilder
import com.google.common.primitives.AsciiDigits
import com.google.common.primitives.IntArrayAsList
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonCodec
import io.flutter.plugins.webviewflutter.ClientCertRequestMessageHandler
import io.flutter.plugins.webviewflutter.PigeonProxyApi
import io.flutter.plugins.webviewflutter.SslCertificateDNameMessageHandler

import text.TextKit

import widget.Presence
import app.bridge.WidgetLine
import app.bridge.WidgetStats

import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.io.StringWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Level
import java.util.logging.Logger

import org.json.JSONArray
import org.json.JSONObject
import kotlin.time.toTimeUnit

/**
 * Subclasses supply the abstract callbacks, and onChanged does nothing by default; every helper
 * with a body lives in the companion object and needs no instance.
 */
@Suppress("UNUSED")
abstract class WidgetSupport {

    open fun onChanged(previous: Boolean) {}
    abstract fun onFailure(error: Throwable)
    abstract fun onChannelAttached(current: BasicMessageChannel<Any?>)
    abstract fun putNext(waiter: Waiter, newValue: Waiter)
    abstract fun putThread(waiter: Waiter, newValue: Thread)
    abstract fun onFocusChanged(entering: Boolean)
    abstract fun onItemsLoaded(items: ArrayList<Any?>)

    abstract fun casListeners(future: AbstractResolvableFuture<*>, expect: Listener, update: Listener): Boolean
    abstract fun casValue(future: AbstractResolvableFuture<*>, expect: Any?, update: Any?): Boolean
    abstract fun casWaiters(future: AbstractResolvableFuture<*>, expect: Waiter, update: Waiter): Boolean

    companion object {
        /**
         * True when the font scale is at least 1.3, so the default 1.0 gives false and 1.3 gives
         * true. updateWidgets uses its own thresholds of 1.35 and 1.25 instead of this one.
         */
        fun isLargeFontScale(context: Context): Boolean {
            val configuration = context.resources.configuration
            return configuration.fontScale >= 1.3f
        }

        // Reads up to 16 code points and rejects the buffer on any non-whitespace control character.
        fun isPrintableTextBuffer(buffer: okio.Buffer): Boolean {
            // peek() reads ahead without consuming, so the caller's buffer keeps all its bytes
            // whatever this returns. An empty buffer gives true.
            try {
                val peek: okio.BufferedSource = buffer.peek()
                var count = 0L
                while (count < 16L && !peek.exhausted()) {
                    peek.require(1L)
                    val peekBuffer = peek.buffer
                    val firstByte = peekBuffer[0L].toInt()
                    // The lead byte's high bits give the UTF-8 sequence length: 110xxxxx needs 2
                    // bytes, 1110xxxx 3 and 11110xxx 4. Requiring them first makes a truncated
                    // sequence throw EOFException, which yields false, instead of a partial
                    // decode; an ASCII byte needs only the byte already required.
                    if ((firstByte and 0xe0) == 192) {
                        peek.require(2L)
                    } else if ((firstByte and 0xf0) == 224) {
                        peek.require(3L)
                    } else if ((firstByte and 0xf8) == 240) {
                        peek.require(4L)
                    }
                    val codePoint = peekBuffer.readUtf8CodePoint()
                    // Tab, newline and carriage return are ISO controls but also whitespace, so
                    // they pass, while a NUL byte fails.
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                    count += 1L
                }
                // Reached after 16 code points or at the end of the data, so only the start of a
                // long buffer is examined.
                return true
            } catch (e: EOFException) {
            }
            return false
        }

        /**
         * Returns an immutable one-element list; a null element is allowed and still gives size 1.
         */
        @JvmStatic
        fun singletonListOf(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        /**
         * Replaces each %s in order with the next argument's string form. A null template becomes
         * the text null, surplus markers stay literal and surplus arguments are appended in
         * brackets: ("a %s b %s", 1) gives "a 1 b %s", and ("x %s", 1, 2) gives "x 1 [2]".
         */
        fun formatTemplate(template: String?, vararg args: Any?): String {
            val text = template.toString()
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            var i = 0
            val length = values.size
            while (i < length) {
                val obj = values[i]
                // Every argument is turned into text before any substitution, so a toString that
                // throws cannot abort formatting: it is logged as a warning and replaced by a
                // marker naming the class, identity hash and exception type.
                val strValue = if (obj == null) {
                    "null"
                } else {
                    try {
                        obj.toString()
                    } catch (t: Exception) {
                        val logger = Logger.getLogger("com.google.common.base.Strings")
                        val errorMsg = "${obj.javaClass.name}@${Integer.toHexString(System.identityHashCode(obj))}"
                        logger.log(Level.WARNING, "Exception during lenientFormat for $errorMsg", t)
                        "<${errorMsg} threw ${t.javaClass.name}>"
                    }
                }
                values[i] = strValue
                i++
            }

            // The capacity guess of 16 characters per argument only sizes the buffer and does not
            // limit the output.
            val builder = StringBuilder(text.length + (16 * values.size))
            var templateStart = 0
            var argIndex = 0

            // Scanning resumes two characters past each marker in the template, not in the output,
            // so a substituted value that itself contains %s is never expanded.
            while (argIndex < values.size) {
                val placeholderStart = text.indexOf("%s", templateStart)
                if (placeholderStart == -1) break
                builder.append(text, templateStart, placeholderStart)
                builder.append(values[argIndex])
                templateStart = placeholderStart + 2
                argIndex++
            }

            builder.append(text, templateStart, text.length)

            // Arguments left over after the template ran out of markers are listed,
            // comma-separated, inside square brackets.
            if (argIndex < values.size) {
                builder.append(" [")
                builder.append(values[argIndex])
                for (j in argIndex + 1 until values.size) {
                    builder.append(", ")
                    builder.append(values[j])
                }
                builder.append(']')
            }

            return builder.toString()
        }

        /**
         * Starts true and is set false by setTransitionGroupCompat once the method turns out to be
         * missing, after which older devices skip the call.
         */
        var transitionGroupSupported = true

        var cachedResult: Boolean? = null
        var cachedState: Boolean? = null
        var cachedValue: Boolean? = null
        var cachedFlag: Boolean? = null

        /**
         * The result is the gap from the source's leading edge to the candidate, clamped to 0 when
         * they overlap. For example, going up with source.top 100 and candidate bottom 80 gives 20.
         */
        fun getGapInDirection(direction: Int, end: Rect, start: Rect): Int {
            return when (direction) {
                View.FOCUS_UP -> Math.max(0, end.top - start.bottom)
                View.FOCUS_DOWN -> Math.max(0, start.top - end.bottom)
                View.FOCUS_LEFT -> Math.max(0, end.left - start.right)
                View.FOCUS_RIGHT -> Math.max(0, start.left - end.right)
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        fun walkParentViews(info: EditorInfo, con: InputConnection?, editText: TextView) {
            if (con != null && info.hintText == null) {
                // Walks up the ancestors without acting on them.
                var current: ViewParent? = editText.parent
                while (current is View) {
                    current = current.parent
                }
            }
        }

        /**
         * Measures how far apart the centres are across the axis of movement: up and down compare
         * horizontal centres, left and right vertical ones. Going up with end spanning x 0..100
         * and start spanning x 60..100 gives |50 - 80| = 30; integer halving drops odd
         * half-pixels.
         */
        fun getCenterDistanceInDirection(direction: Int, end: Rect, start: Rect) = when (direction) {
            View.FOCUS_UP, View.FOCUS_DOWN -> {
                val endCenter = end.left + (end.width() / 2)
                val startCenter = start.left + (start.width() / 2)
                Math.abs(endCenter - startCenter)
            }
            View.FOCUS_LEFT, View.FOCUS_RIGHT -> {
                val endCenter = end.top + (end.height() / 2)
                val startCenter = start.top + (start.height() / 2)
                Math.abs(endCenter - startCenter)
            }
            else -> {
                throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        /**
         * True when dest lies in the given direction of source. For FOCUS_LEFT, dest must start
         * left of source and either end before source's right edge or lie wholly left of it: with
         * source 100..200, dest 50..150 qualifies, but dest 100..150 does not because the left
         * edges are equal.
         */
        fun isCandidateInDirection(direction: Int, source: Rect, dest: Rect): Boolean {
            return when (direction) {
                View.FOCUS_LEFT -> (source.right > dest.right || source.left >= dest.right) && source.left > dest.left
                View.FOCUS_UP -> (source.bottom > dest.bottom || source.top >= dest.bottom) && source.top > dest.top
                View.FOCUS_RIGHT -> (source.left < dest.left || source.right <= dest.left) && source.right < dest.right
                View.FOCUS_DOWN -> (source.top < dest.top || source.bottom <= dest.top) && source.bottom < dest.bottom
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        /**
         * Decides whether first is a better focus target than second. It gives false whenever
         * second overlaps the beam or first does not, so first can only win when it alone is in
         * the beam. Then first wins outright if second is not wholly beyond source, and for left
         * and right it always wins; only up and down go on to compare distances.
         */
        fun firstRectBeatsSecond(direction: Int, source: Rect, first: Rect, second: Rect): Boolean {
            val firstInBeam = isOverlappingInDirection(direction, source, first)
            if (isOverlappingInDirection(direction, source, second) || !firstInBeam) {
                return false
            }
            // The second rect is not fully in the given direction of the source.
            val secondNotAhead = when (direction) {
                View.FOCUS_LEFT -> source.left < second.right
                View.FOCUS_UP -> source.top < second.bottom
                View.FOCUS_RIGHT -> source.right > second.left
                View.FOCUS_DOWN -> source.bottom > second.top
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            if (secondNotAhead) return true
            // Going up with source.top 200 and first.bottom 150, first's gap is 50; a second with
            // top 100 is 100 away at its far edge, so 50 < 100 and first wins. With second.top 180
            // the far edge is 20, 50 >= 20, and first loses.
            if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
                val firstDistance = getGapInDirection(direction, source, first)
                val secondFarEdge = when (direction) {
                    View.FOCUS_LEFT -> source.left - second.left
                    View.FOCUS_UP -> source.top - second.top
                    View.FOCUS_RIGHT -> second.right - source.right
                    View.FOCUS_DOWN -> second.bottom - source.bottom
                    else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                }
                if (firstDistance >= Math.max(1, secondFarEdge)) {
                    return false
                }
            }
            return true
        }

        /**
         * Records a visit at the current time and clears each placed widget's stored turn, so the
         * next render starts every widget at message 0 and, for stale data, uses the presence for
         * zero elapsed hours. apply() updates the in-memory preferences at once, which is why
         * updateWidgets, called right after, already sees the new values.
         */
        @JvmStatic
        fun resetTurnsAndRefresh(activity: MainActivity) {
            val sharedPrefs = getWidgetPreferences(activity)
            val edit = sharedPrefs.edit().putLong("lastVisit", System.currentTimeMillis())
            val manager = AppWidgetManager.getInstance(activity)
            val args = ComponentName(activity, ObsanorWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(args)
            for (widgetId in ids) {
                edit.remove("turn_$widgetId")
            }
            edit.apply()
            updateWidgets(activity)
        }

        /**
         * Every widget read and write in this file goes through this one private file, so keys
         * such as snapshot, stats, enabled, lastVisit, turn_<id> and talkAt_<id> share a single
         * namespace.
         */
        @JvmStatic
        fun getWidgetPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences("obsanor_widget", Context.MODE_PRIVATE)
        }

        /**
         * On API 29 and above the call is made directly. Below that it is attempted until it
         * throws NoSuchMethodError, after which transitionGroupSupported stays false and later
         * calls do nothing for the rest of the process.
         */
        fun setTransitionGroupCompat(group: ViewGroup, enabled: Boolean) {
            if (Build.VERSION.SDK_INT >= 29) {
                group.setTransitionGroup(enabled)
            } else if (transitionGroupSupported) {
                try {
                    group.setTransitionGroup(enabled)
                } catch (e: NoSuchMethodError) {
                    transitionGroupSupported = false
                }
            }
        }

        /**
         * Registers the three ClientCertRequest channels, cancel, ignore and proceed, with handler
         * indexes 0, 1 and 2 in that order. A null api clears each channel's handler instead,
         * detaching all three from the messenger.
         */
        fun setUpClientCertRequestHandlers(binaryMessenger: io.flutter.plugin.common.BinaryMessenger, api: PigeonProxyApi?) {
            // The codec falls back to the plugin's own codec when api or its registrar is null.
            val codec: io.flutter.plugin.common.MessageCodec<Any> = api?.pigeonRegistrar?.codec ?: AndroidWebkitLibraryPigeonCodec(3)
            val cancelChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.cancel", codec, null)
            if (api != null) {
                cancelChannel.setMessageHandler(ClientCertRequestMessageHandler(api, 0))
            } else {
                cancelChannel.setMessageHandler(null)
            }
            val ignoreChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.ignore", codec, null)
            if (api != null) {
                ignoreChannel.setMessageHandler(ClientCertRequestMessageHandler(api, 1))
            } else {
                ignoreChannel.setMessageHandler(null)
            }
            val proceedChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.proceed", codec, null)
            if (api != null) {
                proceedChannel.setMessageHandler(ClientCertRequestMessageHandler(api, 2))
            } else {
                proceedChannel.setMessageHandler(null)
            }
        }

        /**
         * Same pattern for the four SslCertificateDName getters: getCName, getDName, getOName and
         * getUName get handler indexes 0 to 3, and a null api clears all four.
         */
        fun setUpSslCertificateDNameHandlers(binaryMessenger: io.flutter.plugin.common.BinaryMessenger, api: PigeonProxyApi?) {
            val codec: io.flutter.plugin.common.MessageCodec<Any> = api?.pigeonRegistrar?.codec ?: AndroidWebkitLibraryPigeonCodec(3)
            val cNameChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName", codec, null)
            if (api != null) {
                cNameChannel.setMessageHandler(SslCertificateDNameMessageHandler(api, 0))
            } else {
                cNameChannel.setMessageHandler(null)
            }
            val dNameChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName", codec, null)
            if (api != null) {
                dNameChannel.setMessageHandler(SslCertificateDNameMessageHandler(api, 1))
            } else {
                dNameChannel.setMessageHandler(null)
            }
            val oNameChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName", codec, null)
            if (api != null) {
                oNameChannel.setMessageHandler(SslCertificateDNameMessageHandler(api, 2))
            } else {
                oNameChannel.setMessageHandler(null)
            }
            val uNameChannel = BasicMessageChannel(binaryMessenger,
                "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName", codec, null)
            if (api != null) {
                uNameChannel.setMessageHandler(SslCertificateDNameMessageHandler(api, 3))
            } else {
                uNameChannel.setMessageHandler(null)
            }
        }

        // Reads box headers: first an 'ftyp' box with the 'heic' brand, then optionally an 'mpvd' box.
        fun sniffHeicFile(input: ExtractorInput, findMpvdAtom: Boolean): Boolean {
            // The scratch array holds at most a 16-byte header: 4 bytes of size, 4 of type and,
            // for an extended size, 8 more. Everything is peeked, so the input's read position is
            // left where it was.
            val scratch = ParsableByteArray(16)
            var atFileType = true
            while (true) {
                scratch.reset(8)
                // Running out of data before a full header gives false, which is also how the scan
                // ends when the wanted later box never appears.
                if (!input.peekFully(scratch.data, 0, 8, true)) {
                    return false
                }
                var atomSize = scratch.readUnsignedInt()
                val atomType = scratch.readInt()
                val headerSize: Int
                // A 32-bit size of 1 means a 64-bit size follows the type, making the header 16
                // bytes; a size 1 followed by 4096 gives a 4080-byte body.
                if (atomSize == 1L) {
                    if (!input.peekFully(scratch.data, 8, 8, true)) {
                        return false
                    }
                    atomSize = scratch.readUnsignedLongToLong()
                    headerSize = 16
                } else {
                    headerSize = 8
                }
                val headerLength = headerSize.toLong()
                // A size smaller than its own header cannot describe a box, so the sniff fails.
                if (atomSize < headerLength) {
                    return false
                }
                var bodySize = (atomSize - headerLength).toInt()
                // The first box must carry the expected type constant and at least 8 body bytes;
                // its first 4 body bytes are then compared with the expected brand constant.
                if (atFileType) {
                    if (atomType != 1718909296 || bodySize < 8) {
                        return false
                    }
                    scratch.reset(4)
                    input.peekFully(scratch.data, 0, 4, false)
                    if (scratch.readInt() != 1751476579) {
                        return false
                    }
                    // When the later box is wanted, the rest of this body is skipped: 4 bytes were
                    // already peeked, so a 20-byte body advances 16 more, and the loop then
                    // examines each following box.
                    if (findMpvdAtom) {
                        bodySize -= 4
                        input.advancePeekPosition(bodySize, false)
                        atFileType = false
                        continue
                    }
                } else if (atomType != 1836086884) {
                    // Boxes of other types are skipped whole and scanning continues; a box of the
                    // wanted type falls through to return true.
                    if (bodySize != 0) {
                        input.advancePeekPosition(bodySize, false)
                    }
                    continue
                }
                // Reached for the first box when findMpvdAtom is false, or when a later box has
                // the wanted type.
                return true
            }
        }

        /**
         * Renders every placed widget from the stored snapshot and stats, then sets one alarm for
         * the next moment any shown data goes stale. Snapshot data counts only if under two hours
         * old and stamped with today's Tehran date; otherwise a fixed greeting sequence is used.
         * Each widget shows one line picked by its own turn counter, so widgets can differ while
         * sharing one list.
         */
        @JvmStatic
        fun updateWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val provider = ComponentName(context, ObsanorWidgetProvider::class.java)
            val ids = manager.getAppWidgetIds(provider)
            // With no widgets placed it returns at once, so no alarm is set or cancelled either.
            if (!ids.isNotEmpty()) return

            val prefs = getWidgetPreferences(context)
            // A missing or malformed snapshot becomes an empty object, so every opt read below
            // returns its default and isFresh ends up false.
            val item = runCatching {
                JSONObject(prefs.getString("snapshot", "{}") ?: "{}")
            }.getOrDefault(JSONObject())

            // Today's date is formatted in Asia/Tehran with Locale.US, giving Latin digits in
            // yyyy-MM-dd form for the exact string comparisons below.
            val currentTime = System.currentTimeMillis()
            val tehranTimezone = TimeZone.getTimeZone("Asia/Tehran")
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            formatter.timeZone = tehranTimezone
            val currentDate = formatter.format(Date(currentTime))

            val savedTime = item.optLong("updatedAt")
            // 7,200,000 ms is two hours. The range starts at 0, so an updatedAt in the future
            // counts as stale; data saved 90 minutes ago on today's date is fresh, data saved 2
            // hours ago is not.
            val isFresh = prefs.getBoolean("enabled", false) &&
                    currentTime - savedTime in 0L until 7_200_000L &&
                    item.optString("date") == currentDate

            // Stale data always uses plan, which is also the action the open-app button passes on.
            val action = if (isFresh) item.optString("action", "plan") else "plan"
            var ctxDoc = item.optJSONObject("context")
            // The context block counts only inside a fresh snapshot, with today's date, an
            // observedAt between 1 and now, and an expiresAt still ahead. Otherwise ctxDoc becomes
            // null, which empties goal and competition and drops its expiry from the alarm list.
            val freshCtx = ctxDoc != null && isFresh &&
                    ctxDoc.optString("date") == currentDate &&
                    ctxDoc.optLong("observedAt") in 1L..currentTime &&
                    currentTime < ctxDoc.optLong("expiresAt")
            if (!freshCtx) ctxDoc = null

            val goal = ctxDoc?.optJSONObject("goal")
            val competition = ctxDoc?.optJSONObject("competition")

            // Minutes come from the snapshot only when fresh, and negative values are clamped to
            // 0.
            var minutes = if (isFresh) item.optInt("minutes") else 0
            if (minutes < 0) minutes = 0

            val lastVisit = prefs.getLong("lastVisit", 0L)
            // Whole hours since the last visit pick the last Presence constant, in declaration
            // order, whose maxHours is not above them. No recorded visit, or one in the future,
            // gives HERE. If no constant qualifies, last throws NoSuchElementException.
            val presence = if (lastVisit > 0 && lastVisit <= currentTime) {
                val elapsed = (currentTime - lastVisit) / 3_600_000
                Presence.values().last { elapsed >= it.maxHours }
            } else Presence.HERE

            // optString returns an empty string for a missing key, which the blank check below
            // treats like no reminder.
            val customText = item.optString("reminder")

            val targetField = goal?.optString("targetField") ?: ""
            // A non-numeric daily goal becomes null instead of failing, and TextKit.goalMessage
            // receives it as it is.
            val dailyGoal = (goal?.opt("dailyMinutes") as? Number)?.toInt()
            val goalText = TextKit.goalMessage(action, minutes, targetField, dailyGoal)

            // Peer counts are used only when they are numbers, so a string value drops the peer
            // lines just as a missing one does.
            val rawActivePeers = competition?.opt("activePeers")
            val activePeers = (rawActivePeers as? Number)?.toInt()
            val rawAheadPeers = competition?.opt("aheadPeers")
            val aheadPeers = (rawAheadPeers as? Number)?.toInt()

            // Stale data gives four fixed lines led by the presence's own text and pose. Fresh
            // data gives two to six lines: a main line, an optional reminder, an optional goal
            // line, up to two peer lines and a closing line.
            val messages: List<WidgetLine> = if (!isFresh) {
                listOf(
                    WidgetLine(presence.line, presence.pose),
                    WidgetLine(presence.followUp, "talking"),
                    WidgetLine("دوست داری اول یه مرور کوتاه داشته باشیم؟", "thinking"),
                    WidgetLine("هر وقت آماده\u200cای، از دکمه\u0654 پایین بیا تو.", "greeting")
                )
            } else buildList(10) {
                // The main line depends on action first and then minutes: report and resume each
                // have their own line, and any other action shows one line when minutes are logged
                // and another at zero. The pose follows the same split, with greeting for anything
                // but report and resume.
                val mainText = if (action == "report") "امروز رو ساختی!" else if (action == "resume") "من اینجام؛ تو ادامه بده." else if (minutes > 0) "یه قدم دیگه، با هم؟" else "از یه قدم شروع کنیم؟"
                val mainPose = if (action == "report") "encourage" else if (action == "resume") "listening" else "greeting"
                add(WidgetLine(mainText, mainPose))

                // The custom reminder appears only for plan.
                if (action == "plan" && !customText.isNullOrBlank()) {
                    add(WidgetLine(customText, "thinking"))
                }

                if (goalText != null) {
                    add(WidgetLine(goalText, "talking"))
                }

                val isResume = action == "resume"

                // Peer lines are skipped while resuming and need both counts present and
                // non-negative. Zero active peers has its own wording, and a positive ahead count
                // adds a second line.
                if (!isResume && activePeers != null && aheadPeers != null && activePeers >= 0 && aheadPeers >= 0) {
                    val peerText = if (activePeers == 0) "آخرین بررسی، هیچ هم\u200cگروهی تایمر فعال نداشت. با ریتم خودت برو." else "آخرین بررسی، ${TextKit.formatMinutes(activePeers)} هم\u200cگروهی تایمر فعال داشتن. یه دور تمرکز بریم؟"
                    add(WidgetLine(peerText, "talking"))

                    if (aheadPeers > 0) {
                        val aheadText = "آخرین بررسی امروز، ${TextKit.formatMinutes(aheadPeers)} هم\u200cگروهی زمان مطالعه\u0654 معتبر بیشتری داشتن. قدم بعدیت چیه؟"
                        add(WidgetLine(aheadText, "thinking"))
                    }
                }

                // The closing line checks resume, then report, then whether minutes is positive,
                // in that order.
                val finalText = if (isResume) "تایمرت بازه، رفیق. وقتی کارت تموم شد بیا ثبتش کنیم." else if (action == "report") "کارهای امروزت رو جمع کردی. وقتشه یه نفس راحت بکشی!" else if (minutes > 0) "امروز ${TextKit.formatMinutes(minutes)} دقیقه برای خودت وقت گذاشتی. خسته نباشی!" else "برای شروع، یه صفحه یا یه سؤال هم کافیه."
                val finalPose = if (action == "report") "encourage" else "talking"
                add(WidgetLine(finalText, finalPose))
            }

            // A global animator duration scale of 0 switches every widget to one static frame; a
            // missing setting counts as 1.
            val isAnimatorScaleEnabled = Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f) > 0.0f
            val widgetManager = AppWidgetManager.getInstance(context)

            for (element in ids) {
                val nextTurn = getTurnIndex(prefs, element, currentTime)

                // Turn 5 with four messages shows index 1; the modulo keeps any stored turn in
                // range, and the list is never empty, so it cannot divide by zero.
                val message: WidgetLine = messages[nextTurn % messages.size]

                val layout: RemoteViews = RemoteViews(context.packageName, R.layout.widget_wing_o)
                // Forces right-to-left layout whatever the device locale.
                layout.setInt(R.id.widgetRoot, "setLayoutDirection", View.LAYOUT_DIRECTION_RTL)
                layout.setTextViewText(R.id.widgetReply, message.text)

                // Latin digits are shown as Persian digits.
                val minutesDigits = minutes.toString().map { char ->
                    if (char in '0'..'9') "۰۱۲۳۴۵۶۷۸۹"[char - '0'] else char
                }.joinToString("")
                layout.setTextViewText(R.id.widgetTime, "$minutesDigits دقیقه مطالعه\u0654 امروز")
                // The minutes line appears only for fresh data and a font scale under 1.35.
                layout.setViewVisibility(R.id.widgetTime, if (isFresh && context.resources.configuration.fontScale < 1.35f) View.VISIBLE else View.GONE)

                // Turn 0 gets the first-time prompt; every later turn gets the prompt for another
                // line.
                val actionPrompt = if (nextTurn == 0) "روی وینگو بزن تا برات بنویسه" else "یه حرف دیگه؟ روی وینگو بزن"
                layout.setTextViewText(R.id.widgetAction, actionPrompt)

                val allExpressions = ObsanorWidgetProvider.expressions
                // getValue throws NoSuchElementException if a pose has no entry in the expressions
                // map, so every pose used in the message lists needs one.
                val expressionResId = allExpressions.getValue(message.pose)
                val frames: TypedArray = context.resources.obtainTypedArray(expressionResId)

                try {
                    // Clearing first keeps repeated updates from stacking a new flipper on top of
                    // the previous one.
                    layout.removeAllViews(R.id.widgetAnimation)
                    if (isAnimatorScaleEnabled) {
                        val flipper = RemoteViews(context.packageName, R.layout.widget_wing_o_flipper)
                        val length = frames.length()
                        // Each frame of the expression's array becomes one child of the flipper,
                        // in array order.
                        for (j in 0 until length) {
                            val frame = RemoteViews(context.packageName, R.layout.widget_wing_o_expression)
                            val frameRes = frames.getResourceId(j, 0)
                            frame.setImageViewResource(R.id.widgetExpression, frameRes)
                            flipper.addView(R.id.widgetFlipper, frame)
                        }
                        layout.addView(R.id.widgetAnimation, flipper)
                    }

                    // The static frame is taken one fifth of the way through: 10 frames give index
                    // 2, and fewer than 5 frames give index 0.
                    val midIndex = frames.length() / 5
                    val midFrameRes = frames.getResourceId(midIndex, 0)
                    layout.setImageViewResource(R.id.widgetStaticExpression, midFrameRes)

                    // Exactly one of the animated and static views is visible.
                    layout.setViewVisibility(R.id.widgetAnimation, if (isAnimatorScaleEnabled) View.VISIBLE else View.GONE)
                    layout.setViewVisibility(R.id.widgetStaticExpression, if (isAnimatorScaleEnabled) View.GONE else View.VISIBLE)
                } finally {
                    frames.recycle()
                }

                // The data URI carries the widget id so each widget gets its own PendingIntent.
                // Intent matching compares data but not extras, so without it every widget's talk
                // button would share one intent.
                val talkIntent = Intent(context, ObsanorWidgetProvider::class.java).setAction("academy.obsanor.widget.TALK").setData(Uri.parse("obsanor://widget/talk/$element")).putExtra("appWidgetId", element)
                // Using the widget id as request code also keeps each widget's broadcast separate.
                val pendingTalk = PendingIntent.getBroadcast(context, element, talkIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                layout.setOnClickPendingIntent(R.id.widgetSpeaker, pendingTalk)
                layout.setOnClickPendingIntent(R.id.widgetAvatar, pendingTalk)

                // The request code 804 and the intent are identical for every widget, so all open
                // buttons share one PendingIntent. FLAG_UPDATE_CURRENT replaces its action extra
                // with the latest value.
                val openAppIntent = Intent(context, MainActivity::class.java).putExtra("obsanor_widget_action", action).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                val openAppPending = PendingIntent.getActivity(context, 804, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                layout.setOnClickPendingIntent(R.id.widgetOpen, openAppPending)

                val orientation = context.resources.configuration.orientation
                // Landscape reads the minimum height option and portrait the maximum, with 300
                // when absent. A widget is compact unless it is at least 310 high and the font
                // scale is at most 1.25: 320 at scale 1.0 is not compact, 320 at 1.3 is, and the
                // 300 default always is.
                val heightOption = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "appWidgetMinHeight" else "appWidgetMaxHeight"
                val defaultOption = 300
                val height = widgetManager.getAppWidgetOptions(element).getInt(heightOption, defaultOption)
                val compact = !(height >= 310 && !(context.resources.configuration.fontScale > 1.25f))

                val statsPrefs = getWidgetPreferences(context)
                // Stats are read only while the enabled flag is set; an empty or malformed string
                // fails to parse and gives null, which hides the stats group.
                val statsJson = if (statsPrefs.getBoolean("enabled", false)) runCatching {
                    JSONObject(statsPrefs.getString("stats", "") ?: "")
                }.getOrNull() else null

                val observedAt = statsJson?.optLong("observedAt") ?: 0L
                val secondsArray = statsJson?.optJSONArray("seconds")
                // Stats show only when stamped with today's date, observed within the last two
                // hours and carrying exactly seven daily values.
                val hasStats = statsJson?.optString("date") == currentDate &&
                        currentTime - observedAt in 0L until 7_200_000L &&
                        secondsArray?.length() == 7

                layout.setViewVisibility(R.id.widgetStatsGroup, if (hasStats) View.VISIBLE else View.GONE)
                // With stats, a compact widget keeps the avatar and hides the action prompt, and a
                // tall one hides the avatar. Without stats both are shown.
                layout.setViewVisibility(R.id.widgetAvatar, if (hasStats && !compact) View.GONE else View.VISIBLE)
                layout.setViewVisibility(R.id.widgetAction, if (hasStats && compact) View.GONE else View.VISIBLE)

                if (hasStats && statsJson != null && secondsArray != null) {
                    // The stats replace the minutes line.
                    layout.setViewVisibility(R.id.widgetTime, View.GONE)

                    val streakTitle = "زنجیره\u0654 روزها"
                    // A true capped flag prefixes the streak value with ≥.
                    val capPrefix = if (statsJson.optBoolean("capped")) "≥ " else ""
                    val streakValue = WidgetStats.optLocalizedDigits(statsJson, "streak")
                    WidgetStats.setStyledText(layout, R.id.widgetStrip, streakTitle, capPrefix + streakValue, "#B8F3DC")

                    val xpTitle = "امتیاز هفته"
                    WidgetStats.setStyledText(layout, R.id.widgetXp, xpTitle, WidgetStats.optLocalizedDigits(statsJson, "xp"), "#FFD6A5")

                    val rankTitle = "رتبه\u0654 لیگ"
                    WidgetStats.setStyledText(layout, R.id.widgetRank, rankTitle, WidgetStats.optLocalizedDigits(statsJson, "rank"), "#E5CCFF")

                    // The observation time is shown as hours and minutes in Tehran time with
                    // Persian locale formatting.
                    val timeFormatter = SimpleDateFormat("HH:mm", Locale("fa", "IR"))
                    timeFormatter.timeZone = TimeZone.getTimeZone("Asia/Tehran")
                    layout.setTextViewText(R.id.widgetStatsCaption, "مطالعه\u0654 ۷ روز اخیر (دقیقه\u0654 تأییدشده) · ${timeFormatter.format(Date(observedAt))}")

                    // Entry 0 is six days ago and entry 6 is today. Entries that are not numbers
                    // or are negative become null and are drawn as a dash with no bar.
                    val daysList = (0..6).map { ix ->
                        val rawValue = secondsArray.opt(ix)
                        val num = rawValue as? Number
                        num?.toInt()?.takeIf { it >= 0 }
                    }

                    // The 700 by 102 bitmap holds seven 100-pixel columns; column idx is centred
                    // at idx * 100 + 50, so today's column centres at 650.
                    val chartBmp = Bitmap.createBitmap(700, 102, Bitmap.Config.ARGB_8888)
                    val chartCanvas = Canvas(chartBmp)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // A restricted context skips loading the digit font and draws with the default
                    // typeface.
                    val typeface = if (context.isRestricted) null else androidx.core.content.res.ResourcesCompat.getFont(context, R.font.fa_num_medium)

                    paint.typeface = typeface
                    val notNullList = daysList.filterNotNull()
                    val maxVal = notNullList.maxOrNull() ?: 0
                    // The scale never drops below 60, so values under a minute never reach full
                    // height. Bars are at most 40 pixels: with a maximum of 3600, a value of 1800
                    // draws a 20-pixel bar.
                    val maxScale = if (maxVal < 60) 60 else maxVal
                    paint.textAlign = Paint.Align.CENTER
                    val weekDays = arrayOf("یک", "دو", "سه", "چهار", "پنج", "جمعه", "شنبه")
                    val todayCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"))
                    todayCal.timeInMillis = observedAt
                    // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 gives the 0-based index
                    // used with weekDays.
                    val todayDayOfWeek = todayCal.get(Calendar.DAY_OF_WEEK) - 1

                    daysList.forEachIndexed { idx, value ->
                        paint.textSize = 30.0f
                        val centerX = idx * 100.0f + 50f
                        val rawHeight = (value ?: 0).toFloat()
                        val calculatedHeight = rawHeight / maxScale * 40.0f

                        // The last column, today, uses its own pair of colors for bar and labels.
                        paint.color = Color.parseColor(if (idx == 6) "#FFCC97" else "#DEBFF9")
                        // Positive values draw a rounded bar standing on the baseline at y 76, at
                        // least 3 pixels tall so tiny values stay visible; zero draws a short dash
                        // just above it; null draws nothing.
                        if (value != null && value > 0) {
                            val halfWidth = 20f
                            val left = centerX - halfWidth
                            val barHeight = if (calculatedHeight < 3.0f) 3.0f else calculatedHeight
                            val top = 76f - barHeight
                            val right = centerX + halfWidth
                            val bottom = 76f
                            chartCanvas.drawRoundRect(left, top, right, bottom, 5.0f, 5.0f, paint)
                        } else if (value != null && value == 0) {
                            val lineWidth = 14f
                            chartCanvas.drawLine(centerX - lineWidth, 75f, centerX + lineWidth, 75f, paint)
                        }

                        // The label above each column shows whole minutes in Persian digits: 150
                        // seconds gives 2, 0 gives 0, and 1 to 59 seconds give a less-than-one
                        // marker instead of 0.
                        val header = if (value != null) {
                            val minVal = value
                            val minutesLabel = if (1 <= minVal && minVal < 60) {
                                "<۱"
                            } else {
                                (minVal / 60).toString().map { char ->
                                    if (char in '0'..'9') "۰۱۲۳۴۵۶۷۸۹"[char - '0'] else char
                                }.joinToString("")
                            }
                            minutesLabel
                        } else "—"
                        chartCanvas.drawText(header, centerX, 26f, paint)

                        paint.textSize = 25.0f
                        paint.color = Color.parseColor(if (idx == 6) "#FFE6C7" else "#F1E9FC")
                        // Column idx is 6 - idx days before observedAt, hence the offset idx + 1:
                        // with observedAt on a Wednesday, index 3, column 0 gets index 4, the
                        // Thursday six days earlier.
                        val label = if (idx == 6) "امروز" else weekDays[(todayDayOfWeek + idx + 1) % 7]
                        chartCanvas.drawText(label, centerX, 99f, paint)
                    }

                    layout.setImageViewBitmap(R.id.widgetStatsChart, chartBmp)
                    // The accessibility text lists the same whole minutes, oldest first, with a
                    // dash for each missing day.
                    val daysDesc = daysList.joinToString(separator = "، ") { it?.div(60)?.toString() ?: "—" }
                    layout.setContentDescription(R.id.widgetStatsChart, "دقیقه\u0654 تأییدشده از شش روز پیش تا امروز: $daysDesc")
                }

                // Each widget receives its fully built layout in one call; nothing is updated
                // partially.
                widgetManager.updateAppWidget(element, layout)
            }

            // Next Tehran midnight: move one day ahead, then zero the time fields, so 22:30 on one
            // day gives 00:00 of the next.
            val nowCal = Calendar.getInstance(tehranTimezone)
            nowCal.timeInMillis = currentTime
            nowCal.add(Calendar.DATE, 1)
            nowCal.set(Calendar.HOUR_OF_DAY, 0)
            nowCal.set(Calendar.MINUTE, 0)
            nowCal.set(Calendar.SECOND, 0)
            nowCal.set(Calendar.MILLISECOND, 0)
            val nextMidnight = nowCal.timeInMillis

            // The stats time is read again here without the enabled check, and is null when
            // parsing fails.
            val statsObservedAt = runCatching {
                JSONObject(prefs.getString("stats", "") ?: "").optLong("observedAt")
            }.getOrNull()

            // Recent stats go stale two hours after observation or at midnight, whichever comes
            // first; the fresh snapshot follows the same rule on the next line.
            val recentObservedAt = statsObservedAt?.takeIf { currentTime - it in 0L until 7_200_000L }
            val refreshAt = recentObservedAt?.let { minOf(it + 7_200_000L, nextMidnight) }

            val snapshotTime = if (isFresh) minOf(savedTime + 7_200_000L, nextMidnight) else null
            val ctxExpiry = ctxDoc?.optLong("expiresAt")

            // Only future times are kept and the earliest wins: at 10:00, a snapshot saved at 9:30
            // gives 11:30 and a context expiring at 10:45 gives 10:45, so the alarm is set for
            // 10:45. With nothing left the pending alarm is cancelled.
            val alarms = listOfNotNull(refreshAt, snapshotTime, ctxExpiry)
            val filtered = alarms.filter { it > currentTime }
            val nextAlarm = filtered.minOrNull()

            // The string alarm is the value of Context.ALARM_SERVICE.
            val alarmManager = context.getSystemService("alarm") as AlarmManager
            val alarmIntent = Intent(context, ObsanorWidgetProvider::class.java).setAction("academy.obsanor.widget.REFRESH")
            // The fixed request code and intent make set replace the earlier alarm instead of
            // adding one. RTC is wall-clock time that does not wake the device.
            val updatePi = PendingIntent.getBroadcast(context, 805, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            if (nextAlarm != null) {
                alarmManager.set(AlarmManager.RTC, nextAlarm, updatePi)
            } else {
                alarmManager.cancel(updatePi)
            }
        }

        /**
         * A widget's stored turn counts only within 10 minutes (600,000 ms) of its last talk time;
         * after that, or when that time lies in the future, it restarts at 0. A talk 9 minutes ago
         * with turn 3 stored gives 3, one 11 minutes ago gives 0.
         */
        @JvmStatic
        fun getTurnIndex(prefs: SharedPreferences, widgetId: Int, now: Long): Int {
            val lastTurnTime = prefs.getLong("talkAt_$widgetId", 0L)
            val diff = now - lastTurnTime
            return if (diff in 0..599_999) prefs.getInt("turn_$widgetId", 0) else 0
        }

        /**
         * Linear scan of a from start up to but not including end; -1 means not found, and indices
         * outside the array throw.
         */
        fun indexOfInt(a: IntArray, element: Int, start: Int, end: Int): Int {
            var i = start
            while (i < end) {
                if (a[i] == element) return i
                i++
            }
            return -1
        }

        /**
         * Narrows to Int and throws IllegalArgumentException with Out of range: <value> when the
         * Long does not fit; 2^31 fails because it truncates to Int.MIN_VALUE.
         */
        fun toIntExact(value: Long): Int {
            val intValue = value.toInt()
            com.google.common.base.Preconditions.checkArgument(intValue.toLong() == value, "Out of range: %s", value)
            return intValue
        }

        /**
         * min is checked before max, so when min exceeds max a value below min returns min and any
         * other value returns max.
         */
        fun clamp(value: Int, min: Int, max: Int): Int {
            if (value < min) return min
            if (value > max) return max
            return value
        }

        /**
         * Delivers the error to the callback as a failed Result, calling it directly on the
         * current thread.
         */
        fun <T> completeWithError(callback: (Result<T>) -> Unit, error: AndroidWebKitError) {
            callback(Result.failure(error))
        }

        /**
         * Estimates the scrollbar offset from the visible children. targetPos counts the items
         * before the visible range, or after it when isLayoutEnd; without smooth scrolling that
         * count is the offset. With it, the average pixels per visible item times targetPos, plus
         * how far the first child sits past the start padding: positions 10 to 14 spanning 500 px,
         * first child 30 px above the padding, give 10 * 100 + 30 = 1030.
         */
        fun computeScrollOffset(state: RecyclerView.State, helper: OrientationHelper, startChild: View?, endChild: View?, layoutManager: RecyclerView.LayoutManager, smoothScrollbar: Boolean, isLayoutEnd: Boolean): Int {
            // A missing child, a layout with no children or an empty adapter gives 0, here and in
            // the two functions below.
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                val minPos = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild))
                val maxPos = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild))
                val targetPos = if (isLayoutEnd) Math.max(0, state.itemCount - maxPos - 1) else Math.max(0, minPos)
                if (!smoothScrollbar) return targetPos
                val scale = Math.abs(helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)).toFloat() / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1)
                val offset = targetPos * scale + (helper.startAfterPadding - helper.getDecoratedStart(startChild))
                return Math.round(offset)
            }
            return 0
        }

        /**
         * Without smooth scrolling the range is the item count; otherwise the average pixels per
         * visible item times the item count, so 100 px per item and 50 items give 5000.
         */
        fun computeScrollRange(state: RecyclerView.State, helper: OrientationHelper, startChild: View?, endChild: View?, layoutManager: RecyclerView.LayoutManager, smoothScrollbar: Boolean): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbar) return state.itemCount
                val scale = (helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)).toFloat() / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1)
                return (scale * state.itemCount).toInt()
            }
            return 0
        }

        /**
         * The visible extent: without smooth scrolling the number of items from start to end
         * inclusive, so positions 10 and 14 give 5; otherwise their pixel span, capped at the
         * layout's total space.
         */
        fun computeItemCountBetween(state: RecyclerView.State, helper: OrientationHelper, startChild: View?, endChild: View?, layoutManager: RecyclerView.LayoutManager, smoothScrollbar: Boolean): Int {
            if (layoutManager.childCount != 0 && state.itemCount != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbar) return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1
                val diff = helper.getDecoratedEnd(endChild) - helper.getDecoratedStart(startChild)
                return Math.min(helper.totalSpace, diff)
            }
            return 0
        }

        /**
         * Produces sha256/ followed by the Base64 of the SHA-256 digest of the certificate's
         * encoded public key. A 32-byte digest yields 44 Base64 characters ending in one padding
         * character.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun computeSha256Pin(cert: X509Certificate): String {
            val builder = StringBuilder("sha256/")
            val encoded = cert.publicKey.encoded
            val len = encoded.size
            if (0L > encoded.size.toLong() || encoded.size.toLong() - 0L < len.toLong()) throw ArrayIndexOutOfBoundsException("size=${encoded.size} offset=0 byteCount=$len")
            val dataCopy = encoded.copyOfRange(0, len)
            val keyString = okio.ByteString.of(*dataCopy)
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(dataCopy, 0, keyString.size)
            val hash = digest.digest()
            okio.ByteString.of(*hash)

            // Base64 encoding of the digest with '=' padding.
            val map = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toByteArray()
            val out = ByteArray((hash.size + 2) / 3 * 4)
            // end is the largest multiple of 3 within the digest, 30 for 32 bytes, leaving 2 bytes
            // for the padded tail.
            val end = hash.size - hash.size % 3
            var i = 0
            var o = 0
            while (i < end) {
                val b0 = hash[i].toInt()
                val b1 = hash[i + 1].toInt()
                val b2 = hash[i + 2].toInt()
                i += 3
                // Each 3 bytes become four 6-bit indices into the alphabet: b0's top 6 bits, its
                // low 2 with b1's top 4, b1's low 4 with b2's top 2, then b2's low 6. Masking with
                // 0xff undoes the sign extension of Byte.toInt().
                out[o] = map[(b0 and 0xff) shr 2]
                out[o + 1] = map[((b0 and 3) shl 4) or ((b1 and 0xff) shr 4)]
                out[o + 2] = map[((b1 and 0xf) shl 2) or ((b2 and 0xff) shr 6)]
                out[o + 3] = map[b2 and 0x3f]
                o += 4
            }
            // A 1-byte tail gives two characters and two padding bytes, a 2-byte tail three
            // characters and one.
            when (hash.size - end) {
                1 -> {
                    val b0 = hash[i].toInt()
                    out[o] = map[(b0 and 0xff) shr 2]
                    out[o + 1] = map[(b0 and 3) shl 4]
                    out[o + 2] = 61
                    out[o + 3] = 61
                }
                2 -> {
                    val b0 = hash[i].toInt()
                    val b1 = hash[i + 1].toInt()
                    out[o] = map[(b0 and 0xff) shr 2]
                    out[o + 1] = map[((b0 and 3) shl 4) or ((b1 and 0xff) shr 4)]
                    out[o + 2] = map[(b1 and 0xf) shl 2]
                    out[o + 3] = 61
                }
            }
            return builder.append(String(out, Charsets.UTF_8)).toString()
        }

        /**
         * Checks whether dest shares any span with source across the direction of travel:
         * horizontal extent when moving up or down, vertical when moving left or right. Touching
         * edges count, so dest.right 100 and source.left 100 overlap.
         */
        fun isOverlappingInDirection(direction: Int, source: Rect, dest: Rect) = when (direction) {
            View.FOCUS_UP, View.FOCUS_DOWN -> dest.right >= source.left && dest.left <= source.right
            View.FOCUS_LEFT, View.FOCUS_RIGHT -> dest.bottom >= source.top && dest.top <= source.bottom
            else -> {
                throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
        }

        /**
         * Compares structurally: byte, int, long and double arrays by content, object arrays and
         * lists element by element with recursion, and maps by size plus each key's presence and
         * deeply equal value. Any other pairing, such as a list against an array, uses ==.
         */
        fun deepEquals(o1: Any?, o2: Any?): Boolean {
            return when {
                o1 is ByteArray && o2 is ByteArray -> o1.contentEquals(o2)
                o1 is IntArray && o2 is IntArray -> o1.contentEquals(o2)
                o1 is LongArray && o2 is LongArray -> o1.contentEquals(o2)
                o1 is DoubleArray && o2 is DoubleArray -> o1.contentEquals(o2)
                o1 is Array<*> && o2 is Array<*> -> {
                    if (o1.size != o2.size) return false
                    var i = 0; while (i < o1.size) { if (!deepEquals(o1[i], o2[i])) return false; i++ }
                    true
                }
                o1 is List<*> && o2 is List<*> -> {
                    if (o1.size != o2.size) return false
                    var i = 0; while (i < o1.size) { if (!deepEquals(o1[i], o2[i])) return false; i++ }
                    true
                }
                o1 is Map<*, *> && o2 is Map<*, *> -> {
                    if (o1.size != o2.size) return false
                    for ((key, value) in o1) {
                        if (!o2.containsKey(key) || !deepEquals(value, o2[key])) return false
                    }
                    true
                }
                else -> o1 == o2
            }
        }

        /**
         * Resolves the attribute's resource id through ContextCompat first, falling back to the
         * TypedArray's own lookup when the attribute is missing, is not a resource reference, or
         * resolution returns null.
         */
        fun getColorStateListFromArray(context: Context, array: TypedArray, index: Int): ColorStateList? {
            if (array.hasValue(index)) {
                val resId = array.getResourceId(index, 0)
                if (resId != 0) {
                    val csl = androidx.core.content.ContextCompat.getColorStateList(context, resId)
                    if (csl != null) return csl
                }
            }
            return array.getColorStateList(index)
        }

        /**
         * Same fallback order as for color state lists, with the drawable loaded through
         * loadDrawable.
         */
        fun getDrawableFromArray(context: Context, array: TypedArray, index: Int): Drawable? {
            if (array.hasValue(index)) {
                val resId = array.getResourceId(index, 0)
                if (resId != 0) {
                    val drawable = loadDrawable(context, resId)
                    if (drawable != null) return drawable
                }
            }
            return array.getDrawable(index)
        }

        /**
         * Resolves through appcompat's shared ResourceManagerInternal instance instead of the
         * context's resources directly.
         */
        fun loadDrawable(context: Context, resId: Int): Drawable? {
            return ResourceManagerInternal.get().getDrawable(context, resId)
        }

        /**
         * No arguments give the shared empty list; otherwise the whole array, from 0 to its size,
         * is wrapped in IntArrayAsList.
         */
        fun intsToList(vararg ints: Int): List<Int> {
            if (ints.isEmpty()) return Collections.emptyList()
            return IntArrayAsList(0, ints.size, ints)
        }

        /**
         * Reads 8192 characters at a time until read returns -1 and joins them. The reader is not
         * closed here, and an IOException from read propagates.
         */
        @Throws(IOException::class)
        fun readAllText(reader: BufferedReader): String {
            val sw = StringWriter()
            val buffer = CharArray(8192)
            var n = reader.read(buffer)
            while (n >= 0) {
                sw.write(buffer, 0, n)
                n = reader.read(buffer)
            }
            return sw.toString()
        }

        /**
         * Saturates instead of truncating: 3,000,000,000 gives Int.MAX_VALUE, whereas toInt alone
         * would wrap to a negative number.
         */
        fun clampToInt(value: Long): Int {
            return if (value > Int.MAX_VALUE) Int.MAX_VALUE else if (value < Int.MIN_VALUE) Int.MIN_VALUE else value.toInt()
        }

        /**
         * Same lookup order as getColorStateListFromArray, reading raw values through the wrapped
         * TypedArray and falling back to the TintTypedArray's own lookup.
         */
        fun getColorStateListOrDefault(context: Context, attributes: TintTypedArray, index: Int): ColorStateList? {
            val typedArray = attributes.wrappedTypeArray
            if (typedArray.hasValue(index)) {
                val resId = typedArray.getResourceId(index, 0)
                if (resId != 0) {
                    val csl = androidx.core.content.ContextCompat.getColorStateList(context, resId)
                    if (csl != null) return csl
                }
            }
            return attributes.getColorStateList(index)
        }

        fun isFeatureSupported(name: String): Boolean {
            // Ensures the feature holder class is initialized before the lookup.
            WebViewFeatureInternal.VISUAL_STATE_CALLBACK
            // Every ApiFeature whose public name matches is collected, not just the first.
            val allFeatures = ApiFeature.values()
            val matchingFeatures = HashSet<ConditionallySupportedFeature>()
            for (feature in allFeatures) {
                val candidate: ConditionallySupportedFeature = feature
                if (candidate.publicFeatureName == name) {
                    matchingFeatures.add(candidate)
                }
            }
            val isUnknown = matchingFeatures.isEmpty()
            // An unknown name throws instead of returning false. Any matching feature reporting
            // isSupportedByFramework() or isSupportedByWebView() counts as supported.
            if (isUnknown) {
                throw RuntimeException("Unknown feature $name")
            }
            for (feature in matchingFeatures) {
                val apiFeature = feature as ApiFeature
                if (apiFeature.isSupportedByFramework() || apiFeature.isSupportedByWebView()) return true
            }
            return false
        }

        /**
         * Joins four bytes big-endian: 0x01, 0x02, 0x03, 0x04 gives 0x01020304. Only b1 is left
         * unmasked because its sign bits are shifted out, and a b1 of 0x80 or above makes the
         * result negative.
         */
        fun bytesToInt(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
            return (b1.toInt() shl 24) or ((b2.toInt() and 0xFF) shl 16) or ((b3.toInt() and 0xFF) shl 8) or (b4.toInt() and 0xFF)
        }

        /**
         * An IntArrayAsList is copied straight from its array between start and end. Any other
         * collection is unboxed element by element, where a null element throws
         * NullPointerException and a non-Number throws ClassCastException.
         */
        fun toIntArray(collection: Collection<*>): IntArray {
            if (collection is IntArrayAsList) {
                return Arrays.copyOfRange(collection.array, collection.start, collection.end)
            }
            val boxed = collection.toTypedArray()
            val length = boxed.size
            val result = IntArray(length)
            for (i in 0 until length) {
                result[i] = (boxed[i]!! as Number).toInt()
            }
            return result
        }

        /**
         * Parses an optional leading minus followed by ASCII decimal digits, returning null
         * instead of throwing. A plus sign, whitespace, an empty string, a lone minus or any stray
         * character gives null. The value is built as a Long and must then fit in Int, so
         * -2147483648 parses and 2147483648 gives null.
         */
        fun parseIntOrNull(text: String): Int? {
            val parsed: Long? = run {
                if (text.isEmpty()) return@run null
                val negative = text[0] == '-'
                val start = if (negative) 1 else 0
                if (start == text.length) return@run null
                val firstChar = text[start]
                // The digit table is consulted only for characters below 0x80; anything else
                // counts as an invalid digit.
                val firstDigit = if (firstChar < '\u0080') AsciiDigits.asciiDigits[firstChar.code].toInt() else -1
                if (firstDigit < 0 || firstDigit >= 10) return@run null
                // Accumulates negatively so that Long.MIN_VALUE can be parsed.
                var accumulator = -firstDigit.toLong()
                val limit = Long.MIN_VALUE / 10
                var index = start + 1
                while (index < text.length) {
                    val c = text[index]
                    index++
                    val digit = if (c < '\u0080') AsciiDigits.asciiDigits[c.code].toInt() else -1
                    // Both checks stop overflow before it happens: accumulator < limit means
                    // multiplying by 10 would pass Long.MIN_VALUE, and the check after it means
                    // subtracting the digit would.
                    if (digit < 0 || digit >= 10 || accumulator < limit) return@run null
                    accumulator *= 10
                    if (accumulator < digit.toLong() + Long.MIN_VALUE) return@run null
                    accumulator -= digit
                }
                // A positive result of exactly 2^63 cannot be negated into a Long, so it gives
                // null.
                if (negative) accumulator else if (accumulator == Long.MIN_VALUE) null else -accumulator
            }
            return if (parsed != null && parsed == parsed.toInt().toLong()) parsed.toInt() else null
        }

        /**
         * Marks the builder read-only and returns it, or the shared Empty list when it holds
         * nothing, so every empty result is the same object.
         */
        fun toUnmodifiableList(builder: ListBuilder): ListBuilder {
            builder.checkIsMutable()
            builder.isReadOnly = true
            if (builder.length > 0) return builder
            return ListBuilder.Empty
        }

        /**
         * Converts a value into something org.json accepts: null becomes JSONObject.NULL, JSON
         * types pass through, collections and arrays become JSONArrays and maps JSONObjects,
         * recursively. Primitive wrappers and strings stay as they are, other objects from java.
         * packages become their toString, and anything else, or any exception during conversion,
         * gives null.
         */
        fun toJsonValue(value: Any?): Any? {
            if (value == null) return JSONObject.NULL
            if (value is JSONObject || value is JSONArray || value == JSONObject.NULL) return value

            return try {
                when {
                    value is Collection<*> -> JSONArray().also { arr ->
                        value.forEach { item ->
                            arr.put(toJsonValue(item))
                        }
                    }
                    // Reflection handles primitive arrays as well as object arrays, boxing each
                    // element before it is converted.
                    value.javaClass.isArray -> JSONArray().also { arr ->
                        val len = java.lang.reflect.Array.getLength(value)
                        var i = 0
                        while (i < len) {
                            val item = java.lang.reflect.Array.get(value, i)
                            val converted = toJsonValue(item)
                            arr.put(converted)
                            i++
                        }
                    }
                    // Keys must be strings; any other key throws ClassCastException, which the
                    // catch below turns into null for the whole value.
                    value is Map<*, *> -> JSONObject().also { obj ->
                        value.forEach { (key, item) ->
                            val k = key as String
                            obj.put(k, toJsonValue(item))
                        }
                    }
                    else -> when (value) {
                        is Boolean, is Byte, is Char, is Double, is Float, is Int, is Long, is Short, is String -> value
                        else -> {
                            // The class's package decides the fallback: a java.math.BigDecimal
                            // becomes its text, while a class outside java. packages, or one with
                            // no package, becomes null.
                            val pkgName = value.javaClass.`package`?.name
                            val isJavaPkg = pkgName != null && pkgName.startsWith("java.")
                            if (isJavaPkg) value.toString() else null
                        }
                    }
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Converts through java.util.concurrent.TimeUnit, which truncates toward zero and
         * saturates at the Long bounds, so 90 seconds converted to minutes gives 1.
         */
        fun convertTimeUnit(duration: Long, fromUnit: kotlin.time.DurationUnit, toUnit: kotlin.time.DurationUnit): Long {
            val convertLong = fromUnit.toTimeUnit()
            return toUnit.toTimeUnit().convert(duration, convertLong)
        }
    }
}
