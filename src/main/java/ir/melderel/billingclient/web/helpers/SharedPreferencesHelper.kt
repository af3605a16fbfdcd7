/*
 * Keeps one pending purchase's SKU, session and payment IDs, plus a random install ID, in an
 * app-private preferences file. save writes the three purchase IDs in a single edit, load returns
 * them with empty strings for any missing key, and remove clears them while leaving the install ID
 * in place.
 */
package ir.melderel.billingclient.web.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

class SharedPreferencesHelper(context: Context) {

    private companion object {
        const val PREFS_FILE_NAME = "melderel-payment-sdk"
        const val KEY_SKU_ID = "sku_id"
        const val KEY_SESSION_ID = "session_id"
        const val KEY_PAYMENT_ID = "payment_id"
        const val KEY_INSTALL_ID = "install_id"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    fun getOrCreateInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        // A stored value that is null or empty counts as absent, so a new UUID replaces it.
        if (!existing.isNullOrEmpty()) return existing

        val newId = UUID.randomUUID().toString()
        // The default edit applies asynchronously, so the ID is returned before the write is sure
        // to be on disk.
        prefs.edit { putString(KEY_INSTALL_ID, newId) }
        return newId
    }

    fun save(skuId: String, sessionId: String, paymentId: String) {
        prefs.edit {
            putString(KEY_SKU_ID, skuId)
            putString(KEY_SESSION_ID, sessionId)
            putString(KEY_PAYMENT_ID, paymentId)
        }
    }

    fun load(): SharedPreferencesData {
        val skuId = prefs.getString(KEY_SKU_ID, "") ?: ""
        val sessionId = prefs.getString(KEY_SESSION_ID, "") ?: ""
        val paymentId = prefs.getString(KEY_PAYMENT_ID, "") ?: ""
        return SharedPreferencesData(skuId, sessionId, paymentId)
    }

    fun remove() {
        prefs.edit {
            remove(KEY_SKU_ID)
            remove(KEY_SESSION_ID)
            remove(KEY_PAYMENT_ID)
        }
    }

    data class SharedPreferencesData(
        val skuId: String,
        val sessionId: String,
        val paymentId: String
    )
}
