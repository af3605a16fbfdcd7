// Stand-in for the flutter_webrtc plugin's method handler (unreached ActionRunnable kind 1).
package com.cloudwebrtc.webrtc;

import org.webrtc.MediaStreamTrack;

public class MethodCallHandlerImpl {
    /** The plugin's track callback. */
    public static void onTrack(MethodCallHandlerImpl handler, MediaStreamTrack track, String id, String kind, String streamId) {
    }
}
