/*
 * Fetches the device advertising ID in the background and keeps it in a volatile property that any
 * thread can read. initAdId returns at once, and its IO coroutine later fills adId. Until that
 * coroutine finishes, and after a failure or a null ID, adId holds an empty string, so readers
 * must handle that value.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import android.os.SystemClock

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object GoogleAdIdUtil {
    @Volatile var adId: String = ""
        private set

    fun initAdId(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val client = AdvertisingIdClient(context)
                // Fetch the advertising id info, reporting timing or failure, and always release the client
                val info = try {
                    val startTime = SystemClock.elapsedRealtime()
                    client.start()
                    val result = client.info
                    AdvertisingIdClient.recordFetch(result, SystemClock.elapsedRealtime() - startTime, null)
                    result
                } catch (t: Throwable) {
                    AdvertisingIdClient.recordFetch(null, -1L, t)
                    // Rethrowing passes the failure to runCatching, whose onFailure logs it and
                    // resets adId, after the finally block has released the client.
                    throw t
                } finally {
                    client.finish()
                }
                adId = info.id ?: ""
                Logger.i { "adId initiated: $adId" }
            }.onFailure { t ->
                Logger.e { "adId initialization failed: $t" }
                adId = ""
            }
        }
    }
}
