package ir.melderel.billingclient.web.service;

import stringformat.StringFormatUtils;

import functions.SingleArgFunction;

import runtime.ConstructorMarker;
import runtime.ContractChecks;

import http.HttpRequest;
import http.RequestBuilder;
import http.RequestPayload;

import support.ReminderScheduler;

import ir.melderel.billingclient.network.CommonHeadersKt;
import ir.melderel.billingclient.network.ErrorUtilsKt;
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
import ir.melderel.billingclient.web.network.RequestExecutor$postSync$1;

import android.net.Uri;

import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import textconcat.TextConcat;

/**
 * Every request starts from allHeaders with the installId; only the payment-URL and invoice
 * requests also carry the web session header.
 */
public final class OkHttpServices implements Services {

    private static final ir.melderel.billingclient.web.service.OkHttpServices.Companion Companion = new ir.melderel.billingclient.web.service.OkHttpServices.Companion(null);

    @Deprecated
    public static final String INIT_URL = "https://iap.billing.example/api/v1/init";

    private final RequestExecutor requestExecutor;

    public OkHttpServices(String appPackage, String appVersionCode, String sdkVersion) {
        ContractChecks.checkParameterNotNull(appPackage, "appPackage");
        ContractChecks.checkParameterNotNull(appVersionCode, "appVersionCode");
        ContractChecks.checkParameterNotNull(sdkVersion, "sdkVersion");

        this.requestExecutor = new RequestExecutor(appPackage, appVersionCode, sdkVersion);
    }

