// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a local or remote track; it carries no media.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private final String id;
  private final String kind;
  private boolean enabled = true;
  private boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() { return id; }
  public String kind() { return kind; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean on) { enabled = on; return true; }
  public void dispose() { disposed = true; }
  public boolean isDisposed() { return disposed; }
}
