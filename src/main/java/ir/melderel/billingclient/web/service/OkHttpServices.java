/*
 * Implements Services over one RequestExecutor, turning each call into an OkHttp Request with the
 * shared headers and, for POSTs, a Gson JSON body. initSdk, getPaymentUrl and getInvoice enqueue
 * the request and report through the given callbacks. An exception while building or enqueuing is
 * converted with errorFromThrowable and passed to onFailure on the calling thread. getSkusSync and
 * consumeSync block on executeSync, and their exceptions reach the caller. Paths are joined onto a
 * caller-supplied base, with variable parts escaped by pathSegment.
 */
package ir.melderel.billingclient.web.service;


import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.RequestBody;


import ir.melderel.billingclient.network.CommonHeadersKt;
import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.network.models.ErrorDto;
import ir.melderel.billingclient.utils.Logger;
import ir.melderel.billingclient.web.models.ConsumeRequest;
import ir.melderel.billingclient.web.models.ConsumeResponse;
import ir.melderel.billingclient.web.models.GetSkusRequest;
import ir.melderel.billingclient.web.models.GetSkusResponse;
import ir.melderel.billingclient.web.models.InitSdkResponse;
import ir.melderel.billingclient.web.models.InvoiceResponse;
import ir.melderel.billingclient.web.models.PaymentUrlRequest;
import ir.melderel.billingclient.web.models.PaymentUrlResponse;
import ir.melderel.billingclient.web.network.RequestExecutor;

import android.net.Uri;

import java.util.List;

import kotlin.Unit;


public final class OkHttpServices implements Services {

    private static final ir.melderel.billingclient.web.service.OkHttpServices.Companion Companion = new ir.melderel.billingclient.web.service.OkHttpServices.Companion(null);

    /**
     * Absolute endpoint used as is; unlike the other calls it is not joined to a baseUrl.
     */
    @Deprecated
    public static final String INIT_URL = "https://iap.billing.example/api/v1/init";

    /**
     * Created once per instance from the app package, version code and SDK version; every request
     * here uses its allHeaders and gson.
     */
    private final RequestExecutor requestExecutor;

    public OkHttpServices(String appPackage, String appVersionCode, String sdkVersion) {
        Intrinsics.checkNotNullParameter(appPackage, "appPackage");
        Intrinsics.checkNotNullParameter(appVersionCode, "appVersionCode");
        Intrinsics.checkNotNullParameter(sdkVersion, "sdkVersion");

        this.requestExecutor = new RequestExecutor(appPackage, appVersionCode, sdkVersion);
    }

