// Stand-in for the video_player plugin's platform-view creation message (unreached PlatformViewFactory kind 1).
package o3;

public class r_2 {
    public long a;
}
