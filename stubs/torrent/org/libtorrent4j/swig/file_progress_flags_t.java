/* Stand-in for libtorrent4j's file-progress flag type (see stubs/torrent/README.md). */
package org.libtorrent4j.swig;

public class file_progress_flags_t {
}
