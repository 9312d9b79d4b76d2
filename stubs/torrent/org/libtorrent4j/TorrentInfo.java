/*
 * Stand-in for libtorrent4j's TorrentInfo (see stubs/torrent/README.md): a .torrent file's info
 * dictionary (name, files, private flag), its trackers, and the info hash (SHA-1 of the info bytes).
 */
package org.libtorrent4j;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class TorrentInfo {
    final byte[] info;
    final List<String> trackers = new ArrayList<>();
    private final Sha1Hash hash;
    private final String name;
    private final boolean isPrivate;
    private final FileStorage files;

    public TorrentInfo(File file) {
        this(readAll(file));
    }

    public TorrentInfo(byte[] torrent) {
        this(torrent, true);
    }

    @SuppressWarnings("unchecked")
    private TorrentInfo(byte[] data, boolean whole) {
        StandInBencode reader = StandInBencode.read(data);
        Map<String, Object> root = (Map<String, Object>) reader.value();
        Map<String, Object> dict = root;
        byte[] infoBytes = data;
        if (whole) {
            if (reader.infoStart < 0) throw new IllegalArgumentException("torrent without info");
            dict = (Map<String, Object>) root.get("info");
            infoBytes = Arrays.copyOfRange(data, reader.infoStart, reader.infoEnd);
            if (root.get("announce") != null) trackers.add(StandInBencode.text(root.get("announce")));
            Object tiers = root.get("announce-list");
            if (tiers instanceof List) for (Object tier : (List<Object>) tiers) for (Object t : (List<Object>) tier) trackers.add(StandInBencode.text(t));
        }
        info = infoBytes;
        name = StandInBencode.text(dict.get("name"));
        isPrivate = Long.valueOf(1).equals(dict.get("private"));
        List<String> paths = new ArrayList<>();
        List<Long> sizes = new ArrayList<>();
        Object list = dict.get("files");
        if (list == null) {
            paths.add(name);
            sizes.add((Long) dict.get("length"));
        } else {
            for (Object f : (List<Object>) list) {
                Map<String, Object> entry = (Map<String, Object>) f;
                StringBuilder path = new StringBuilder(name);
                for (Object part : (List<Object>) entry.get("path")) path.append('/').append(StandInBencode.text(part));
                paths.add(path.toString());
                sizes.add((Long) entry.get("length"));
            }
        }
        files = new FileStorage(paths, sizes);
        try {
            hash = new Sha1Hash(MessageDigest.getInstance("SHA-1").digest(infoBytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The metadata a swarm sends: the info dictionary alone. */
    static TorrentInfo fromInfo(byte[] info) { return new TorrentInfo(info, false); }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public FileStorage files() { return files; }

    public int numFiles() { return files.numFiles(); }

    public boolean isPrivate() { return isPrivate; }

    public String name() { return name; }

    public Sha1Hash infoHash() { return hash; }

    /**
     * Each call wraps the stored info bytes in a new object that holds only the info section,
     * while libtorrent4j hands back the single native torrent_info behind this object.
     */
    public org.libtorrent4j.swig.torrent_info swig() { return new org.libtorrent4j.swig.torrent_info(info); }
}
