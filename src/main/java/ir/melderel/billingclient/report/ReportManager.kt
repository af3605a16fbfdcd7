/*
 * Filters SDK errors by error code, a server-provided config and random sampling, then sends the
 * ones that pass to a remote endpoint. init must run first. It builds the ReportServices client,
 * reads the market version and Android ID, and requests an InitReportResponse that replaces
 * DEFAULT if the request succeeds. reportErrorIfNeeded then checks each error against
 * shouldProceedReport, adds device info, optional diagnostics and session IDs, and passes the
 * request to the service.
 */
package ir.melderel.billingclient.report

import android.content.Context
import android.os.Build
import android.provider.Settings
import ir.melderel.billingclient.report.models.DeviceInfo
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.report.service.ReportServices
import ir.melderel.billingclient.report.service.ReportServicesImpl
import ir.melderel.billingclient.utils.GoogleAdIdUtil
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.ExtensionsKt
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal object ReportManager {
    private lateinit var reportService: ReportServices

    @Volatile
    private var reportConfig: InitReportResponse = InitReportResponse.DEFAULT

    /**
     * Stays -1 until init stores the version code of the package named by marketId.
     */
    private var marketVersion: Int = -1

    /** Empty until init reads the device's Android ID. */
    private var androidId: String = ""

    @JvmStatic
    fun init(context: Context, marketId: String) {
        GoogleAdIdUtil.initAdId(context)
        val packageName = context.packageName
        val packageVersion = ExtensionsKt.getAppVersionCodeSafe(context).toString()
        val sdkVersion = "202"

        reportService = ReportServicesImpl(packageName, packageVersion, sdkVersion)
        marketVersion = ExtensionsKt.getAppVersionCodeSafe(context, marketId)
        // A null result is stored as empty text because DeviceInfo needs a non-null androidId.
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

        Logger.i { "reportService initialization started" }
        reportService.initReport(
            { initReportResponse ->
                Logger.i { "reportService is initialized" }
                // Only a successful init replaces the config, so after a failure DEFAULT stays in
                // force.
                reportConfig = initReportResponse
            },
            { error -> Logger.e { "reportService initializing failed: $error" } },
        )
    }

    @JvmStatic
    @JvmOverloads
    fun reportErrorIfNeeded(
        scenario: Scenario,
        method: Method,
        errorCode: Int,
        errorMessage: String,
        sessionId: String? = null,
        baseUrl: String? = null,
        logLevel: LogLevel = LogLevel.ERROR,
    ) {
        // Reading the lateinit reportService before init would throw, so such calls are logged and
        // dropped.
        if (!::reportService.isInitialized) {
            Logger.e { "reportError() called before init()." }
            return
        }
        // Error codes 0 and -1005 are never reported, and every other code goes on to the config
        // check.
        if (errorCode != 0 && errorCode != -1005) {
            Logger.i { "reporting an error to SPIX..." }
            Logger.v {
                "reportError() called with scenario=$scenario, method=$method, errorCode=$errorCode, message=$errorMessage"
            }

            if (!shouldProceedReport(logLevel)) {
                Logger.i { "reportError() skipped" }
                return
            }

            val deviceInfo = DeviceInfo(
                advertisingId = GoogleAdIdUtil.adId,
                androidId = androidId,
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidApiVersion = Build.VERSION.SDK_INT,
            )
            // Logger diagnostics are attached only when the current config asks for stack traces.
            val stacktrace = if (reportConfig.includeStackTrace) {
                Logger.getDiagnostics()
            } else {
                null
            }

            val reportSdkErrorModel = ReportSdkErrorRequest(
                marketVersion,
                scenario,
                method,
                errorCode,
                errorMessage,
                IdManager.INSTANCE.sdkSessionId,
                baseUrl,
                deviceInfo,
                stacktrace,
            )
            // The target URL is read from the config at call time, so a server-supplied reportUrl
            // takes effect once init succeeds.
            reportService.reportSdkError(
                reportConfig.reportUrl,
                IdManager.INSTANCE.installId,
                sessionId,
                reportSdkErrorModel,
                { Logger.i { "reportError success" } },
                { error -> Logger.e { "reportError failed: $error" } },
            )
        } else {
            Logger.v { "reportError() called with errorCode=$errorCode, no need to report" }
        }
    }

    private fun shouldProceedReport(targetLogLevel: LogLevel): Boolean {
        // Taking one snapshot keeps all four checks on the same config, even if init replaces it
        // partway through.
        val config = reportConfig
        // With reportSampleRate 30, nextInt(100) returns 0 to 99 and passes only for 0 to 29,
        // about 30 percent. A rate of 100 always passes and 0 never does. The level check passes
        // when the given level's ordinal is at least the configured level's ordinal.
        return config.reportEnabled &&
            config.reportUrl.toHttpUrlOrNull() != null &&
            // sampling against the configured rate
            Random.nextInt(100) < config.reportSampleRate &&
            targetLogLevel.ordinal >= config.reportLogLevel.ordinal
    }
}
