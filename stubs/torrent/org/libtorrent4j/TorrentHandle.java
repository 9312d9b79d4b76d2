/*
 * Stand-in for libtorrent4j's TorrentHandle (see stubs/torrent/README.md). The swarm is the stub
 * server: for a torrent with info hash H and a tracker at https://host/announce, the metadata (the
 * info dictionary) is at https://host/swarm/H/metadata and file i at https://host/swarm/H/files/i
 * (Range requests resume a part). A worker thread fetches the metadata, then the wanted files'
 * bytes into the save folder, while the handle is resumed; pause stops it between chunks. Progress
 * is the bytes on disk.
 */
package org.libtorrent4j;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.libtorrent4j.swig.file_progress_flags_t;
import org.libtorrent4j.swig.resume_data_flags_t;
import org.libtorrent4j.swig.torrent_flags_t;

public final class TorrentHandle {
    public static final resume_data_flags_t SAVE_INFO_DICT = new resume_data_flags_t(1);
    public static final resume_data_flags_t FLUSH_DISK_CACHE = new resume_data_flags_t(2);
    public static final file_progress_flags_t PIECE_GRANULARITY = new file_progress_flags_t();

    final Sha1Hash hash;
    private final File root;
    final List<String> trackers = new ArrayList<>();
    volatile TorrentInfo info;
    private volatile Priority[] priorities;
    private volatile boolean paused;
    private volatile boolean uploadMode;
    volatile boolean valid = true;
    private volatile boolean fetching;
    private volatile long rate;
    private Thread worker;

    TorrentHandle(Sha1Hash hash, File root, TorrentInfo info, List<String> trackers, Priority[] priorities, torrent_flags_t flags) {
        this.hash = hash;
        this.root = root;
        this.info = info;
        this.trackers.addAll(trackers);
        this.priorities = priorities;
        this.paused = TorrentFlags.has(flags, TorrentFlags.PAUSED);
        this.uploadMode = TorrentFlags.has(flags, TorrentFlags.UPLOAD_MODE);
        start();
    }

    public boolean isValid() { return valid; }

    public Sha1Hash infoHash() { return hash; }

    public TorrentInfo torrentFile() { return info; }

    public synchronized void pause() { paused = true; }

    public synchronized void resume() {
        paused = false;
        start();
    }

    public void setFlags(torrent_flags_t flags) {
        // Only PAUSED is acted on; other flags, upload mode included, are ignored, where
        // libtorrent sets each flag given.
        if (TorrentFlags.has(flags, TorrentFlags.PAUSED)) pause();
    }

    public void unsetFlags(torrent_flags_t flags) {
        // Only UPLOAD_MODE is cleared; PAUSED and other flags stay as they are, unlike libtorrent,
        // which clears each flag given.
        if (TorrentFlags.has(flags, TorrentFlags.UPLOAD_MODE)) uploadMode = false;
    }

    /**
     * Does nothing here; libtorrent swaps in the given tracker list.
     */
    public void replaceTrackers(List<AnnounceEntry> entries) { }

    /**
     * A no-op, as no tracker is announced to.
     */
    public void forceReannounce() { }

    /**
     * Nothing is saved and no resume-data alert is posted, unlike libtorrent.
     */
    public void saveResumeData(resume_data_flags_t flags) { }

    public void prioritizeFiles(Priority[] wanted) { priorities = wanted.clone(); }

    /** Bytes of each file on disk, at most its size. */
    public long[] fileProgress(file_progress_flags_t flags) {
        TorrentInfo i = info;
        if (i == null) return new long[0];
        long[] out = new long[i.numFiles()];
        // The flag is ignored, and bytes count whether or not their pieces were checked against
        // the piece hashes, which libtorrent requires.
        for (int n = 0; n < out.length; n++) out[n] = Math.min(target(i, n).length(), i.files().fileSize(n));
        return out;
    }

    public TorrentStatus status() {
        long done = 0, wanted = 0;
        TorrentInfo i = info;
        long[] have = fileProgress(PIECE_GRANULARITY);
        for (int n = 0; i != null && n < have.length; n++) {
            if (!wanted(n)) continue;
            done += have[n];
            wanted += i.files().fileSize(n);
        }
        boolean finished = i != null && done == wanted;
        return new TorrentStatus(i == null ? "DOWNLOADING_METADATA" : finished ? "FINISHED" : "DOWNLOADING",
            finished, done, wanted, fetching ? (int) rate : 0, fetching ? 1 : 0, trackers.isEmpty() ? "" : trackers.get(0));
    }

    private boolean wanted(int n) {
        Priority[] p = priorities;
        return p != null && n < p.length && p[n] != Priority.IGNORE;
    }

    private File target(TorrentInfo i, int n) { return new File(root, i.files().filePath(n)); }

    private synchronized void start() {
        if (paused || !valid || (worker != null && worker.isAlive())) return;
        worker = new Thread(this::run, "torrent-stand-in-" + hash.toHex().substring(0, 8));
        worker.setDaemon(true);
        worker.start();
    }

    private boolean running() { return valid && !paused; }

    private void run() {
        try {
            while (running() && info == null) {
                for (String tracker : trackers) {
                    byte[] meta = get(swarm(tracker, "metadata"), 0, null);
                    if (meta == null) continue;
                    TorrentInfo got = TorrentInfo.fromInfo(meta);
                    if (got.infoHash().equals(hash)) { info = got; break; }
                }
                if (info == null) Thread.sleep(1000);
            }
            while (running() && !uploadMode && info != null) {
                int next = -1;
                for (int n = 0; n < info.numFiles(); n++) if (wanted(n) && target(info, n).length() < info.files().fileSize(n)) { next = n; break; }
                if (next < 0) return;
                boolean ok = false;
                for (String tracker : trackers) if (get(swarm(tracker, "files/" + next), target(info, next).length(), target(info, next)) != null) { ok = true; break; }
                if (!ok) Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            fetching = false;
        }
    }

    private String swarm(String tracker, String path) {
        return URI.create(tracker).resolve("/swarm/" + hash.toHex() + "/" + path).toString();
    }

    /** The body of [url] from byte [from] on: into [file] (appended, a chunk at a time while running), or returned. */
    private byte[] get(String url, long from, File file) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
            int code = c.getResponseCode();
            if (code != 200 && code != 206) return null;
            try (InputStream in = c.getInputStream()) {
                if (file == null) return in.readAllBytes();
                file.getParentFile().mkdirs();
                fetching = true;
                long started = System.nanoTime(), got = 0;
                try (FileOutputStream out = new FileOutputStream(file, code == 206)) {
                    byte[] buffer = new byte[16 * 1024];
                    int read;
                    while (running() && (read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                        got += read;
                        rate = got * 1_000_000_000L / Math.max(1, System.nanoTime() - started);
                    }
                }
                return new byte[0];
            }
        } catch (Exception e) {
            return null;
        }
    }
}
