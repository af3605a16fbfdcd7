/*
 * Turns failures into error data. errorDataFromThrowable yields a code and text pair,
 * errorFromThrowable yields an ErrorDto with code 0, and errorFromHttp yields an ErrorDto that
 * carries the HTTP status. Each trims the message first. When nothing is left, it falls back to a
 * fixed text for invalid JSON, to the throwable's toString, or to "HTTP " plus the code.
 */
package ir.melderel.billingclient.network;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import okhttp3.Response;

import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.network.models.HttpException;
import ir.melderel.billingclient.network.models.InvalidJsonResponseException;


public final class ErrorUtilsKt {
    /**
     * Negative codes cannot collide with real HTTP status codes, which are positive three-digit
     * numbers.
     */
    private static final int INVALID_JSON_RESPONSE_CODE = -1300;
    private static final int UNKNOWN_EXCEPTION_CODE = -1301;

    public static final Pair<Integer, String> errorDataFromThrowable(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        // Checked before the general case, so invalid JSON gets -1300 and a fixed default text
        // instead of the throwable's toString.
        if (throwable instanceof InvalidJsonResponseException) {
            String message = throwable.getMessage();
            String trimmed = message != null ? StringsKt.trim(message).toString() : null;
            return new Pair<>(INVALID_JSON_RESPONSE_CODE, (trimmed == null || trimmed.length() <= 0) ? "Invalid JSON response" : trimmed);
        }
        // Example: an HttpException whose error has status 500 and message " Server down " gives
        // (500, "Server down"), while a blank message gives (500, throwable.toString()).
        if (throwable instanceof HttpException) {
            int code = ((HttpException) throwable).getError().getHttpStatusCode();
            String trimmed = StringsKt.trim(((HttpException) throwable).getError().getMessage()).toString();
            return new Pair<>(code, (trimmed == null || trimmed.length() <= 0) ? throwable.toString() : trimmed);
        }
        // Every other throwable gets -1301.
        String message = throwable.getMessage();
        String trimmed = message != null ? StringsKt.trim(message).toString() : null;
        return new Pair<>(UNKNOWN_EXCEPTION_CODE, (trimmed == null || trimmed.length() <= 0) ? throwable.toString() : trimmed);
    }

    public static final ErrorDto errorFromThrowable(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "throwable");
        // Unlike errorDataFromThrowable, this method does not treat HttpException specially, and
        // the code is 0 on every path.
        if (throwable instanceof InvalidJsonResponseException) {
            String message = throwable.getMessage();
            String trimmed = message != null ? StringsKt.trim(message).toString() : null;
            return new ErrorDto(0, (trimmed == null || trimmed.length() <= 0) ? "Invalid JSON response" : trimmed);
        }
        String message = throwable.getMessage();
        if (message != null) {
            message = StringsKt.trim(message).toString();
        }
        String description = null;
        if (message != null && message.length() > 0) {
            description = message;
        }
        if (description == null) {
            description = throwable.toString();
        }
        return new ErrorDto(0, description);
    }

    /**
     * With code 404 and a non-empty message m, the text is "HTTP 404: " followed by m. An empty
     * message gives "HTTP 404" alone.
     */
    public static final ErrorDto errorFromHttp(Response httpResponseData) {
        Intrinsics.checkNotNullParameter(httpResponseData, "response");
        // Trimming makes a reason phrase made only of spaces count as empty, which selects the
        // bare "HTTP code" form.
        String message = StringsKt.trim(httpResponseData.message()).toString();
        return new ErrorDto(httpResponseData.code(), message.length() > 0 ? "HTTP " + httpResponseData.code() + ": " + message : "HTTP " + httpResponseData.code());
    }
}
