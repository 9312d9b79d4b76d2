// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the capture surface helper; it holds no surface.
package org.webrtc;

public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context shared) { return new SurfaceTextureHelper(); }

  public void dispose() {}
}
