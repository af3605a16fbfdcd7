/*
 * Holds the process-wide install id and an SDK session id, both set by init and read through
 * INSTANCE. init stores the application context first, because the lazy SharedPreferencesHelper,
 * built through ProviderFunction(1) and createSharedPreferencesHelper, reads that context on first
 * use. The two getters throw IllegalStateException until init has run.
 */
package ir.melderel.billingclient.utils;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper;

import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class IdManager {

    private static Context appContext;
    private static String _sdkSessionId;
    private static String _installId;

    public static final IdManager INSTANCE = new IdManager();

    /**
     * Kotlin's lazy builds the helper once, on the first getValue, so later init calls with
     * another context reuse the first helper.
     */
    private static final Lazy sharedPreferencesHelperLazy = LazyKt.lazy(
            new ProviderFunction(
                    1));

    private IdManager() {
    }

    public static SharedPreferencesHelper createSharedPreferencesHelper() {
        return buildSharedPreferencesHelper();
    }

    private static final SharedPreferencesHelper buildSharedPreferencesHelper() {
        Context context = appContext;
        if (context != null) {
            return new SharedPreferencesHelper(context);
        }
        Intrinsics.throwUninitializedPropertyAccessException("appContext");
        // The preceding call always throws; this line only gives the method a terminating
        // statement.
        throw null;
    }

    private final SharedPreferencesHelper getSharedPreferencesHelper() {
        return (SharedPreferencesHelper) sharedPreferencesHelperLazy.getValue();
    }

    public final String getInstallId() {
        String installId = _installId;
        if (installId != null) {
            return installId;
        }
        throw new IllegalStateException("Call IdManager.init() first");
    }

    public final String getSdkSessionId() {
        String sessionId = _sdkSessionId;
        if (sessionId != null) {
            return sessionId;
        }
        throw new IllegalStateException("Call IdManager.init() first");
    }

    public static final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        appContext = applicationContext;
        _installId = INSTANCE.getSharedPreferencesHelper().getOrCreateInstallId();
        // Each init call draws a new random UUID, so the session id changes on every init while
        // the install id comes from the helper.
        _sdkSessionId = UUID.randomUUID().toString();
    }
}
