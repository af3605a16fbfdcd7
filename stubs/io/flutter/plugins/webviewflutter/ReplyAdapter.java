// Stand-in for the webview_flutter plugin's channel reply adapter (unreached ActionRunnable kinds 2-3).
package io.flutter.plugins.webviewflutter;

import io.flutter.plugin.common.BasicMessageChannel;

public class ReplyAdapter implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final ResultCallback callback;

    public ReplyAdapter(int kind, ResultCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    /** The in-process Dart side never replies to the plugin's messages. */
    @Override
    public void reply(Object reply) {
    }
}
