/*
 * Stand-in for libtorrent4j's SessionManager (see stubs/torrent/README.md): holds the handles by info
 * hash, adds torrents from a magnet or a TorrentInfo, and tells the listeners when one is removed.
 * There is no DHT and no listening socket.
 */
package org.libtorrent4j;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.libtorrent4j.alerts.TorrentRemovedAlert;
import org.libtorrent4j.swig.torrent_flags_t;

public class SessionManager {
    private final Map<Sha1Hash, TorrentHandle> handles = new ConcurrentHashMap<>();
    private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private volatile boolean paused;

    public SessionManager() { }

    public void addListener(AlertListener listener) { listeners.add(listener); }

    /**
     * The settings are ignored, unlike the real session, which applies them.
     */
    public void start(SessionParams params) { running = true; }

    public void stop() {
        running = false;
        for (TorrentHandle h : handles.values()) { h.pause(); h.valid = false; }
        handles.clear();
    }

    public boolean isRunning() { return running; }

    public void pause() {
        paused = true;
        for (TorrentHandle h : handles.values()) h.pause();
    }

    public void resume() { paused = false; }

    public boolean isPaused() { return paused; }

    public boolean isDhtRunning() { return false; }

    public long dhtNodes() { return 0; }

    /**
     * Null here, not the native session.
     */
    public org.libtorrent4j.swig.session swig() { return null; }

    public TorrentHandle find(Sha1Hash hash) { return handles.get(hash); }

    public void download(String magnet, File saveDir, torrent_flags_t flags) {
        AddTorrentParams p = AddTorrentParams.parseMagnetUri(magnet);
        Sha1Hash hash = p.getInfoHashes().getV1();
        handles.computeIfAbsent(hash, h -> new TorrentHandle(h, saveDir, null, p.getTrackers(), null, flags));
    }

    /**
     * The resume file and peers are ignored.
     */
    public void download(TorrentInfo info, File saveDir, File resume, Priority[] priorities, List<TcpEndpoint> peers, torrent_flags_t flags) {
        handles.computeIfAbsent(info.infoHash(), h -> new TorrentHandle(h, saveDir, info, new ArrayList<>(info.trackers), priorities, flags));
    }

    public void remove(TorrentHandle handle) {
        handle.pause();
        handle.valid = false;
        handles.remove(handle.hash);
        TorrentRemovedAlert alert = new TorrentRemovedAlert(new InfoHash(handle.hash));
        // Listeners are called on this thread, not from libtorrent4j's alert loop.
        for (AlertListener l : listeners) l.alert(alert);
    }
}
