// Stand-in for Google Play services' advertising-id client (AdvertisingIdClient): on this machine the
// service is unavailable, so connecting fails as it does on a device without Play services.
package V1;

import android.content.Context;

import java.io.IOException;

public final class a_2 {
    /** The advertising-id info a connected client returns; c is the id. */
    public static final class Info {
        public final String c;

        public Info(String id) {
            this.c = id;
        }
    }

    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** Connects to the service. */
    public void b() throws IOException {
        throw new IOException("Google Play services is not available");
    }

    /** The info of a connected client. */
    public Info d() throws IOException {
        throw new IOException("Not connected to Google Play services");
    }

    /** Releases the connection. */
    public void a() {
    }

    /** Records how the fetch went (info and time taken, or the failure). */
    public static void c(Info info, long elapsedMillis, Throwable failure) {
    }
}
