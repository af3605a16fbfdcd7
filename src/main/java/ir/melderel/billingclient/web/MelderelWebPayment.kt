/*
 * A singleton runs a browser-based purchase flow against a backend reached through Services. init
 * registers the install once, keeps the returned base URL, and answers every queued caller.
 * startWebPayment fetches a payment URL and opens it through CustomTabLauncherActivity.
 * paymentCallback saves the returned ids and fetches an invoice that becomes PurchaseData, while
 * paymentDismissCallback ends a purchase that got no callback. consumeSync and getSkusSync block
 * the calling thread. Every call except init throws IllegalStateException until an init request
 * has succeeded.
 */
package ir.melderel.billingclient.web

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import ir.melderel.billingclient.network.ErrorUtilsKt
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.ExtensionsKt
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import ir.melderel.billingclient.web.helpers.IntentHelper
import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlResponse
import ir.melderel.billingclient.web.models.PurchaseData
import ir.melderel.billingclient.web.service.OkHttpServices
import ir.melderel.billingclient.web.service.Services
import java.util.UUID

object MelderelWebPayment {

    private lateinit var appContext: Context
    private var baseUrl: String? = null
    /**
     * initialized is set only by a successful response. initInProgress keeps concurrent init calls
     * from sending a second request.
     */
    private var initialized = false
    private var initInProgress = false

    /**
     * These two lists grow in step, one entry per waiting init call. Both are cleared together
     * when the request ends, so only one callback of each pair ever runs.
     */
    private val pendingOnSuccess = mutableListOf<(Boolean) -> Unit>()
    private val pendingOnFailure = mutableListOf<(ErrorDto) -> Unit>()

    private lateinit var services: Services

    private val gson = Gson()

    /**
     * These hold the callbacks of the current purchase only. A new startWebPayment overwrites
     * them, and the success, failure and dismiss paths clear them.
     */
    private var onPurchaseCallback: ((PurchaseData) -> Unit)? = null
    private var onPurchaseLoadingCallback: (() -> Unit)? = null
    private var onPurchaseErrorCallback: ((ErrorDto) -> Unit)? = null
    private var onPaymentDismissCallback: (() -> Unit)? = null
    private var closeCustomTabCallback: (() -> Unit)? = null

    /**
     * Reset by startWebPayment and set by paymentCallback. Once set, paymentDismissCallback does
     * nothing, so a dismiss signal after the payment returned cannot cancel the invoice fetch.
     */
    private var paymentCallbackReceived = false

    /**
     * Lazy because it needs appContext, which exists only after init has run.
     */
    private val sharedPreferencesHelper: SharedPreferencesHelper by lazy {
        SharedPreferencesHelper(appContext)
    }

    /**
     * Held until paymentCallback invokes it once and drops it. A dismiss drops it without invoking
     * it.
     */
    fun registerCloseCustomTabCallback(callback: () -> Unit) {
        this.closeCustomTabCallback = callback
    }

