package ir.melderel.billingclient.network;

import L2.b_2;

import N3.h_2;

import U3.g;

import e4.y_2;

import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.network.models.HttpException;
import ir.melderel.billingclient.network.models.InvalidJsonResponseException;

import z3.c_2;

public final class ErrorUtilsKt {
    /**
     * Negative codes keep these local failures apart from HTTP status codes, which are always
     * positive.
     */
    private static final int INVALID_JSON_RESPONSE_CODE = -1300;
    private static final int UNKNOWN_EXCEPTION_CODE = -1301;

    /**
     * Invalid JSON maps to -1300, an HTTP error to its status code, and anything else to -1301. A
     * null or empty message falls back to fixed text for invalid JSON and to throwable.toString()
     * otherwise.
     */
    public static final c_2 errorDataFromThrowable(Throwable throwable) {
        h_2.e(throwable, "throwable");
        if (throwable instanceof InvalidJsonResponseException) {
            String message = throwable.getMessage();
            String trimmed = message != null ? g.z0(message).toString() : null;
            return new c_2(INVALID_JSON_RESPONSE_CODE, (trimmed == null || trimmed.length() <= 0) ? "Invalid JSON response" : trimmed);
        }
        if (throwable instanceof HttpException) {
            int code = ((HttpException) throwable).getError().getHttpStatusCode();
            String trimmed2 = g.z0(((HttpException) throwable).getError().getMessage()).toString();
            return new c_2(code, (trimmed2 == null || trimmed2.length() <= 0) ? throwable.toString() : trimmed2);
        }
        String message2 = throwable.getMessage();
        String trimmed3 = message2 != null ? g.z0(message2).toString() : null;
        return new c_2(UNKNOWN_EXCEPTION_CODE, (trimmed3 == null || trimmed3.length() <= 0) ? throwable.toString() : trimmed3);
    }

    /**
     * HTTP exceptions get no special case here, and every result carries code 0.
     */
    public static final ErrorDto errorFromThrowable(Throwable th) {
        h_2.e(th, "throwable");
        if (th instanceof InvalidJsonResponseException) {
            String message = th.getMessage();
            String trimmed = message != null ? g.z0(message).toString() : null;
            return new ErrorDto(0, (trimmed == null || trimmed.length() <= 0) ? "Invalid JSON response" : trimmed);
        }
        String message2 = th.getMessage();
        if (message2 != null) {
            message2 = g.z0(message2).toString();
        }
        String description = null;
        if (message2 != null && message2.length() > 0) {
            description = message2;
        }
        // Reached both when the message is null and when it is empty after processing.
        if (description == null) {
            description = th.toString();
        }
        return new ErrorDto(0, description);
    }

    /**
     * With r = 404 and a non-empty message m, the text is "HTTP 404: " followed by m. An empty
     * message instead uses b_2.f with r and "HTTP ".
     */
    public static final ErrorDto errorFromHttp(y_2 httpResponseData) {
        h_2.e(httpResponseData, "response");
        String message = g.z0(httpResponseData.q).toString();
        return new ErrorDto(httpResponseData.r, message.length() > 0 ? "HTTP " + httpResponseData.r + ": " + message : b_2.f(httpResponseData.r, "HTTP "));
    }
}
