package ir.melderel.billingclient.report.network;

import functions.NoArgFunction;
import functions.OneArgFunction;

import runtime.ContractChecks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import http.Callback;
import http.Call;
import http.OkHttpClientType;
import http.Request;
import http.RequestBuilder;
import http.HttpResponseData;
import http.HttpUtil;

import util.ReminderScheduler;

import connection.RealCall;

import text.StringTextUtils;

import ir.melderel.billingclient.network.CommonHeadersKt;
import ir.melderel.billingclient.network.ErrorUtilsKt;
import ir.melderel.billingclient.network.OkHttpClientProvider;
import ir.melderel.billingclient.network.models.ErrorDto;

import java.io.IOException;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

/**
 * Sends report requests asynchronously on the shared client, adding the app package, app version
 * and SDK version headers to each one. Results go to callbacks, not to the caller.
 */
public final class ReportRequestExecutor {
    private final String appPackage;
    private final String appVersionCode;
    private final String sdkVersion;
    private final OkHttpClientType okHttpClient;

    final Gson gson;

    public ReportRequestExecutor(String appPackage, String appVersionCode, String sdkVersion) {
        ContractChecks.checkParameterIsNotNull(appPackage, "appPackage");
        ContractChecks.checkParameterIsNotNull(appVersionCode, "appVersionCode");
        ContractChecks.checkParameterIsNotNull(sdkVersion, "sdkVersion");
        this.appPackage = appPackage;
        this.appVersionCode = appVersionCode;
        this.sdkVersion = sdkVersion;
        // Every executor takes its client from the shared provider instead of creating its own.
        this.okHttpClient = OkHttpClientProvider.INSTANCE.get();
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.g = true;
        this.gson = gsonBuilder.create();
    }

    /**
     * Adds headers to the given builder and returns that same builder, so calls can be chained.
     */
    public final RequestBuilder allHeaders(RequestBuilder builder) {
        builder.addHeader("X-APP-PACKAGE", this.appPackage);
        builder.addHeader("X-APP-VERSION", this.appVersionCode);
        builder.addHeader("X-SDK-VERSION", this.sdkVersion);
        return builder;
    }

    /**
     * onSuccess gets the body parsed as responseClass. onFailure gets an ErrorDto for a network
     * error, an unsuccessful status, an empty body or a failed parse.
     */
    public final <T> void enqueue(Request request, final OneArgFunction onSuccess, final OneArgFunction onFailure, final Class<T> responseClass) {
        ContractChecks.checkParameterIsNotNull(request, "request");
        new RealCall(this.okHttpClient, request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ContractChecks.checkParameterIsNotNull(call, "call");
                ContractChecks.checkParameterIsNotNull(e, "e");
                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(e));
            }

