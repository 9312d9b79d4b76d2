// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the EGL context the renderers share; none is made.
package org.webrtc;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return () -> () -> 0L;
  }

  Context getEglBaseContext();
}
