// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a track source.
package org.webrtc;

public class MediaSource {
  private boolean disposed;

  public void dispose() { disposed = true; }
}
