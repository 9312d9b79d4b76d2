// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the microphone track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, "audio"); }
}
