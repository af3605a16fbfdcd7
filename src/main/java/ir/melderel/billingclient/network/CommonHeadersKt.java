/*
 * Holds the custom request header names and a single JSON MediaType. The media type is built once
 * when the class initialises and is returned by getJSON_MEDIA_TYPE.
 */
package ir.melderel.billingclient.network;

import okhttp3.MediaType;



public final class CommonHeadersKt {
    public static final String HEADER_APP_VERSION = "X-APP-VERSION";
    public static final String HEADER_APP_PACKAGE = "X-APP-PACKAGE";
    public static final String HEADER_SDK_VERSION = "X-SDK-VERSION";
    public static final String HEADER_INSTALL_ID = "X-INSTALL-ID";
    public static final String HEADER_SESSION_ID = "X-SDK-SESSION-ID";
    private static final MediaType JSON_MEDIA_TYPE;

    static {
        // MediaType.get throws IllegalArgumentException on a malformed type, and here that would
        // fail class initialisation.
        JSON_MEDIA_TYPE = MediaType.get("application/json");
    }

    public static final MediaType getJSON_MEDIA_TYPE() {
        return JSON_MEDIA_TYPE;
    }
}
