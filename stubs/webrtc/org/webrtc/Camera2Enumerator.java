// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): one front camera, whose capturer makes no frames.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
  public Camera2Enumerator(Context context) {}

  /**
   * Only one camera, named front, unlike the library, which lists the device's cameras.
   */
  public String[] getDeviceNames() { return new String[] {"front"}; }

  public boolean isFrontFacing(String name) { return "front".equals(name); }

  public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
    return new CameraVideoCapturer() {
      private boolean capturing;
      @Override public void switchCamera(CameraVideoCapturer.CameraSwitchHandler done) { if (done != null) done.onCameraSwitchDone(true); }
      @Override public void switchCamera(CameraVideoCapturer.CameraSwitchHandler done, String camera) { switchCamera(done); }
      // The observer is dropped, so no frames ever arrive, unlike the library's capturer.
      @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
      @Override public void startCapture(int width, int height, int fps) { capturing = true; }
      @Override public void stopCapture() { capturing = false; }
      @Override public void changeCaptureFormat(int width, int height, int fps) {}
      @Override public void dispose() { capturing = false; }
      @Override public boolean isScreencast() { return false; }
    };
  }
}
