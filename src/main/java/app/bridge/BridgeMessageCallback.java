/*
 * Receives messages from a WebView message port and passes on the payload of each accepted message
 * to the Flutter side of the bridge. A message is accepted only if the bridge is open, it came
 * through the bridge's current port, it is JSON of at most 16384 characters, and its bridgeNonce
 * field equals the bridge's nonce.
 */
package app.bridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeMessageCallback extends WebMessagePort.WebMessageCallback {
    public final WorldPlatformView bridge;

    public BridgeMessageCallback(WorldPlatformView worldPlatformView) {
        this.bridge = worldPlatformView;
    }

    // Forwards only messages from the bridge port that carry the expected nonce
    @Override
    public final void onMessage(WebMessagePort webMessagePort, WebMessage message) {
        Intrinsics.checkNotNullParameter(webMessagePort, "source");
        Intrinsics.checkNotNullParameter(message, "message");
        WorldPlatformView bridge = this.bridge;
        // Messages arriving after the bridge is closed, or through a port other than the bridge's
        // current one, are dropped.
        if (!bridge.closed && webMessagePort == bridge.port && message.getData() != null) {
            String data = message.getData();
            Intrinsics.checkNotNull(data);
            // Longer data is dropped before any JSON parsing is attempted.
            if (data.length() <= 16384) {
                JSONObject json;
                try {
                    String text = message.getData();
                    Intrinsics.checkNotNull(text);
                    json = new JSONObject(text);
                } catch (Exception exception) {
                    // Data that is not a JSON object is dropped without any reply.
                    return;
                }
                if (Intrinsics.areEqual(json.optString("bridgeNonce"), bridge.nonce)) {
                    // optString yields an empty string for a missing key, so a matching message
                    // without a payload is forwarded as "".
                    bridge.channel.invokeMethod("message", json.optString("payload"), null);
                }
            }
        }
    }


}
