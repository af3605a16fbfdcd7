/*
 * Sends report requests over OkHttp with three app-identifying headers and routes each outcome to
 * Kotlin function callbacks. Callers pass a Request.Builder through allHeaders and add a method
 * and body. They then hand the built request either to enqueue, which parses the JSON reply into a
 * given class, or to enqueueIgnoreBody, which judges only the status. Transport errors, HTTP error
 * statuses, blank or unparsable bodies and exceptions raised while building all reach onFailure as
 * an ErrorDto made by ErrorUtilsKt, and each onResponse path closes the Response.
 */
package ir.melderel.billingclient.report.network;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import kotlin.io.CloseableKt;

import kotlin.text.StringsKt;


import ir.melderel.billingclient.network.CommonHeadersKt;
import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.network.OkHttpClientProvider;
import ir.melderel.billingclient.network.models.ErrorDto;

import java.io.IOException;


public final class ReportRequestExecutor {
    /**
     * Sent by allHeaders as X-APP-PACKAGE, X-APP-VERSION and X-SDK-VERSION.
     */
    private final String appPackage;
    private final String appVersionCode;
    private final String sdkVersion;
    private final OkHttpClient okHttpClient;

    /**
     * Used by toJson in postIgnoringResponse and by fromJson in enqueue; with serializeNulls a
     * null field f is written as "f":null instead of being dropped.
     */
    final Gson gson;

    public ReportRequestExecutor(String appPackage, String appVersionCode, String sdkVersion) {
        Intrinsics.checkParameterIsNotNull(appPackage, "appPackage");
        Intrinsics.checkParameterIsNotNull(appVersionCode, "appVersionCode");
        Intrinsics.checkParameterIsNotNull(sdkVersion, "sdkVersion");
        this.appPackage = appPackage;
        this.appVersionCode = appVersionCode;
        this.sdkVersion = sdkVersion;
        this.okHttpClient = OkHttpClientProvider.INSTANCE.get();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        this.gson = gsonBuilder.create();
    }

    /**
     * Appends the three app headers and returns the same builder so the caller can keep chaining.
     * Because addHeader appends, passing one builder through twice sends each header twice.
     */
    public final Request.Builder allHeaders(Request.Builder builder) {
        builder.addHeader("X-APP-PACKAGE", this.appPackage);
        builder.addHeader("X-APP-VERSION", this.appVersionCode);
        builder.addHeader("X-SDK-VERSION", this.sdkVersion);
        return builder;
    }

    /**
     * Runs the request asynchronously, so both callbacks fire on an OkHttp dispatcher thread
     * rather than the caller's; onSuccess receives a non-null instance of responseClass.
     */
    public final <T> void enqueue(Request request, final Function1 onSuccess, final Function1 onFailure, final Class<T> responseClass) {
        Intrinsics.checkParameterIsNotNull(request, "request");
        this.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(e, "e");
                // Network-level failures such as timeouts arrive here, with no response to close.
                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(response, "response");
                try {
                    // Any non-2xx status goes to onFailure through errorFromHttp, without the body
                    // being parsed as responseClass.
                    if (!response.isSuccessful()) {
                        onFailure.invoke(ErrorUtilsKt.errorFromHttp(response));
                    } else {
                        String string = response.body().string();
                        // A body that holds only whitespace, such as a single newline, counts as
                        // empty and yields code 0 with the message "Empty response body".
                        if (StringsKt.isBlank(string)) {
                            ErrorDto errorDto = new ErrorDto(0, "Empty response body");
                            onFailure.invoke(errorDto);
                        } else {
                            Object result;
                            try {
                                Object fromJson = ReportRequestExecutor.this.gson.fromJson(string, responseClass);
                                // Gson returns null for the JSON literal null, so a body of just
                                // null fails here and reaches onFailure through the catch below.
                                Intrinsics.checkNotNull(fromJson);
                                // onSuccess runs inside the try, so an exception thrown by the
                                // callback itself is also caught and reported to onFailure.
                                onSuccess.invoke(fromJson);
                                result = null;
                            } catch (Throwable e) {
                                result = e;
                            }
                            Throwable error = (Throwable) result;
                            if (error != null) {
                                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable escaping the branches above, including one thrown by
                    // onFailure, is rethrown after closeFinally has closed the response and
                    // attached any close failure as suppressed.
                    try {
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(response, e);
                    }
                }
                // Reached only when nothing was thrown, and closes the response normally.
                response.close();
            }
        });
    }

    /**
     * Like enqueue, but for calls where only the status matters: a 2xx runs onSuccess with no
     * argument, and the body is never read.
     */
    private final void enqueueIgnoreBody(Request request, final Function0 onSuccess, final Function1 onFailure) {
        Intrinsics.checkParameterIsNotNull(request, "request");
        this.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(e, "e");
                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Intrinsics.checkParameterIsNotNull(call, "call");
                Intrinsics.checkParameterIsNotNull(response, "response");
                try {
                    if (response.isSuccessful()) {
                        onSuccess.invoke();
                    } else {
                        onFailure.invoke(ErrorUtilsKt.errorFromHttp(response));
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        CloseableKt.closeFinally(response, e);
                    }
                }
                response.close();
            }
        });
    }

    public final <T> void get(String url, Function1 onSuccess, Function1 onFailure) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(onSuccess, "onSuccess");
        Intrinsics.checkParameterIsNotNull(onFailure, "onFailure");
        // always ends in a throw; the failure is reported through onFailure
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request.Builder withHeaders = allHeaders(builder);
            withHeaders.get();
            if (withHeaders.build() != null) {
                Intrinsics.throwUndefinedForReified();
                throw null;
            }
            throw new IllegalStateException("url == null");
        } catch (Throwable e) {
            if (e != null) {
                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(e));
            }
            return;
        }
    }

    /**
     * Serializes requestBody with Gson and posts it as JSON with the app headers plus
     * X-INSTALL-ID, through enqueueIgnoreBody. A failure while building is reported to onFailure
     * synchronously on the caller's thread, before any network call. For example, a malformed url
     * makes Request.Builder.url throw IllegalArgumentException.
     */
    public final <R> void postIgnoringResponse(String url, R requestBody, String installId, String sessionId, Function0 onSuccess, Function1 onFailure) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(requestBody, "requestBody");
        Intrinsics.checkParameterIsNotNull(installId, "installId");
        Intrinsics.checkParameterIsNotNull(onSuccess, "onSuccess");
        Intrinsics.checkParameterIsNotNull(onFailure, "onFailure");
        Object result;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request.Builder withHeaders = allHeaders(builder);
            withHeaders.addHeader("X-INSTALL-ID", installId);
            // The session header is optional, and a null sessionId sends the request without it.
            if (sessionId != null) {
                withHeaders.addHeader("X-SDK-SESSION-ID", sessionId);
            }
            String json = this.gson.toJson(requestBody);
            Intrinsics.checkExpressionValueIsNotNull(json, "toJson(...)");
            withHeaders.post(RequestBody.create(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
            enqueueIgnoreBody(withHeaders.build(), onSuccess, onFailure);
            result = null;
        } catch (Throwable e) {
            result = e;
        }
        Throwable error = (Throwable) result;
        if (error != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
        }
    }
}
