// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): what a peer connection receives one track with.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}
