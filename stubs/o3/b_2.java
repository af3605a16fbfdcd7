// Stand-in for the video_player plugin's message codec accessor (unreached PlatformViewFactory kind 1).
package o3;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

public class b_2 {
    public static MessageCodec<Object> a() {
        return StandardMessageCodec.INSTANCE;
    }
}
