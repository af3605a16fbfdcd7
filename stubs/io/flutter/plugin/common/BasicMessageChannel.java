// Stand-in for Flutter's BasicMessageChannel, which the plugins' pigeon code uses (unreached
// ActionRunnable kinds 2-3, WidgetSupport's pigeon helpers): messages of a named channel on a
// BinaryMessenger.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    /** Answers a message from Dart. */
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    /** Takes the answer to a message. */
    public interface Reply<T> {
        void reply(T reply);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Binds (or with null unbinds) the channel's handler. */
    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (call, result) -> handler.onMessage((T) call.arguments, result::success));
    }

    /** Sends message on the channel; the in-process Dart side keeps it and sends no reply. */
    public void send(T message, Reply<T> callback) {
        messenger.send(name, new MethodCall("message", message), null);
    }
}
