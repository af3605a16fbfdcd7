// Stand-in for the webview_flutter plugin's pigeon message handler of the SslCertificateDName API (unreached
// WidgetSupport helpers).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BasicMessageChannel;

public class SslCertificateDNameMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    public final PigeonProxyApi api;
    public final int kind;

    public SslCertificateDNameMessageHandler(PigeonProxyApi api, int kind) {
        this.api = api;
        this.kind = kind;
    }

    /** The stand-in proxy API holds no native SslCertificateDName instances to act on. */
    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        reply.reply(null);
    }
}
