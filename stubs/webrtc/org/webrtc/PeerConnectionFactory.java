// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): makes the stand-in peer connections, sources and tracks.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.atomic.AtomicInteger;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static final AtomicInteger SEQ = new AtomicInteger();

  public static class InitializationOptions {
    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }

    public static Builder builder(Context context) { return new Builder(); }
  }

  public static class Builder {
    /**
     * The audio module and codec factories are ignored, so nothing set through them changes the
     * connections made here, unlike the library.
     */
    public Builder setAudioDeviceModule(AudioDeviceModule adm) { return this; }
    public Builder setVideoEncoderFactory(VideoEncoderFactory f) { return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory f) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  /** Where the native library would load; nothing to load here. */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    return new PeerConnection(config, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType type) {
    // A fixed codec list, not an engine's real capabilities.
    return type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new RtpCapabilities("VP8", "H264", "VP9") : new RtpCapabilities("opus");
  }

  static int next() { return SEQ.incrementAndGet(); }
}
