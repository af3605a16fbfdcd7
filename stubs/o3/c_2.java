// Stand-in for the video_player plugin's codec companion (unreached PlatformViewFactory kind 1).
package o3;

public class c_2 {
    public static final c_2 n = new c_2();
}