            @Override
            public void onResponse(Call call, HttpResponseData response) {
                ContractChecks.checkParameterIsNotNull(call, "call");
                ContractChecks.checkParameterIsNotNull(response, "response");
                try {
                    if (!response.successful) {
                        onFailure.invoke(ErrorUtilsKt.errorFromHttp(response));
                    } else {
                        // Reading the body uses it up, so it is read only this once.
                        String string = response.body.string();
                        if (StringTextUtils.isEmptyText(string)) {
                            // An empty body counts as a failure even when the status is
                            // successful. Its code is 0.
                            ErrorDto errorDto = new ErrorDto(0, "Empty response body");
                            onFailure.invoke(errorDto);
                        } else {
                            Class<T> type = responseClass;
                            Object result;
                            // A null parse result, or an exception thrown inside onSuccess, also
                            // ends in onFailure. So both callbacks can run for one response.
                            try {
                                Object fromJson = ReportRequestExecutor.this.gson.fromJson(string, type);
                                ContractChecks.checkNotNull(fromJson);
                                onSuccess.invoke(fromJson);
                                result = Result.constructor_impl(Unit.INSTANCE);
                            } catch (Throwable e) {
                                result = Result.constructor_impl(ResultKt.createFailure(e));
                            }
                            Throwable error = Result.exceptionOrNull_impl(result);
                            if (error != null) {
                                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
                            }
                        }
                    }
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        ReminderScheduler.closeFinally(response, e);
                    }
                }
                // Closes the response on the normal path. The throwing path has already closed it
                // and never gets here.
                response.close();
            }
        });
    }

    /**
     * The body is never read; the outcome depends only on response.successful.
     */
    private final void enqueueIgnoreBody(Request request, final NoArgFunction onSuccess, final OneArgFunction onFailure) {
        ContractChecks.checkParameterIsNotNull(request, "request");
        new RealCall(this.okHttpClient, request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ContractChecks.checkParameterIsNotNull(call, "call");
                ContractChecks.checkParameterIsNotNull(e, "e");
                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(e));
            }

            @Override
            public void onResponse(Call call, HttpResponseData response) throws IOException {
                ContractChecks.checkParameterIsNotNull(call, "call");
                ContractChecks.checkParameterIsNotNull(response, "response");
                try {
                    if (response.successful) {
                        onSuccess.invoke();
                    } else {
                        onFailure.invoke(ErrorUtilsKt.errorFromHttp(response));
                    }
                    Unit unit = Unit.INSTANCE;
                } catch (Throwable e) {
                    try {
                        throw e;
                    } finally {
                        ReminderScheduler.closeFinally(response, e);
                    }
                }
                response.close();
            }
        });
    }

    public final <T> void get(String url, OneArgFunction onSuccess, OneArgFunction onFailure) {
        ContractChecks.checkParameterIsNotNull(url, "url");
        ContractChecks.checkParameterIsNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterIsNotNull(onFailure, "onFailure");
        // always ends in a throw; the failure is reported through onFailure
        try {
            RequestBuilder builder = new RequestBuilder();
            builder.url(url);
            RequestBuilder withHeaders = allHeaders(builder);
            withHeaders.get();
            if (withHeaders.url != null) {
                withHeaders.headers.build();
                ContractChecks.throwUndefinedForReified();
                throw null;
            }
            throw new IllegalStateException("url == null");
        } catch (Throwable e) {
            Throwable error = Result.exceptionOrNull_impl(Result.constructor_impl(ResultKt.createFailure(e)));
            if (error != null) {
                onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
            }
            return;
        }
    }

    /**
     * sessionId is optional; the other arguments must be non-null. A failure while building or
     * enqueueing the request reaches onFailure at once. Network and HTTP failures reach it later,
     * from the callback.
     */
    public final <R> void postIgnoringResponse(String url, R requestBody, String installId, String sessionId, NoArgFunction onSuccess, OneArgFunction onFailure) {
        ContractChecks.checkParameterIsNotNull(url, "url");
        ContractChecks.checkParameterIsNotNull(requestBody, "requestBody");
        ContractChecks.checkParameterIsNotNull(installId, "installId");
        ContractChecks.checkParameterIsNotNull(onSuccess, "onSuccess");
        ContractChecks.checkParameterIsNotNull(onFailure, "onFailure");
        Object result;
        try {
            RequestBuilder builder = new RequestBuilder();
            builder.url(url);
            RequestBuilder withHeaders = allHeaders(builder);
            withHeaders.addHeader("X-INSTALL-ID", installId);
            // With no session, the session header is left out instead of being sent empty.
            if (sessionId != null) {
                withHeaders.addHeader("X-SDK-SESSION-ID", sessionId);
            }
            int bodyState = HttpUtil.initState;
            // The body is the Gson JSON form of requestBody, sent with the JSON media type.
            String json = this.gson.toJson(requestBody);
            ContractChecks.checkExpressionValueIsNotNull(json, "toJson(...)");
            withHeaders.post(ReminderScheduler.toRequestBody(json, CommonHeadersKt.getJSON_MEDIA_TYPE()));
            enqueueIgnoreBody(new Request(withHeaders), onSuccess, onFailure);
            result = Result.constructor_impl(Unit.INSTANCE);
        } catch (Throwable e) {
            result = Result.constructor_impl(ResultKt.createFailure(e));
        }
        Throwable error = Result.exceptionOrNull_impl(result);
        if (error != null) {
            onFailure.invoke(ErrorUtilsKt.errorFromThrowable(error));
        }
    }
}
