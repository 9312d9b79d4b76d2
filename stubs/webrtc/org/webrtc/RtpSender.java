// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): what a peer connection sends one track with.
package org.webrtc;

public class RtpSender {
  private MediaStreamTrack track;
  private RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
  public RtpParameters getParameters() { return parameters; }
  public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
