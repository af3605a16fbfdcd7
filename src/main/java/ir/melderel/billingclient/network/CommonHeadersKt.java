package ir.melderel.billingclient.network;

import N3.m_2;

import android.support.v4.media.session.a_2;

import e4.r_2;

/**
 * Header name constants and the shared JSON media type.
 */
public final class CommonHeadersKt {
    public static final String HEADER_APP_VERSION = "X-APP-VERSION";
    public static final String HEADER_APP_PACKAGE = "X-APP-PACKAGE";
    public static final String HEADER_SDK_VERSION = "X-SDK-VERSION";
    public static final String HEADER_INSTALL_ID = "X-INSTALL-ID";
    public static final String HEADER_SESSION_ID = "X-SDK-SESSION-ID";
    private static final r_2 JSON_MEDIA_TYPE;

    static {
        m_2 companion = r_2.e;
        // Parsed once when the class loads, so every caller shares one instance.
        JSON_MEDIA_TYPE = a_2.t("application/json");
    }

    public static final r_2 getJSON_MEDIA_TYPE() {
        return JSON_MEDIA_TYPE;
    }
}
