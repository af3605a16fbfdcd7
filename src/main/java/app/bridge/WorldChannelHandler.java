package app.bridge;

import android.webkit.WebMessage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Channel handler chosen by kind; kind 5 lets Dart drive a {@link WorldPlatformView} over its
 * per-view channel: "load" starts the start URL, "postMessage" hands a string to the page through
 * the open port, "close" closes the view.
 */
public final class WorldChannelHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object owner;
    // Players by texture id, read by PlatformViewFactory kind 1.
    public Object players;

    public WorldChannelHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 5:
                WorldPlatformView world = (WorldPlatformView) this.owner;
                switch (call.method) {
                    case "load":
                        // A closed view stays closed: it loads nothing and answers false.
                        if (world.closed) {
                            result.success(Boolean.FALSE);
                        } else {
                            world.webView.loadUrl(world.startUrl);
                            result.success(Boolean.TRUE);
                        }
                        return;
                    case "postMessage":
                        // Delivered only while the page's port is open; otherwise answers false.
                        Object data = call.arguments;
                        if (world.closed || world.port == null || !(data instanceof String)) {
                            result.success(Boolean.FALSE);
                        } else {
                            world.port.postMessage(new WebMessage((String) data));
                            result.success(Boolean.TRUE);
                        }
                        return;
                    case "close":
                        world.close();
                        result.success(null);
                        return;
                    default:
                        result.notImplemented();
                        return;
                }
            default:
                result.notImplemented();
        }
    }
}
