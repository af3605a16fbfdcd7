/*
 * Holds the reporting settings returned by the init request, read by Gson under the annotated
 * names, which decide whether, where and how often errors are reported.
 */
package ir.melderel.billingclient.report.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class InitReportResponse(
    @SerializedName("reportEnabled") val reportEnabled: Boolean,
    @SerializedName("reportUrl") val reportUrl: String,
    @SerializedName("reportSampleRate") val reportSampleRate: Int,
    @SerializedName("reportLogLevel") val reportLogLevel: LogLevel,
    @SerializedName("includeStackTrace") val includeStackTrace: Boolean,
) {
    companion object {
        /**
         * Used until the init request succeeds: reporting is on, every report is sampled, DEBUG is
         * the minimum level and stack traces are included.
         */
        val DEFAULT = InitReportResponse(
            reportEnabled = true,
            reportUrl = "https://errors.example/sdk/",
            reportSampleRate = 100,
            reportLogLevel = LogLevel.DEBUG,
            includeStackTrace = true,
        )
    }
}
