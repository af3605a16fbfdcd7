package ir.melderel.billingclient.report.service;

import functions.NoArgFunction;
import functions.OneArgFunction;

import runtime.ContractChecks;
import runtime.DefaultConstructorMarker;

import http.Request;
import http.RequestBuilder;

import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.report.models.InitReportResponse;
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest;
import ir.melderel.billingclient.report.network.ReportRequestExecutor;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Each instance owns its own executor, so the three identifying headers are fixed at construction.
 */
public final class ReportServicesImpl implements ReportServices {
    private static final Companion Companion = new Companion(null);
    @Deprecated
    public static final String INIT_REPORT_URL = "https://sdk-report.melderel.ir/v1/init";
    
    private final ReportRequestExecutor requestExecutor;

    public ReportServicesImpl(String appPackage, String appVersionCode, String sdkVersion) {
        ContractChecks.checkParameterIsNotNull(appPackage, "appPackage");
        ContractChecks.checkParameterIsNotNull(appVersionCode, "appVersionCode");
        ContractChecks.checkParameterIsNotNull(sdkVersion, "sdkVersion");
        this.requestExecutor = new ReportRequestExecutor(appPackage, appVersionCode, sdkVersion);
    }

    @Override
    public void initReport(OneArgFunction onSuccess, OneArgFunction onFailure) {
        ContractChecks.checkParameterIsNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterIsNotNull(onFailure, "onFailure");
        ReportRequestExecutor executor = this.requestExecutor;
        Object result;
        try {
            RequestBuilder builder = new RequestBuilder();
            builder.url(INIT_REPORT_URL);
            RequestBuilder withHeaders = executor.allHeaders(builder);
            // A plain GET that carries only the common headers.
            withHeaders.get();
            executor.enqueue(new Request(withHeaders), onSuccess, onFailure, InitReportResponse.class);
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        Throwable error = Result.exceptionOrNull_impl(result);
        if (error != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
        }
    }

    @Override
    public void reportSdkError(String reportUrl, String installId, String sessionId, ReportSdkErrorRequest request, NoArgFunction onSuccess, OneArgFunction onFailure) {
        ContractChecks.checkParameterIsNotNull(reportUrl, "reportUrl");
        ContractChecks.checkParameterIsNotNull(installId, "installId");
        ContractChecks.checkParameterIsNotNull(request, "request");
        ContractChecks.checkParameterIsNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterIsNotNull(onFailure, "onFailure");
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
