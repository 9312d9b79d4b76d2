/*
 * Stand-in for libVLC's entry class (org.videolan.libvlc:libvlc-all), for tests and the start command
 * under Robolectric only: compiled onto the test class path, where it comes before the library's own
 * class. The library loads only Android native libraries and ends the whole process when they are
 * missing; this stand-in has no engine to load, so making one fails as a missing engine does, and the
 * app's player takes its own failure path (the "can't play" screen with Retry).
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
        throw new IllegalStateException("libVLC has no native engine on this machine");
    }

    public static String version() {
        return "stand-in";
    }

    public void release() {
    }
}
