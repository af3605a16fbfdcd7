/*
 * Flutter platform view factory with three modes, chosen by the constructor used. Kind 0 builds a
 * world view from creation arguments and a BinaryMessenger, kind 1 shows the player registered
 * under a video player id, and kind 2 looks up an existing view by identifier in a webview
 * instance manager. source holds the messenger, the player handler or the instance manager for the
 * current kind, and create() casts it back. Each constructor calls the codec constructor first and
 * then sets kind and source.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.LongSparseArray;
import android.view.View;

import java.util.Map;
import java.util.Objects;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.PlatformVideoView;
import io.flutter.plugins.videoplayer.PlatformVideoViewCreationParams;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.webviewflutter.AndroidWebkitLibraryPigeonInstanceManager;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlatformViewFactory extends io.flutter.plugin.platform.PlatformViewFactory {
    // Selects the view source used by create().
    public int kind;
    public Object source;
    public final MessageCodec<Object> codec;

    public PlatformViewFactory(MessageCodec<Object> codec) {
        super(codec);
        this.codec = codec;
    }

    public final PlatformView create(Context context, int viewId, Object args) {
        PlatformView view;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(context, "context");
                // Arguments that are not a map, and values that are not strings, count as missing.
                // A missing worldUrl becomes "", which parses with no scheme and so leads to the
                // fallback view.
                Map map = args instanceof Map ? (Map) args : null;
                Object worldUrlValue = map != null ? map.get("worldUrl") : null;
                String worldUrl = worldUrlValue instanceof String ? (String) worldUrlValue : null;
                if (worldUrl == null) {
                    worldUrl = "";
                }
                Object destinationValue = map != null ? map.get("destination") : null;
                String destination = destinationValue instanceof String ? (String) destinationValue : null;
                Uri uri = Uri.parse(worldUrl);
                boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                // Plain http is only accepted for the local host in debuggable builds.
                if (Intrinsics.areEqual(uri.getScheme(), "https") || (debuggable && Intrinsics.areEqual(uri.getScheme(), "http") && ArraysKt.toSet(new String[]{"127.0.0.1", "localhost"}).contains(uri.getHost()))) {
                    String host = uri.getHost();
                    // Besides the scheme, the URL needs a non-blank host and must have no user
                    // info, query or fragment; a URL with a query string falls back even when its
                    // scheme and host pass.
                    if (host != null && !StringsKt.isBlank(host) && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                        return new WorldPlatformView(context, (BinaryMessenger) this.source, viewId, worldUrl, destination);
                    }
                }
                // Any rejected URL produces the fallback view rather than an exception.
                return new FallbackPlatformView(context, this, viewId);
            case 1:
                PlatformVideoViewCreationParams message = (PlatformVideoViewCreationParams) args;
                Objects.requireNonNull(message);
                // The player is looked up by message.playerId in the handler's players
                // LongSparseArray, and the view shows that player's exoPlayer.
                return new PlatformVideoView(context, ((VideoPlayer) ((LongSparseArray) ((WorldChannelHandler) this.source).players).get(message.playerId)).exoPlayer);
            default:
                // args must be the Integer identifier. An instance that is already a PlatformView
                // is returned as is, and a plain View is wrapped. Anything else, or a null
                // identifier, throws IllegalStateException.
                if (args != null) {
                    Object instance = ((AndroidWebkitLibraryPigeonInstanceManager) this.source).getInstance(((Integer) args).intValue());
                    if (instance instanceof PlatformView) {
                        view = (PlatformView) instance;
                    } else if (instance instanceof View) {
                        view = new PlatformVideoView((View) instance);
                    } else {
                        throw new IllegalStateException("Unable to find a PlatformView or View instance: " + args + ", " + instance);
                    }
                    return view;
                }
                throw new IllegalStateException("An identifier is required to retrieve a View instance.");
        }
    }

    public PlatformViewFactory(AndroidWebkitLibraryPigeonInstanceManager instanceManager) {
        this(StandardMessageCodec.INSTANCE);
        this.kind = 2;
        this.source = instanceManager;
    }

    public PlatformViewFactory(BinaryMessenger messenger) {
        this(StandardMessageCodec.INSTANCE);
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.kind = 0;
        this.source = messenger;
    }

    public PlatformViewFactory(WorldChannelHandler players) {
        // The video API's codec is used so that create() receives PlatformVideoViewCreationParams
        // in kind 1.
        this(AndroidVideoPlayerApi.getCodec());
        AndroidVideoPlayerApi.Companion.getClass();
        this.kind = 1;
        this.source = players;
    }
}
