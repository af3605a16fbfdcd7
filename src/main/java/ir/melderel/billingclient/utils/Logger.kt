/*
 * Sends SDK log messages to Android Logcat and keeps a bounded, timestamped in-memory history that
 * getDiagnostics returns as one newline-joined string. configure sets shared flags: enabled gates
 * every call, and isDebug gates only verbose and debug output to Logcat. Each level has a plain
 * overload and a throwable overload. All levels except verbose also add to the history, and the
 * throwable overloads add the full stack trace. Messages are lambdas, built only when logging is
 * enabled.
 */
package ir.melderel.billingclient.utils

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    @Volatile private var isDebug: Boolean = false
    @Volatile private var enabled: Boolean = true
    @Volatile private var logTag: String = DEFAULT_TAG

    /**
     * Cap on history entries: after each add, the oldest entry is dropped once the cap is passed.
     * At 200 entries, a new add briefly makes 201, then removeAt(0) brings it back to 200.
     */
    private const val MAX_LOGS = 200
    private val reportStackTrace = mutableListOf<String>()

    @JvmStatic
    @JvmOverloads
    fun configure(
        isDebug: Boolean,
        logTag: String = DEFAULT_TAG,
        enabled: Boolean = true,
    ) {
        this.isDebug = isDebug
        this.enabled = enabled
        this.logTag = logTag
    }

    /**
     * Runs under the list's monitor, so concurrent loggers, clearDiagnostics and getDiagnostics
     * never see a half-updated list. Each entry gets a US-locale timestamp with a two-digit year,
     * to the second.
     */
    private fun addTrace(message: String) {
        synchronized(reportStackTrace) {
            val timestamp =
                SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US).format(Date())
            reportStackTrace.add("$timestamp: $message")
            if (reportStackTrace.size > MAX_LOGS) reportStackTrace.removeAt(0)
        }
    }

    fun getDiagnostics(): String {
        return synchronized(reportStackTrace) {
            // Copies the list under the lock so the join works on a stable snapshot.
            reportStackTrace.toList().joinToString("\n")
        }
    }

    @JvmStatic
    fun clearDiagnostics() {
        synchronized(reportStackTrace) {
            reportStackTrace.clear()
        }
    }

    @JvmStatic
    fun v(message: () -> String) {
        if (enabled) {
            // The lambda runs whenever enabled is true, even though verbose output reaches Logcat
            // only in debug and never enters the history.
            val msg = message()
            if (isDebug) Log.v(logTag, msg)
        }
    }

    @JvmStatic
    fun d(message: () -> String) {
        if (enabled) {
            val msg = message()
            if (isDebug) Log.d(logTag, msg)
            // Debug lines enter the history even when isDebug is false, so diagnostics can hold
            // entries that never reached Logcat.
            addTrace(msg)
        }
    }

    @JvmStatic
    fun i(message: () -> String) {
        if (enabled) {
            val msg = message()
            // From info upward, Logcat output depends only on enabled, not on isDebug.
            Log.i(logTag, msg)
            addTrace(msg)
        }
    }

    @JvmStatic
    fun w(message: () -> String) {
        if (enabled) {
            val msg = message()
            Log.w(logTag, msg)
            addTrace(msg)
        }
    }

    /**
     * Logs an error at ERROR level and to the diagnostics buffer.
     *
     * The message is lazy to avoid string building when the log is disabled.
     */
    @JvmStatic
    fun e(message: () -> String) {
        if (enabled) {
            val msg = message()
            Log.e(logTag, msg)
            addTrace(msg)
        }
    }

    @JvmStatic
    fun wtf(message: () -> String) {
        if (enabled) {
            val msg = message()
            Log.wtf(logTag, msg)
            addTrace(msg)
        }
    }

    // Logging with stack traces
    @JvmStatic
    fun v(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (enabled) {
            val msg = message()
            if (isDebug) Log.v(logTag, msg, throwable)
        }
    }

    @JvmStatic
    fun d(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (enabled) {
            val msg = message()
            if (isDebug) Log.d(logTag, msg, throwable)
            // stackTraceToString includes causes, so one history entry can span many lines yet
            // counts once toward MAX_LOGS.
            addTrace("$msg: ${throwable.stackTraceToString()}")
        }
    }

    @JvmStatic
    fun i(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (enabled) {
            val msg = message()
            Log.i(logTag, msg, throwable)
            addTrace("$msg: ${throwable.stackTraceToString()}")
        }
    }

    @JvmStatic
    fun w(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (enabled) {
            val msg = message()
            Log.w(logTag, msg, throwable)
            addTrace("$msg: ${throwable.stackTraceToString()}")
        }
    }

    @JvmStatic
    fun e(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (enabled) {
            val msg = message()
            Log.e(logTag, msg, throwable)
            addTrace("$msg: ${throwable.stackTraceToString()}")
        }
    }

    @JvmStatic
    fun wtf(
        throwable: Throwable,
        message: () -> String,
    ) {
        if (enabled) {
            val msg = message()
            Log.wtf(logTag, msg, throwable)
            addTrace("$msg: ${throwable.stackTraceToString()}")
        }
    }

    private const val DEFAULT_TAG: String = "MelderelBillingSDK"
}
