// Stand-in for the video_player plugin's player holder (unreached PlatformViewFactory kind 1).
package o3;

public class w_2 {
    public Object e;
}
