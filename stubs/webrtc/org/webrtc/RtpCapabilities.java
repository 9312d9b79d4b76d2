// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): the codecs a sender offers.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpCapabilities {
  public static class CodecCapability {
    public String name;

    public CodecCapability() {}
  }

  public List<CodecCapability> codecs = new ArrayList<>();

  RtpCapabilities(String... names) {
    for (String n : names) {
      CodecCapability c = new CodecCapability();
      c.name = n;
      codecs.add(c);
    }
  }
}
