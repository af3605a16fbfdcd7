// Stand-in for Flutter's StandardMessageCodec, the codec platform-view arguments use.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