    fun unregisterCloseCustomTabCallback() {
        this.closeCustomTabCallback = null
    }

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(
        context: Context,
        versionCode: Int,
        onSuccess: (Boolean) -> Unit = { },
        onFailure: (ErrorDto) -> Unit = { },
    ) {
        Logger.i { "MelderelPayment.init() called" }
        appContext = context.applicationContext

        Logger.i { "MelderelPayment installId=${IdManager.INSTANCE.installId} sdkVersion=$versionCode" }

        // Custom Tabs are supported when at least one activity can handle the intent
        val customTabIntent = IntentHelper.INSTANCE.customTabIntent("https://store.example")
        val resolveInfos = context.packageManager.queryIntentActivities(
            customTabIntent,
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // Computed on every call, including when init has already succeeded, so the immediate
        // success callback still gets a current answer.
        val supported = resolveInfos.isNotEmpty()

        // An already initialized SDK answers at once and sends no network request.
        if (initialized) {
            onSuccess(supported)
            return
        }

        // Queued before the in-progress check, so a caller arriving while a request is running is
        // still answered when that request ends.
        pendingOnSuccess.add(onSuccess)
        pendingOnFailure.add(onFailure)

        if (initInProgress) {
            Logger.i { "MelderelPayment.init() \u2014 request already in-flight, queued callback" }
            return
        }
        initInProgress = true

        val packageName = appContext.packageName
        val appVersion = ExtensionsKt.getAppVersionCodeSafe(appContext).toString()
        // Services is rebuilt only when a new request starts. The caller's versionCode is sent as
        // a string alongside the app's own version code.
        services = OkHttpServices(
            packageName,
            appVersion,
            versionCode.toString(),
        )

        // supported is captured from the first call of this round. If a second caller queues while
        // the request runs, its callback also gets the first caller's value.
        services.initSdk(
            IdManager.INSTANCE.installId,
            { response -> onInitSdkResponse(supported, response) },
            ::onInitFailed,
        )
    }

    private fun onInitSdkResponse(supported: Boolean, response: InitSdkResponse) {
        Logger.i { "SDK initialized: ${response.baseUrl}" }

        // State changes and the snapshot happen under a lock on the class object. The caller
        // callbacks then run after the lock is released.
        val callbacks = synchronized(MelderelWebPayment::class.java) {
            baseUrl = response.baseUrl
            initialized = true
            initInProgress = false

            val snapshot = ArrayList(pendingOnSuccess)
            pendingOnSuccess.clear()
            // The failure list is emptied as well, because no failure will be reported for these
            // callers.
            pendingOnFailure.clear()
            snapshot
        }

        callbacks.forEach { it(supported) }
    }

    /**
     * initialized stays false, so the next init call starts a fresh request. baseUrl in the report
     * is null unless an earlier init succeeded.
     */
    private fun onInitFailed(error: ErrorDto) {
        Logger.e { "SDK init failed: $error" }
        ReportManager.reportErrorIfNeeded(
            scenario = Scenario.WEB,
            method = Method.CONNECT,
            errorCode = error.httpStatusCode,
            errorMessage = "Web SDK init failed: ${error.message}",
            baseUrl = baseUrl,
            logLevel = LogLevel.DEBUG,
        )
        val callbacks = synchronized(MelderelWebPayment::class.java) {
            initInProgress = false
            val snapshot = ArrayList(pendingOnFailure)
            pendingOnSuccess.clear()
            pendingOnFailure.clear()
            snapshot
        }
        callbacks.forEach { it(error) }
    }

    @JvmStatic
    fun startWebPayment(
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onPurchaseFinished: (PurchaseData) -> Unit,
        onPurchaseLoading: () -> Unit = { },
        onPurchaseError: (ErrorDto) -> Unit = { },
        onPaymentDismissed: () -> Unit = { },
    ) {
        Logger.i {
            "startWebPayment() called with packageName=$packageName, skuId=$skuId, developerPayload=$developerPayload"
        }

        // A local copy lets the null check smart-cast, and later uses in this call see the same
        // value.
        val baseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            error("Call MelderelPayment.init() first")
        }

        // A new purchase replaces any callbacks still held from an earlier unfinished one.
        this.onPurchaseCallback = onPurchaseFinished
        this.onPurchaseLoadingCallback = onPurchaseLoading
        this.onPurchaseErrorCallback = onPurchaseError
        this.onPaymentDismissCallback = onPaymentDismissed
        this.paymentCallbackReceived = false
        // Saved ids from an earlier purchase are removed before this purchase can store its own.
        sharedPreferencesHelper.remove()
        Logger.v { "SharedPreferencesHelper: Saved purchase data cleared" }

        val callbackUri = IntentHelper.INSTANCE.callbackIntentUri(packageName)
        // A fresh random id for each purchase. It goes to the backend and into error reports.
        val sessionId = UUID.randomUUID().toString()

        services.getPaymentUrl(
            baseUrl,
            IdManager.INSTANCE.installId,
            sessionId,
            callbackUri,
            packageName,
            skuId,
            developerPayload,
            { response: PaymentUrlResponse ->
                Logger.i { "Payment URL received: $response" }
                val context = appContext
                context.startActivity(
                    CustomTabLauncherActivity.createIntent(appContext, response.url),
                )
            },
            { error ->
                Logger.e { "Payment URL fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.PURCHASE,
                    errorCode = error.httpStatusCode,
                    errorMessage = "Payment URL fetch failed: ${error.message}",
                    sessionId = sessionId,
                    baseUrl = this.baseUrl,
                    logLevel = LogLevel.DEBUG,
                )
                // Only the error callback is invoked and cleared here. The other purchase
                // callbacks stay set until another path clears them.
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
            },
        )
    }

    /**
     * Called with the ids returned by the payment page. Once it has passed its checks, the
     * purchase is treated as returned, whatever the invoice request later does.
     */
    fun paymentCallback(paymentId: String, sessionId: String, skuId: String) {
        Logger.i { "paymentCallback() called with paymentId=$paymentId, sessionId=$sessionId, skuId=$skuId" }

        val baseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            error("Call MelderelPayment.init() first")
        }

        // Set before any other step, so a dismiss signal during the invoice fetch is ignored.
        paymentCallbackReceived = true
        // consumeSync later reads these saved values to find the session and payment ids for the
        // same SKU.
        sharedPreferencesHelper.save(skuId, sessionId, paymentId)
        Logger.v { "SharedPreferencesHelper: Saved purchase data" }

        closeCustomTabCallback?.invoke()
        closeCustomTabCallback = null

        // The loading callback fires before the invoice request. It is cleared only when that
        // request succeeds or fails.
        onPurchaseLoadingCallback?.invoke()

