// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): no decoders.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context shared) {}

  @Override public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }
  @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
