// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a peer connection that negotiates but carries no media.
// Its descriptions list its tracks; it offers one loopback host candidate once its own description is set, and
// reports CONNECTED once both descriptions are set and a candidate of the far side was added. A far side whose
// description has video gets a remote video track (onTrack).
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      Builder(List<String> urls) { this.urls = urls; }

      public Builder setUsername(String username) { this.username = username; return this; }
      public Builder setPassword(String password) { this.password = password; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }

    public static Builder builder(List<String> urls) { return new Builder(urls); }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  private RTCConfiguration config;
  private final Observer observer;
  private final int id = PeerConnectionFactory.next();
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private SessionDescription local;
  private SessionDescription remote;
  private int remoteCandidates;
  private IceConnectionState ice = IceConnectionState.NEW;
  private boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
  }

  private void later(Runnable r) { StandIn.SIGNALLING.execute(r); }

  private String describe(String kind) {
    // The text is the same audio section every time, plus a video section when any transceiver is
    // video, whatever the directions or constraints; the library builds it from its real codecs
    // and transports.
    StringBuilder s = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0 1\r\n");
    s.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
    boolean video = false;
    for (RtpTransceiver t : transceivers) video |= t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    if (video) s.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=rtpmap:96 VP8/90000\r\n");
    s.append("a=setup:").append(kind).append("\r\n");
    return s.toString();
  }

  public void createOffer(SdpObserver done, MediaConstraints constraints) {
    later(() -> done.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe("actpass"))));
  }

  public void createAnswer(SdpObserver done, MediaConstraints constraints) {
    later(() -> {
      if (remote == null) done.onCreateFailure("no remote offer");
      else done.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe("active")));
    });
  }

  public void setLocalDescription(SdpObserver done, SessionDescription description) {
    later(() -> {
      local = description;
      done.onSetSuccess();
      // One loopback host candidate is reported on every call, and no gathering-state or
      // signalling-state callback ever fires here, unlike the library.
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 " + (40000 + id) + " typ host"));
      check();
    });
  }

  public void setRemoteDescription(SdpObserver done, SessionDescription description) {
    later(() -> {
      boolean first = remote == null;
      remote = description;
      done.onSetSuccess();
      // onTrack fires only for the first remote description that has video and never for audio,
      // whereas the library reports each remote track.
      if (first && description.description.contains("m=video")) {
        RtpTransceiver t = new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, null,
            new RtpReceiver(new VideoTrack("remote-video-" + id)));
        observer.onTrack(t);
      }
      check();
    });
  }

  public void addIceCandidate(IceCandidate candidate, AddIceObserver done) {
    later(() -> {
      if (remote == null) { done.onAddFailure("no remote description"); return; }
      remoteCandidates++;
      done.onAddSuccess();
      check();
    });
  }

  private void check() {
    // The state goes straight from NEW to CONNECTED, never through CHECKING, COMPLETED, FAILED or
    // DISCONNECTED, and no candidate is ever tested for reachability.
    if (closed || ice == IceConnectionState.CONNECTED || local == null || remote == null || remoteCandidates == 0) return;
    ice = IceConnectionState.CONNECTED;
    observer.onIceConnectionChange(ice);
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streams) {
    RtpSender sender = new RtpSender(track);
    MediaStreamTrack.MediaType type = "video".equals(track.kind()) ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    transceivers.add(new RtpTransceiver(type, sender, new RtpReceiver(null)));
    return sender;
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver t = new RtpTransceiver(type, new RtpSender(null), new RtpReceiver(null));
    transceivers.add(t);
    return t;
  }

  public List<RtpSender> getSenders() {
    List<RtpSender> out = new ArrayList<>();
    for (RtpTransceiver t : transceivers) if (t.sender != null) out.add(t.sender);
    return out;
  }

  public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

  /**
   * Any configuration is accepted unchecked and reported as applied, while the library can refuse
   * one.
   */
  public boolean setConfiguration(RTCConfiguration config) { this.config = config; return true; }

  public IceConnectionState iceConnectionState() { return ice; }

  /** The nominated pair (both ends loopback hosts) with a fixed 20 ms round trip once connected. */
  public void getStats(RTCStatsCollectorCallback callback) {
    later(() -> {
      long now = System.nanoTime() / 1000;
      Map<String, RTCStats> map = new HashMap<>();
      if (ice == IceConnectionState.CONNECTED) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("nominated", true);
        pair.put("state", "succeeded");
        pair.put("localCandidateId", "L" + id);
        pair.put("remoteCandidateId", "R" + id);
        pair.put("currentRoundTripTime", 0.02);
        map.put("P" + id, new RTCStats(now, "candidate-pair", "P" + id, pair));
        for (String c : new String[] {"L" + id, "R" + id}) {
          Map<String, Object> m = new HashMap<>();
          m.put("candidateType", "host");
          map.put(c, new RTCStats(now, c.startsWith("L") ? "local-candidate" : "remote-candidate", c, m));
        }
      }
      callback.onStatsDelivered(new RTCStatsReport(now, map));
    });
  }

  public void dispose() {
    closed = true;
    ice = IceConnectionState.CLOSED;
  }
}
