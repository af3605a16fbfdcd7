// Stand-in for Google Play services' advertising-id client: on this machine the service is
// unavailable, so connecting fails as it does on a device without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {
    /** The advertising-id info a connected client returns. */
    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private final Context context;

    public AdvertisingIdClient(Context context) {
        this.context = context;
    }

    /** Connects to the service. */
    public void start() throws IOException {
        throw new IOException("Google Play services is not available");
    }

    /** The info of a connected client. */
    public Info getInfo() throws IOException {
        throw new IOException("Not connected to Google Play services");
    }

    /** Releases the connection. */
    public void finish() {
    }

    /** Records how the fetch went (info and time taken, or the failure). */
    public static void recordFetch(Info info, long elapsedMillis, Throwable failure) {
    }
}
