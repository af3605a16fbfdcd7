/*
 * Implements the reporting service on top of a ReportRequestExecutor built from the app's package,
 * version code and SDK version. initReport sends a GET to the fixed init endpoint and parses the
 * reply into InitReportResponse. reportSdkError posts an error report to a URL the caller supplies
 * and ignores the reply body.
 */
package ir.melderel.billingclient.report.service;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import okhttp3.Request;

import ir.melderel.billingclient.network.models.ErrorDto;

import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.report.models.InitReportResponse;
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest;
import ir.melderel.billingclient.report.network.ReportRequestExecutor;

import kotlin.Unit;

public final class ReportServicesImpl implements ReportServices {
    private static final Companion Companion = new Companion(null);
    /**
     * Still used by initReport as its request target despite the deprecation mark.
     */
    @Deprecated
    public static final String INIT_REPORT_URL = "https://sdk-report.melderel.ir/v1/init";
    
    /**
     * Created per instance, so the app header values stay fixed for this object's lifetime.
     */
    private final ReportRequestExecutor requestExecutor;

    public ReportServicesImpl(String appPackage, String appVersionCode, String sdkVersion) {
        Intrinsics.checkParameterIsNotNull(appPackage, "appPackage");
        Intrinsics.checkParameterIsNotNull(appVersionCode, "appVersionCode");
        Intrinsics.checkParameterIsNotNull(sdkVersion, "sdkVersion");
        this.requestExecutor = new ReportRequestExecutor(appPackage, appVersionCode, sdkVersion);
    }

    @Override
    public void initReport(Function1<? super InitReportResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure) {
        Intrinsics.checkParameterIsNotNull(onSuccess, "onSuccess");
        Intrinsics.checkParameterIsNotNull(onFailure, "onFailure");
        ReportRequestExecutor executor = this.requestExecutor;
        Object result;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(INIT_REPORT_URL);
            Request.Builder withHeaders = executor.allHeaders(builder);
            withHeaders.get();
            executor.enqueue(withHeaders.build(), onSuccess, onFailure, InitReportResponse.class);
            result = null;
        } catch (Throwable e) {
            result = e;
        }
        Throwable error = (Throwable) result;
        if (error != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
        }
    }

    @Override
    public void reportSdkError(String reportUrl, String installId, String sessionId, ReportSdkErrorRequest request, Function0<Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure) {
        Intrinsics.checkParameterIsNotNull(reportUrl, "reportUrl");
        Intrinsics.checkParameterIsNotNull(installId, "installId");
        Intrinsics.checkParameterIsNotNull(request, "request");
        Intrinsics.checkParameterIsNotNull(onSuccess, "onSuccess");
        Intrinsics.checkParameterIsNotNull(onFailure, "onFailure");
        this.requestExecutor.postIgnoringResponse(reportUrl, request, installId, sessionId, onSuccess, onFailure);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
