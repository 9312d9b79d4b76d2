// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the audio device module; it opens no device.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
    public Builder setUseStereoInput(boolean on) { return this; }
    public Builder setUseStereoOutput(boolean on) { return this; }
    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
  }

  public static Builder builder(Context context) { return new Builder(); }

  /**
   * Always 0 in this stub, whereas WebRTC's module returns the pointer to a native module it
   * creates.
   */
  @Override public long getNativeAudioDeviceModulePointer() { return 0L; }
  @Override public void release() {}
  @Override public void setSpeakerMute(boolean mute) {}
  @Override public void setMicrophoneMute(boolean mute) {}
}
