// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): a sender's encoding settings.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer maxFramerate;
  }

  public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() { encodings.add(new Encoding()); }
}
