// Stand-in for the video_player plugin's player (unreached PlatformViewFactory kind 1).
package io.flutter.plugins.videoplayer;

public class VideoPlayer {
    public Object exoPlayer;
}
