// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): no encoders.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context shared, boolean intelVp8, boolean h264HighProfile) {}

  @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
  @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
