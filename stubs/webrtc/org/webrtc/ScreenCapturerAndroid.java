// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the screen capturer; it captures nothing.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
  public ScreenCapturerAndroid(Intent permission, MediaProjection.Callback callback) {}

  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
  public void startCapture(int width, int height, int fps) {}
  public void stopCapture() {}
  public void dispose() {}
}
