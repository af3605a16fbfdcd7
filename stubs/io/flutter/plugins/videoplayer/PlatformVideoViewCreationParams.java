// Stand-in for the video_player plugin's platform-view creation message (unreached PlatformViewFactory kind 1).
package io.flutter.plugins.videoplayer;

public class PlatformVideoViewCreationParams {
    public long playerId;
}
