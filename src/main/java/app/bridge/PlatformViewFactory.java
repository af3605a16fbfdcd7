package app.bridge;

import B0.h0_2;

import android.content.Context;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;

import java.util.Map;
import java.util.Objects;

/**
 * Builds platform views from a source chosen by constructor: kind 0 world views, kind 1 players,
 * kind 2 an instance manager.
 */
public final class PlatformViewFactory {
    // Selects the view source used by create().
    public int kind;
    public Object source;
    public final g3.n_2 codec;

    public PlatformViewFactory(g3.n_2 codec) {
        this.codec = codec;
    }

    public final io.flutter.plugin.platform.f_2 create(Context context, int viewId, Object args) {
        io.flutter.plugin.platform.f_2 view;
        switch (this.kind) {
            case 0:
                N3.h_2.e(context, "context");
                // Non-map args behave like an empty map; a missing or non-string worldUrl is read
                // as empty.
                Map map = args instanceof Map ? (Map) args : null;
                Object worldUrlValue = map != null ? map.get("worldUrl") : null;
                String worldUrl = worldUrlValue instanceof String ? (String) worldUrlValue : null;
                if (worldUrl == null) {
                    worldUrl = "";
                }
                Object destinationValue = map != null ? map.get("destination") : null;
                String destination = destinationValue instanceof String ? (String) destinationValue : null;
                Uri uri = Uri.parse(worldUrl);
                boolean debuggable = (context.getApplicationInfo().flags & 2) != 0;
                // Plain http is only accepted for the local host in debuggable builds.
                if (N3.h_2.a(uri.getScheme(), "https") || (debuggable && N3.h_2.a(uri.getScheme(), "http") && A3.m_2.a0(new String[]{"127.0.0.1", "localhost"}).contains(uri.getHost()))) {
                    String host = uri.getHost();
                    // The URL also needs a host and no user info, query or fragment; anything
                    // failing these checks gets FallbackView.
                    if (host != null && !U3.g.o0(host) && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                        return new WorldView(context, (g3.f_2) this.source, viewId, worldUrl, destination);
                    }
                }
                return new FallbackView(context, this, viewId);
            case 1:
                o3.r_2 message = (o3.r_2) args;
                // Null args fail here with NullPointerException rather than inside the lookup.
                Objects.requireNonNull(message);
                return new p3.a_2(context, ((o3.w_2) ((LongSparseArray) ((h0_2) this.source).p).get(message.a)).e);
            default:
                // args must be an Integer identifier; a plain View is wrapped, anything else
                // throws IllegalStateException.
                if (args != null) {
                    Object instance = ((r3.c_2) this.source).e(((Integer) args).intValue());
                    if (instance instanceof io.flutter.plugin.platform.f_2) {
                        view = (io.flutter.plugin.platform.f_2) instance;
                    } else if (instance instanceof View) {
                        view = new p3.a_2((View) instance);
                    } else {
                        throw new IllegalStateException("Unable to find a PlatformView or View instance: " + args + ", " + instance);
                    }
                    return view;
                }
                throw new IllegalStateException("An identifier is required to retrieve a View instance.");
        }
    }

    /**
     * kind and source are always set together, because create() casts source to the type that
     * matches kind.
     */
    public PlatformViewFactory(r3.c_2 instanceManager) {
        this(g3.x_2.a);
        this.kind = 2;
        this.source = instanceManager;
    }

    public PlatformViewFactory(A0.j messenger) {
        this(g3.x_2.a);
        N3.h_2.e(messenger, "messenger");
        this.kind = 0;
        this.source = messenger;
    }

    public PlatformViewFactory(h0_2 players) {
        this(o3.b_2.a());
        o3.c_2.n.getClass();
        this.kind = 1;
        this.source = players;
    }
}
