/*
 * Supplies one shared OkHttpClient through a Kotlin lazy: get() builds the client on first use and
 * returns that same instance afterwards, while create() builds a fresh default client on every
 * call. LazyKt.lazy without a mode argument is synchronized, so concurrent first calls still build
 * only one client.
 */
package ir.melderel.billingclient.network;

import okhttp3.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class OkHttpClientProvider {
    public static final OkHttpClientProvider INSTANCE = new OkHttpClientProvider();
    /**
     * get() always returns the client this lazy holds.
     */
    private static final Lazy okHttpClient = LazyKt.lazy(OkHttpClientProvider::createOkHttpClient);

    private OkHttpClientProvider() {
    }

    public final OkHttpClient get() {
        return getOkHttpClient();
    }

    private final OkHttpClient getOkHttpClient() {
        // The cast relies on okHttpClient always being the lazy assigned above.
        return (OkHttpClient) okHttpClient.getValue();
    }

    private static final OkHttpClient createOkHttpClient() {
        return new OkHttpClient();
    }

    private final HttpLoggingInterceptor provideHttpLoggingInterceptor() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        return httpLoggingInterceptor;
    }

    /**
     * Bypasses the lazy, so each caller gets a separate client with its own connection pool.
     */
    public static OkHttpClient create() {
        return createOkHttpClient();
    }
}
