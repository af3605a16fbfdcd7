/*
 * Reads an installed package's version code and maps an IAB object to its reporting Scenario.
 * getAppVersionCode throws when the lookup fails. Both getAppVersionCodeSafe overloads end in the
 * two-argument one, which turns any failure into -1; the one-argument form looks up the calling
 * app's own package.
 */
package ir.melderel.billingclient.utils;


import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ir.melderel.billingclient.report.models.Scenario;
import ir.melderel.billingclient.util.BroadcastIAB;
import ir.melderel.billingclient.util.IAB;
import ir.melderel.billingclient.util.ServiceIAB;
import ir.melderel.billingclient.util.WebIAB;

public final class ExtensionsKt {

    /**
     * Sentinel value, equal to what getAppVersionCodeSafe returns when the lookup fails.
     */
    public static final int NO_APP_VERSION_CODE = -1;

    public static final int getAppVersionCode(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(packageName, "packageName");

        PackageInfo pm;
        // API 33 and up take the flags wrapped in PackageInfoFlags; older levels take the plain
        // int form.
        if (Build.VERSION.SDK_INT >= 33) {
            pm = context.getPackageManager().getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS));
        } else {
            pm = context.getPackageManager().getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
        }

        // From API 28 the long version code is read and cast to int, which keeps only its low 32
        // bits; below that the int versionCode field is used.
        return Build.VERSION.SDK_INT >= 28 ? (int) pm.getLongVersionCode() : pm.versionCode;
    }

    public static final int getAppVersionCodeSafe(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        String packageName = context.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        return getAppVersionCodeSafe(context, packageName);
    }

    /**
     * A null iab fails every instanceof test and yields UNKNOWN, as does any IAB outside the three
     * listed types.
     */
    public static final Scenario getScenario(IAB iab) {
        if (iab instanceof ServiceIAB) {
            return Scenario.IPC;
        }
        if (iab instanceof BroadcastIAB) {
            return Scenario.RECEIVER;
        }
        if (iab instanceof WebIAB) {
            return Scenario.WEB;
        }
        return Scenario.UNKNOWN;
    }

    public static final int getAppVersionCodeSafe(Context context, String packageName) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Object result;
        try {
            result = Integer.valueOf(getAppVersionCode(context, packageName));
        } catch (Throwable e) {
            result = e;
        }
        if (result instanceof Throwable) {
            result = -1;
        }
        return ((Number) result).intValue();
    }
}
