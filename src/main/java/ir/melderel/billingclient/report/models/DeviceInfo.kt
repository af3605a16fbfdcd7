/*
 * Groups the device identifiers and hardware details attached to each error report, and Gson
 * writes each field under its annotated JSON name.
 */
package ir.melderel.billingclient.report.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeviceInfo(
    @SerializedName("advertisingId") val advertisingId: String,
    @SerializedName("androidId") val androidId: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("androidApiVersion") val androidApiVersion: Int
)
