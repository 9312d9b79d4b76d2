// Stand-in for the native WebRTC engine (see stubs/webrtc/README.md): where its callbacks run.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class StandIn {
  /** Callbacks come on one worker thread, as the native signalling thread would deliver them. */
  static final ExecutorService SIGNALLING = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "webrtc-stand-in");
    t.setDaemon(true);
    return t;
  });
  private StandIn() {}
}