    @Override
    public void initSdk(String installId, SingleArgFunction onSuccess, SingleArgFunction onFailure) {
        ContractChecks.checkParameterNotNull(installId, "installId");
        ContractChecks.checkParameterNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterNotNull(onFailure, "onFailure");

        RequestExecutor re = this.requestExecutor;

        // Failures while building or enqueueing are caught and passed to onFailure on the calling
        // thread, so the caller sees no exception.
        Object result;
        try {
            RequestBuilder reqBuilder = new RequestBuilder();
            reqBuilder.url(INIT_URL);
            RequestBuilder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
            builder.get();
            re.enqueue(new HttpRequest(builder), onSuccess, onFailure, InitSdkResponse.class);
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable th) {
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }

        Throwable throwable = Result.exceptionOrNull_impl(result);
        if (throwable != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(throwable));
        }
    }

    @Override
    public void getPaymentUrl(String baseUrl, String installId, String webSessionId, String callbackIntent, String packageName, String skuId, String developerPayload, SingleArgFunction onSuccess, SingleArgFunction onFailure) {
        ContractChecks.checkParameterNotNull(baseUrl, "baseUrl");
        ContractChecks.checkParameterNotNull(installId, "installId");
        ContractChecks.checkParameterNotNull(webSessionId, "webSessionId");
        ContractChecks.checkParameterNotNull(callbackIntent, "callbackIntent");
        ContractChecks.checkParameterNotNull(packageName, "packageName");
        ContractChecks.checkParameterNotNull(skuId, "skuId");
        ContractChecks.checkParameterNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterNotNull(onFailure, "onFailure");

        RequestExecutor re = this.requestExecutor;
        String url = this.join(baseUrl, "/api/v1/payment-configs/purchase-in-app");
        PaymentUrlRequest payment = new PaymentUrlRequest(callbackIntent, packageName, skuId, developerPayload);

        Object result;
        try {
            RequestBuilder reqBuilder = new RequestBuilder();
            reqBuilder.url(url);
            RequestBuilder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
            builder.header("X-SDK-SESSION-ID", webSessionId);
            int companionToken = RequestPayload.companionToken;
            String json = this.requestExecutor.gson.toJson(payment);
            ContractChecks.checkValueNotNull(json, "toJson(...)");
            builder.post(ReminderScheduler.createBody(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
            re.enqueue(new HttpRequest(builder), onSuccess, onFailure, PaymentUrlResponse.class);
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable th) {
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }

        Throwable throwable = Result.exceptionOrNull_impl(result);
        if (throwable != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(throwable));
        }
    }

    @Override
    public void getInvoice(String baseUrl, String installId, String webSessionId, String paymentId, SingleArgFunction onSuccess, SingleArgFunction onFailure) {
        ContractChecks.checkParameterNotNull(baseUrl, "baseUrl");
        ContractChecks.checkParameterNotNull(installId, "installId");
        ContractChecks.checkParameterNotNull(webSessionId, "webSessionId");
        ContractChecks.checkParameterNotNull(paymentId, "paymentId");
        ContractChecks.checkParameterNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterNotNull(onFailure, "onFailure");

        RequestExecutor re = this.requestExecutor;

        Object result;
        try {
            // This is built inside the try, so a "." or ".." paymentId reaches onFailure instead
            // of throwing.
            String url = this.join(baseUrl, "/api/v1/purchases/" + pathSegment(paymentId));
            RequestBuilder reqBuilder = new RequestBuilder();
            reqBuilder.url(url);
            RequestBuilder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
            builder.header("X-SDK-SESSION-ID", webSessionId);
            builder.get();
            HttpRequest request = new HttpRequest(builder);
            re.enqueue(request, onSuccess, onFailure, InvoiceResponse.class);
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable th) {
            result = Result.constructor_impl(ResultKt.createFailure(th));
        }

        Throwable throwable = Result.exceptionOrNull_impl(result);
        if (throwable != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(throwable));
        }
    }

    @Override
    public GetSkusResponse getSkusSync(String baseUrl, String installId, String packageName, List<String> skus, String type, Boolean includeDetails) {
        ContractChecks.checkParameterNotNull(baseUrl, "baseUrl");
        ContractChecks.checkParameterNotNull(installId, "installId");
        ContractChecks.checkParameterNotNull(packageName, "packageName");
        ContractChecks.checkParameterNotNull(skus, "skus");
        ContractChecks.checkParameterNotNull(type, "type");

        RequestExecutor re = this.requestExecutor;
        // pathSegment runs outside any catch here, so its IllegalArgumentException reaches the
        // caller. "com.example.app" gives "/api/v1/applications/com.example.app/purchases/skus".
        String url = this.join(baseUrl, StringFormatUtils.concat("/api/v1/applications/", pathSegment(packageName), "/purchases/skus"));
        GetSkusRequest request = new GetSkusRequest(skus, type, includeDetails);

        RequestBuilder reqBuilder = new RequestBuilder();
        reqBuilder.url(url);
        RequestBuilder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
        int companionToken = RequestPayload.companionToken;
        String json = this.requestExecutor.gson.toJson(request);
        ContractChecks.checkValueNotNull(json, "toJson(...)");
        builder.post(ReminderScheduler.createBody(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
        HttpRequest httpRequest = new HttpRequest(builder);
        Logger.d(new RequestExecutor$postSync$1(httpRequest, request));
        return (GetSkusResponse) re.executeSync(httpRequest, GetSkusResponse.class);
    }

    @Override
    public ConsumeResponse consumeSync(String baseUrl, String installId, String sdkSessionId, String paymentId, String packageName, String token, String skuId) {
        ContractChecks.checkParameterNotNull(baseUrl, "baseUrl");
        ContractChecks.checkParameterNotNull(installId, "installId");
        ContractChecks.checkParameterNotNull(sdkSessionId, "sdkSessionId");
        ContractChecks.checkParameterNotNull(paymentId, "paymentId");
        ContractChecks.checkParameterNotNull(packageName, "packageName");
        ContractChecks.checkParameterNotNull(token, "token");
        ContractChecks.checkParameterNotNull(skuId, "skuId");

        RequestExecutor re = this.requestExecutor;
        // As in getSkusSync, an invalid paymentId throws directly; "p/1" becomes the segment
        // "p%2F1".
        String url = this.join(baseUrl, StringFormatUtils.concat("/api/v1/purchases/", pathSegment(paymentId), "/consume"));
        ConsumeRequest request = new ConsumeRequest(packageName, token, skuId);

        RequestBuilder reqBuilder = new RequestBuilder();
        reqBuilder.url(url);
        RequestBuilder builder = this.requestExecutor.allHeaders(reqBuilder, installId);
        int companionToken = RequestPayload.companionToken;
        String json = this.requestExecutor.gson.toJson(request);
        ContractChecks.checkValueNotNull(json, "toJson(...)");
        builder.post(ReminderScheduler.createBody(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
        HttpRequest httpRequest = new HttpRequest(builder);
        Logger.d(new RequestExecutor$postSync$1(httpRequest, request));
        return (ConsumeResponse) re.executeSync(httpRequest, ConsumeResponse.class);
    }

    // Encodes a value for use as a single URL path segment.
    private static String pathSegment(String value) {
        // Uri.encode leaves dots unescaped, so "." and ".." would stay dot segments that move the
        // path up or leave it in place. "a/b" becomes "a%2Fb", and an empty value gives an empty
        // segment.
        if (".".equals(value) || "..".equals(value)) {
            throw new IllegalArgumentException("Invalid path segment: " + value);
        }
        return Uri.encode(value);
    }

    // Strips trailing slashes from base before appending path.
    private final String join(String base, String path) {
        char[] delimiters = new char[]{'/'};
        ContractChecks.checkParameterNotNull(base, "<this>");
        int last = base.length() - 1;
        CharSequence trimmed;
        if (last >= 0) {
            int ix = last;

            while (true) {
                int i = ix - 1;
                char it = base.charAt(ix);
                int match = 0;
                while (true) {
                    // Scans the one-element delimiter array; match becomes -1 when the character
                    // is not a delimiter.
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
                    return TextConcat.concat(trimmed.toString(), path);
                }

                if (i < 0) {
                    break;
                }

                ix = i;
            }
        }

        // An empty base, or one made only of slashes, leaves just the path: "///" + "/api" gives
        // "/api".
        trimmed = "";
        return TextConcat.concat(trimmed.toString(), path);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker $constructor_marker) {
            this();
        }
    }
}
