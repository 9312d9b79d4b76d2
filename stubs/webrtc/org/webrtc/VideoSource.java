// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a camera or screen source; frames given to it go nowhere.
package org.webrtc;

public class VideoSource extends MediaSource {
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {}
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return observer; }
}
