/*
 * Holds one SDK error report for Gson serialization; each @SerializedName fixes the JSON key, so
 * renaming a Kotlin property leaves the wire format unchanged, while renaming an annotation value
 * changes it.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

data class ReportSdkErrorRequest(
    @SerializedName("melderelVersion") val melderelVersion: Int,
    @SerializedName("scenario") val scenario: Scenario,
    @SerializedName("method") val method: Method,
    @SerializedName("errorCode") val errorCode: Int,
    @SerializedName("message") val message: String,
    @SerializedName("sdkSessionId") val sdkSessionId: String,
    @SerializedName("host") val host: String?,
    @SerializedName("device") val device: DeviceInfo,
    @SerializedName("stackTrace") val stackTrace: String?,
)
