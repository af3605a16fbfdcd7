// Stand-in for the video_player plugin's pigeon API: its message codec and its companion
// (unreached PlatformViewFactory kind 1).
package io.flutter.plugins.videoplayer;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public class AndroidVideoPlayerApi {
    public static final Companion Companion = new Companion();

    public static final class Companion {
    }

    public static MessageCodec<Object> getCodec() {
        return StandardMessageCodec.INSTANCE;
    }
}
