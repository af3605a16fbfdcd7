// Stand-in for the webview_flutter plugin's pigeon message handler of the ClientCertRequest API (unreached
// WidgetSupport helpers).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BasicMessageChannel;

public class ClientCertRequestMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    public final PigeonProxyApi api;
    public final int kind;

    public ClientCertRequestMessageHandler(PigeonProxyApi api, int kind) {
        this.api = api;
        this.kind = kind;
    }

    /** The stand-in proxy API holds no native ClientCertRequest instances to act on. */
    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        reply.reply(null);
    }
}
