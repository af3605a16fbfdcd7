package ir.melderel.billingclient.report.service;

import functions.NoArgFunction;
import functions.OneArgFunction;

import ir.melderel.billingclient.report.models.ReportSdkErrorRequest;

public interface ReportServices {
    /**
     * Results, including failures, come back through the callbacks.
     */
    void initReport(OneArgFunction onSuccess, OneArgFunction onFailure);

    /**
     * sessionId may be null; the other arguments must not be.
     */
    void reportSdkError(String reportUrl, String installId, String sessionId, ReportSdkErrorRequest request, NoArgFunction onSuccess, OneArgFunction onFailure);
}