        services.getInvoice(
            baseUrl,
            IdManager.INSTANCE.installId,
            sessionId,
            paymentId,
            { response ->
                Logger.i { "Invoice received: $response" }
                // The invoice string is parsed as JSON into PurchaseData. The raw invoice and its
                // signature stay attached, unchanged, as InvoiceResponse.
                val purchaseData = gson.fromJson(response.invoice, PurchaseData::class.java)
                purchaseData.invoiceResponse =
                    InvoiceResponse(response.invoice, response.signature)

                // All four purchase callbacks are cleared after success, so a later dismiss finds
                // nothing to call.
                onPurchaseCallback?.invoke(purchaseData)
                onPurchaseCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseErrorCallback = null
                onPaymentDismissCallback = null
            },
            { error ->
                Logger.e { "Invoice fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.GET_INVOICE,
                    errorCode = error.httpStatusCode,
                    errorMessage = "Invoice fetch failed: ${error.message}",
                    sessionId = sessionId,
                    baseUrl = this.baseUrl,
                    logLevel = LogLevel.DEBUG,
                )
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseCallback = null
                onPaymentDismissCallback = null
            },
        )
    }

    /**
     * Runs only while no payment callback has arrived. It drops the close-tab callback without
     * invoking it, fires the dismiss callback once, and then clears every purchase callback.
     */
    fun paymentDismissCallback() {
        if (paymentCallbackReceived) return

        Logger.i { "paymentDismissCallback() called \u2014 user dismissed Custom Tab" }

        closeCustomTabCallback = null
        onPaymentDismissCallback?.invoke()
        onPaymentDismissCallback = null
        onPurchaseCallback = null
        onPurchaseLoadingCallback = null
        onPurchaseErrorCallback = null
    }

    /**
     * Blocks until the backend answers. It pairs the caller's token with the session and payment
     * ids saved by the last paymentCallback.
     */
    @JvmStatic
    fun consumeSync(
        packageName: String,
        token: String,
        skuId: String,
    ): ConsumeResponse {
        Logger.i { "consumeSync() called with packageName=$packageName, token=$token, skuId=$skuId" }

        val baseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            error("Call MelderelPayment.init() first")
        }

        val purchaseData = sharedPreferencesHelper.load()
        Logger.v { "SharedPreferencesHelper: Loaded purchase data: $purchaseData" }

        // If the last saved purchase was for SKU a and this call asks for b, it throws
        // IllegalArgumentException before any request is sent.
        if (purchaseData.skuId != skuId) {
            Logger.e { "consumeSync failed: skuId mismatch" }
            require(false) { "skuId not equal to last purchase" }
        }
        val paymentId = purchaseData.paymentId
        val sessionId = purchaseData.sessionId

        // Any failure is logged and reported, and then the same exception is rethrown to the
        // caller.
        return runCatching {
            services.consumeSync(
                baseUrl,
                IdManager.INSTANCE.installId,
                sessionId,
                paymentId,
                packageName,
                token,
                skuId,
            ).also { Logger.i { "consumeSync success: $it" } }
        }.getOrElse { e ->
            Logger.e { "consumeSync failed: $e" }
            // The pair's first value is reported as the error code and its second value as the
            // message.
            val errorData = ErrorUtilsKt.errorDataFromThrowable(e)
            ReportManager.reportErrorIfNeeded(
                scenario = Scenario.WEB,
                method = Method.CONSUME,
                errorCode = errorData.first,
                errorMessage = "consumeSync() failed: ${errorData.second}",
                sessionId = sessionId,
                baseUrl = this.baseUrl,
                logLevel = LogLevel.DEBUG,
            )
            throw e
        }
    }

    /**
     * Blocks until the backend answers. The SKU list, type and allSkus are passed to Services
     * unchanged.
     */
    @JvmStatic
    fun getSkusSync(
        packageName: String,
        skus: List<String>,
        type: String = "",
        allSkus: Boolean? = null,
    ): GetSkusResponse {
        Logger.v {
            "getSkusSync() called with packageName=$packageName, skus=$skus, type=$type, allSkus=$allSkus"
        }

        val baseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || baseUrl == null) {
            error("Call MelderelPayment.init() first")
        }

        // Failures are handled as in consumeSync: reported without a session id and then rethrown.
        return runCatching {
            services.getSkusSync(
                baseUrl,
                IdManager.INSTANCE.installId,
                packageName,
                skus,
                type,
                allSkus,
            ).also { Logger.i { "getSkusSync success: $it" } }
        }.getOrElse { e ->
            Logger.e { "getSkusSync failed: $e" }
            val errorData = ErrorUtilsKt.errorDataFromThrowable(e)
            ReportManager.reportErrorIfNeeded(
                scenario = Scenario.WEB,
                method = Method.GET_SKUS,
                errorCode = errorData.first,
                errorMessage = "getSkusSync() failed: ${errorData.second}",
                baseUrl = this.baseUrl,
                logLevel = LogLevel.DEBUG,
            )
            throw e
        }
    }
}
