/*
 * Checks the launching intent's data URI against the callback shape before reading its query
 * values. A wrong shape, or any missing or blank value, means nothing is forwarded.
 */
package ir.melderel.billingclient.web.activities;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ir.melderel.billingclient.web.MelderelWebPayment;

/**
 * Receives the payment redirect, passes the three query values to MelderelWebPayment and always
 * finishes without showing UI.
 */
public final class PaymentCallbackActivity extends Activity {

    private static final String PAYMENT_CALLBACK_SCHEME = "billing-sdk";
    private static final String PAYMENT_CALLBACK_PATH = "/payment-callback";
    private static final String QUERY_PAYMENT_ID = "id";
    private static final String QUERY_SESSION_ID = "sessionId";
    private static final String QUERY_SKU_ID = "skuId";

    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // A null intent leaves uri null, so no query lookup runs.
        Uri uri = intent != null ? intent.getData() : null;
        if (!this.isPaymentCallbackShape(uri)) {
            // Nulling a rejected URI makes all three values null below, so it takes the same
            // no-callback path as a missing parameter.
            uri = null;
        }

        String paymentId = uri != null ? uri.getQueryParameter("id") : null;
        String sessionId = uri != null ? uri.getQueryParameter("sessionId") : null;
        String skuId = uri != null ? uri.getQueryParameter("skuId") : null;
        if (paymentId != null && !StringsKt.isBlank(paymentId) && sessionId != null && !StringsKt.isBlank(sessionId) && skuId != null && !StringsKt.isBlank(skuId)) {
            MelderelWebPayment.INSTANCE.paymentCallback(paymentId, sessionId, skuId);
        }

        // Finishing on every path keeps this activity from staying on the back stack after the
        // redirect.
        this.finish();
    }

    // Accepts only callback URIs with the expected scheme, a non-blank host and the callback path.
    private boolean isPaymentCallbackShape(Uri uri) {
        if (uri != null && Intrinsics.areEqual(uri.getScheme(), "billing-sdk")) {
            String host = uri.getHost();
            if (host != null && !StringsKt.isBlank(host)) {
                // The prefix test is case-sensitive and also accepts longer paths such as
                // /payment-callback/extra.
                return StringsKt.startsWith(uri.getPath(), "/payment-callback", false);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
