// Stand-in for the Flutter engine's DartExecutor, its messenger, and the Dart side of every
// channel: a call from Dart reaches the bound handler and its reply comes back; what the app
// sends to Dart is kept in order.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    /** A message the app sent to Dart. */
    public static final class Sent {
        public final String channel;
        public final MethodCall call;

        Sent(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }
    }

    /** One reply to a call from Dart: success, error or notImplemented, answered at most once. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile boolean notImplemented;
        public volatile Object result;
        public volatile String errorCode;
        public volatile String errorMessage;
        public int replies;

        private synchronized void finish() {
            replies++;
            done = true;
            notifyAll();
        }

        @Override
        public void success(Object value) {
            result = value;
            finish();
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            finish();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            finish();
        }
    }

    public final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<Sent> sent = new ArrayList<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public synchronized void send(String channel, MethodCall call, MethodChannel.Result reply) {
        sent.add(new Sent(channel, call));
    }

    /** The Dart side's call: delivers it to the channel's handler, which answers the reply. */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No handler on " + channel);
        }
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Methods sent to Dart on a channel, in order. */
    public synchronized List<String> sentMethods(String channel) {
        List<String> methods = new ArrayList<>();
        for (Sent message : sent) {
            if (message.channel.equals(channel)) {
                methods.add(message.call.method);
            }
        }
        return methods;
    }
}
