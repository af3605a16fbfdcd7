/*
 * Carries the HTTP status code and message of an error body, read by Gson under the annotated JSON
 * names.
 */
package ir.melderel.billingclient.network.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ErrorDto(
    @SerializedName("httpStatusCode") val httpStatusCode: Int,
    @SerializedName("message") val message: String,
)
