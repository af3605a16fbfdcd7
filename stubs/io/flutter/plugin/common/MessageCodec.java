// Stand-in for Flutter's MessageCodec: channels of the in-process stand-in pass objects as they are.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
