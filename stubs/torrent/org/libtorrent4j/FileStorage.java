/* Stand-in for libtorrent4j's FileStorage (see stubs/torrent/README.md): a torrent's file paths and sizes. */
package org.libtorrent4j;

import java.util.List;
import org.libtorrent4j.swig.file_flags_t;

public final class FileStorage {
    public static final file_flags_t FLAG_SYMLINK = new file_flags_t(8);
    private final List<String> paths;
    private final List<Long> sizes;

    FileStorage(List<String> paths, List<Long> sizes) {
        this.paths = paths;
        this.sizes = sizes;
    }

    public int numFiles() { return paths.size(); }

    public String filePath(int index) { return paths.get(index); }

    public long fileSize(int index) { return sizes.get(index); }

    /**
     * No flags ever, so no file reads as a symlink or padding.
     */
    public file_flags_t fileFlags(int index) { return new file_flags_t(0); }
}
