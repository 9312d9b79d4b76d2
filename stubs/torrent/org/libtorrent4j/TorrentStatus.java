/* Stand-in for libtorrent4j's TorrentStatus (see stubs/torrent/README.md): a handle's figures at one moment. */
package org.libtorrent4j;

public final class TorrentStatus {
    public enum State { DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING }

    private final State state;
    private final boolean finished;
    private final long done, wanted;
    private final int rate, peers;
    private final String tracker;

    TorrentStatus(String state, boolean finished, long done, long wanted, int rate, int peers, String tracker) {
        this.state = State.valueOf(state);
        this.finished = finished;
        this.done = done;
        this.wanted = wanted;
        this.rate = rate;
        this.peers = peers;
        this.tracker = tracker;
    }

    /**
     * Always no error here; upload figures and connect candidates stay zero and seed counts repeat
     * the peer count, while libtorrent4j reports each on its own.
     */
    public ErrorCode errorCode() { return new ErrorCode(0, ""); }

    public State state() { return state; }

    public boolean isFinished() { return finished; }

    public long totalDone() { return done; }

    public long totalWanted() { return wanted; }

    public float progress() { return wanted == 0 ? 0f : (float) done / wanted; }

    public long allTimeUpload() { return 0; }

    public int downloadPayloadRate() { return rate; }

    public int uploadPayloadRate() { return 0; }

    public int numPeers() { return peers; }

    public int numSeeds() { return peers; }

    public int listPeers() { return peers; }

    public int listSeeds() { return peers; }

    public int connectCandidates() { return 0; }

    public String currentTracker() { return tracker; }
}
