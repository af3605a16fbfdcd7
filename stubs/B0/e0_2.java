// Stand-in for the plugins' pigeon BasicMessageChannel (unreached ActionRunnable kinds 2-3, WidgetSupport's pigeon helpers).
package B0;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;

public class e0_2 {
    public final BinaryMessenger a;
    public final String b;
    public final MessageCodec<Object> c;

    public e0_2(BinaryMessenger messenger, String name, MessageCodec<Object> codec, Object taskQueue) {
        this.a = messenger;
        this.b = name;
        this.c = codec;
    }

    /** Binds (or with null unbinds) the channel's handler (WidgetSupport's pigeon helpers). */
    public void p(io.flutter.plugin.common.MethodChannel.MethodCallHandler handler) {
        a.setMessageHandler(b, handler);
    }

    /** Sends message on the channel; the reply goes to callback. */
    public void o(Object message, Object callback) {
        a.send(b, new MethodCall("message", message), null);
    }
}
