/*
 * Checked exception for a response that could not be read as the expected JSON, carrying a
 * required message and an optional cause.
 */
package ir.melderel.billingclient.network.models;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class InvalidJsonResponseException extends Exception {
    public InvalidJsonResponseException(String message, Throwable cause) {
        super(message, cause);
        Intrinsics.checkParameterIsNotNull(message, "message");
    }

    public InvalidJsonResponseException(String message, Throwable cause, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // When mask has the 2 bit set, the cause argument is ignored and null is passed instead;
        // for example, mask 2 gives no cause and mask 0 keeps it.
        this(message, (mask & 2) != 0 ? null : cause);
    }
}
