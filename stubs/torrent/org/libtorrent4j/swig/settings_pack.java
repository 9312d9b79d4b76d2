/* Stand-in for libtorrent4j's settings names (see stubs/torrent/README.md): the one setting the app names. */
package org.libtorrent4j.swig;

public class settings_pack {
    public static final class bool_types {
        public static final bool_types validate_https_trackers = new bool_types(1);
        private final int value;

        private bool_types(int value) { this.value = value; }

        public final int swigValue() { return value; }
    }
}
