package app.bridge;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Channel handler chosen by kind; kind 21 answers the fallback world view's channel, where no page
 * exists: "load" and "postMessage" answer false, "close" answers null.
 */
public final class FallbackChannelHandler implements MethodChannel.MethodCallHandler {
    public final int kind;

    public FallbackChannelHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (this.kind) {
            case 21:
                switch (call.method) {
                    case "load":
                    case "postMessage":
                        result.success(Boolean.FALSE);
                        return;
                    case "close":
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
