// Stand-in for WebRTC's MediaStreamTrack (unreached ActionRunnable kind 1).
package org.webrtc;

public class MediaStreamTrack {
}
