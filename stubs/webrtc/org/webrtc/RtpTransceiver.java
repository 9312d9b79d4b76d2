// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a sender and receiver pair of one media kind.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * setCodecPreferences only keeps a copy of the list here; libwebrtc applies the preferences to
 * later offers and answers.
 */
public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }

  private final MediaStreamTrack.MediaType type;
  private final RtpReceiver receiver;
  final RtpSender sender;
  List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();

  RtpTransceiver(MediaStreamTrack.MediaType type, RtpSender sender, RtpReceiver receiver) {
    this.type = type;
    this.sender = sender;
    this.receiver = receiver;
  }

  public MediaStreamTrack.MediaType getMediaType() { return type; }
  public RtpReceiver getReceiver() { return receiver; }
  public RtpSender getSender() { return sender; }
  public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) { this.codecs = new ArrayList<>(codecs); }
}
