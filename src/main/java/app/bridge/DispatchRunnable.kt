/*
 * Runs one of several background tasks, picked by kind, using a target, an int and a payload. Kind
 * 0 loads a stored notice under a lock, sends it to the server, passes the "latest" value to
 * CounselorNotifier, and then posts a JobFinisher with a reschedule flag to the service's main
 * handler. Kind 1 passes a ListenerSet event to each unreleased ListenerHolder and marks each one
 * as needing an iteration-finished event. Any other kind hands the int and payload to the
 * MessageHost delegate's handleMessage.
 */
package app.bridge

import academy.obsanor.app.CounselorAlertJob
import android.app.job.JobParameters
import androidx.media3.common.C
import androidx.media3.common.util.ListenerHolder
import androidx.media3.common.util.ListenerSet
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.internal.Ref
import media3.MessageHost
import org.json.JSONObject

// Runnable that performs one of several tasks, chosen by [kind].
class DispatchRunnable(
    val target: Any?,
    val generation: Int,
    val payload: Any?,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            // Asks the server for a newer counselor alert, then finishes the job on the main thread.
            0 -> {
                val service = target as CounselorAlertJob
                // The int is compared with service.startCount; if the job has started again, for
                // example jobId 3 while startCount is now 4, this run's result is ignored.
                val jobId = generation
                val params = payload as JobParameters
                val shouldReschedule = Ref.BooleanRef()
                try {
                    // The load holds the CounselorNotifier.INSTANCE lock, so it does not overlap
                    // other code that locks the same object.
                    val knownNotice = synchronized(CounselorNotifier.INSTANCE) {
                        SessionVault(
                            service,
                            "obsanor.counselor.alerts.v1",
                            "counselor-alert.bin",
                        ).load()
                    }
                    // With no stored notice, or if notifying is not allowed, no request is made
                    // and the job finishes without a reschedule.
                    if (knownNotice != null && CounselorNotifier.canNotify(service, true)) {
                        val connection = URL("https://api.mentorapp.example/v1/device/counselor-alert")
                            .openConnection() as HttpURLConnection
                        try {
                            connection.apply {
                                instanceFollowRedirects = false
                                connectTimeout = 7_000
                                readTimeout = 7_000
                                setRequestProperty("X-Obsanor-Notice", knownNotice)
                            }
                            // A 200 reply for a job that has since restarted moves to the else-if
                            // and fails it, so it is not rescheduled.
                            val code = connection.responseCode
                            if (code == 200 && service.startCount == jobId) {
                                val body = connection.inputStream
                                    .bufferedReader(Charsets.UTF_8)
                                    .use { it.readText() }
                                val json = JSONObject(body)
                                // startCount is checked again because reading the body can take up
                                // to 7 s, during which the job may restart.
                                if (service.startCount == jobId && json.has("latest")) {
                                    CounselorNotifier.INSTANCE.handleAlert(
                                        service,
                                        knownNotice,
                                        if (json.isNull("latest")) {
                                            null
                                        } else {
                                            json.getString("latest")
                                        },
                                    )
                                }
                            } else if (code >= 500 || code == 429) {
                                shouldReschedule.element = true
                            }
                        } finally {
                            connection.disconnect()
                        }
                    }
                } catch (e: Exception) {
                    // Any failure in loading, the network, JSON parsing or handleAlert asks for a
                    // reschedule.
                    shouldReschedule.element = true
                }
                // Posted on every path, so the job is always finished on the main thread, with the
                // flag saying whether to retry.
                service.mainHandler.post(JobFinisher(service, jobId, params, shouldReschedule))
            }

            // Delivers the event to every listener that has not been released.
            1 -> {
                val set = target as CopyOnWriteArraySet<ListenerHolder>
                val event = payload as ListenerSet.Event<Any?>
                val gen = generation
                // CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed
                // during invoke do not change this loop.
                for (holder in set) {
                    if (holder.released) continue
                    // An unset generation skips this call. needsIterationFinishedEvent is set either
                    // way.
                    if (gen != C.INDEX_UNSET) holder.flagsBuilder.add(gen)
                    holder.needsIterationFinishedEvent = true
                    event.invoke(holder.listener)
                }
            }

            else -> {
                val host = target as MessageHost
                val delegate = host.delegate
                delegate.handleMessage(generation, payload)
            }
        }
    }
}
