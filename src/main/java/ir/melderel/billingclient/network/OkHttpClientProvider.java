package ir.melderel.billingclient.network;

import e4.s_2;

import u4.a_2;
import u4.c_2;

import z3.b_2;
import z3.e_2;

public final class OkHttpClientProvider {
    public static final OkHttpClientProvider INSTANCE = new OkHttpClientProvider();
    /**
     * get() always returns the object held by this e_2 wrapper.
     */
    private static final b_2 okHttpClient = new e_2(OkHttpClientProvider::createOkHttpClient);

    private OkHttpClientProvider() {
    }

    public final s_2 get() {
        return getOkHttpClient();
    }

    private final s_2 getOkHttpClient() {
        // The cast relies on okHttpClient always being the e_2 assigned above.
        return (s_2) ((e_2) okHttpClient).a();
    }

    private static final s_2 createOkHttpClient() {
        return new s_2();
    }

    private final c_2 provideHttpLoggingInterceptor() {
        c_2 httpLoggingInterceptor = new c_2();
        httpLoggingInterceptor.b = a_2.BODY;
        return httpLoggingInterceptor;
    }

    /**
     * Builds a new client on every call, separate from the one get() returns.
     */
    public static s_2 create() {
        return createOkHttpClient();
    }
}
