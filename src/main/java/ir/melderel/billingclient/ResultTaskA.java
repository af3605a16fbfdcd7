/*
 * Static log texts only; the private constructor keeps the class from being instantiated.
 */
package ir.melderel.billingclient;

import ir.melderel.billingclient.util.IabResult;

/**
 * Log texts of a billing request's result.
 */
final class ResultTaskA {
    private ResultTaskA() {
    }

    static String requestSentMessage() { return "Billing request sent."; }
    static String requestFinishedMessage(IabResult result) { return "Billing request finished: " + result; }
    /**
     * Its prefix differs from IabHelper.responseCodeMessage, so the two log lines can be told
     * apart.
     */
    static String responseCodeMessage(int response) { return "Billing request response code: " + response; }
}