    /**
     * A GET with only the install-scoped headers from allHeaders: no session header and no body.
     */
    @Override
    public void initSdk(String installId, Function1<? super InitSdkResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure) {
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");

        RequestExecutor re = this.requestExecutor;

        Object result;
        try {
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(INIT_URL);
            Request.Builder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
            builder.get();
            re.enqueue(builder.build(), onSuccess, onFailure, InitSdkResponse.class);
            // null marks success; any throwable caught above replaces it and is sent to onFailure
            // exactly once.
            result = null;
        } catch (Throwable th) {
            result = th;
        }

        Throwable throwable = (Throwable) result;
        if (throwable != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(throwable));
        }
    }

    @Override
    public void getPaymentUrl(String baseUrl, String installId, String webSessionId, String callbackIntent, String packageName, String skuId, String developerPayload, Function1<? super PaymentUrlResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(webSessionId, "webSessionId");
        Intrinsics.checkNotNullParameter(callbackIntent, "callbackIntent");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(skuId, "skuId");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");

        RequestExecutor re = this.requestExecutor;
        // The URL and request object are built outside the try block, so a failure here is thrown
        // to the caller rather than passed to onFailure.
        String url = this.join(baseUrl, "/api/v1/payment-configs/purchase-in-app");
        PaymentUrlRequest payment = new PaymentUrlRequest(callbackIntent, packageName, skuId, developerPayload);

        Object result;
        try {
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            Request.Builder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
            // header() replaces any value of the same name that allHeaders may have set, so
            // webSessionId is the value sent.
            builder.header("X-SDK-SESSION-ID", webSessionId);
            // developerPayload is the only argument not null-checked; it goes into the JSON body
            // as given.
            String json = this.requestExecutor.gson.toJson(payment);
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            builder.post(RequestBody.create(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
            re.enqueue(builder.build(), onSuccess, onFailure, PaymentUrlResponse.class);
            result = null;
        } catch (Throwable th) {
            result = th;
        }

        Throwable throwable = (Throwable) result;
        if (throwable != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(throwable));
        }
    }

    @Override
    public void getInvoice(String baseUrl, String installId, String webSessionId, String paymentId, Function1<? super InvoiceResponse, Unit> onSuccess, Function1<? super ErrorDto, Unit> onFailure) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(webSessionId, "webSessionId");
        Intrinsics.checkNotNullParameter(paymentId, "paymentId");
        Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        Intrinsics.checkNotNullParameter(onFailure, "onFailure");

        RequestExecutor re = this.requestExecutor;

        Object result;
        try {
            // pathSegment runs inside the try, so a "." or ".." paymentId reaches onFailure as an
            // error instead of being thrown. Example: "a/b" is escaped to a%2Fb, giving
            // .../api/v1/purchases/a%2Fb.
            String url = this.join(baseUrl, "/api/v1/purchases/" + pathSegment(paymentId));
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.url(url);
            Request.Builder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
            builder.header("X-SDK-SESSION-ID", webSessionId);
            builder.get();
            Request request = builder.build();
            re.enqueue(request, onSuccess, onFailure, InvoiceResponse.class);
            result = null;
        } catch (Throwable th) {
            result = th;
        }

        Throwable throwable = (Throwable) result;
        if (throwable != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(throwable));
        }
    }

    /**
     * There is no try block here. An invalid packageName segment, a bad URL or any exception from
     * executeSync propagates to the caller, and the thread blocks until executeSync returns.
     * includeDetails is boxed and may be null.
     */
    @Override
    public GetSkusResponse getSkusSync(String baseUrl, String installId, String packageName, List<String> skus, String type, Boolean includeDetails) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(skus, "skus");
        Intrinsics.checkNotNullParameter(type, "type");

        RequestExecutor re = this.requestExecutor;
        String url = this.join(baseUrl, "/api/v1/applications/" + pathSegment(packageName) + "/purchases/skus");
        GetSkusRequest request = new GetSkusRequest(skus, type, includeDetails);

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(url);
        Request.Builder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
        String json = this.requestExecutor.gson.toJson(request);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        builder.post(RequestBody.create(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
        Request httpRequest = builder.build();
        // The log text is built inside the lambda, so the URL and body strings are formed only
        // when Logger invokes it.
        Logger.d(() -> "\u2192 POST " + httpRequest.url() + " body=" + request);
        return re.executeSync(httpRequest, GetSkusResponse.class);
    }

    @Override
    public ConsumeResponse consumeSync(String baseUrl, String installId, String sdkSessionId, String paymentId, String packageName, String token, String skuId) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(sdkSessionId, "sdkSessionId");
        Intrinsics.checkNotNullParameter(paymentId, "paymentId");
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(skuId, "skuId");

        RequestExecutor re = this.requestExecutor;
        String url = this.join(baseUrl, "/api/v1/purchases/" + pathSegment(paymentId) + "/consume");
        ConsumeRequest request = new ConsumeRequest(packageName, token, skuId);

        Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.url(url);
        Request.Builder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
        String json = this.requestExecutor.gson.toJson(request);
        Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
        builder.post(RequestBody.create(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
        Request httpRequest = builder.build();
        Logger.d(() -> "\u2192 POST " + httpRequest.url() + " body=" + request);
        return re.executeSync(httpRequest, ConsumeResponse.class);
    }

    // Encodes a value for use as a single URL path segment.
    private static String pathSegment(String value) {
        // Uri.encode leaves dots unescaped, so without this check ".." in /purchases/../consume
        // would be read as a parent step when the URL is parsed. An empty string passes and gives
        // an empty segment.
        if (".".equals(value) || "..".equals(value)) {
            throw new IllegalArgumentException("Invalid path segment: " + value);
        }
        return Uri.encode(value);
    }

    // Strips trailing slashes from base before appending path.
    private final String join(String base, String path) {
        // There is a single delimiter, so the inner loop below compares each character with '/'
        // only.
        char[] delimiters = new char[]{'/'};
        Intrinsics.checkNotNullParameter(base, "<this>");
        // An empty base skips the loop and yields path alone.
        int last = base.length() - 1;
        CharSequence trimmed;
        if (last >= 0) {
            int ix = last;

            while (true) {
                int i = ix - 1;
                char it = base.charAt(ix);
                int match = 0;
                while (true) {
                    // Every delimiter has been tried without a match; -1 marks this character as
                    // the last one kept.
                    if (match >= 1) {
                        match = -1;
                        break;
                    }
                    if (it == delimiters[match]) {
                        break;
                    }
                    match++;
                }

                if (match < 0) {
                    trimmed = base.subSequence(0, ix + 1);
                    return trimmed.toString() + path;
                }

                if (i < 0) {
                    // Reaching index 0 with no non-slash character means base was all slashes, so
                    // it is dropped entirely.
                    break;
                }

                ix = i;
            }
        }

        trimmed = "";
        return trimmed.toString() + path;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
