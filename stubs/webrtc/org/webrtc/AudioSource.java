// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the microphone source.
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
