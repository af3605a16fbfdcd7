/*
 * Wraps an ErrorDto in a checked exception whose message is the DTO's own message, and keeps the
 * DTO available through getError.
 */
package ir.melderel.billingclient.network.models;

import kotlin.jvm.internal.Intrinsics;

public final class HttpException extends Exception {

    private final ErrorDto error;

    public HttpException(ErrorDto error) {
        super(error.getMessage());
        Intrinsics.checkParameterIsNotNull(error, "error");
        this.error = error;
    }

    public final ErrorDto getError() {
        return this.error;
    }
}
