// Stand-in for the Flutter engine's BinaryMessenger: channels talk in process, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Binds (or with null unbinds) the handler that answers calls on a channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the app to Dart; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
