// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a video view that draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) { super(context); }

  public void init(EglBase.Context shared, RendererCommon.RendererEvents events) {}
  public void setScalingType(RendererCommon.ScalingType type) {}
  public void setEnableHardwareScaler(boolean on) {}
  public void setMirror(boolean mirror) {}
  public void release() {}
  @Override public void onFrame(VideoFrame frame) {}
}
