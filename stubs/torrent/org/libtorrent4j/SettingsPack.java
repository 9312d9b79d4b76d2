/* Stand-in for libtorrent4j's SettingsPack (see stubs/torrent/README.md): the stand-in session has no limits to set. */
package org.libtorrent4j;

public final class SettingsPack {
    public SettingsPack connectionsLimit(int n) { return this; }

    public SettingsPack activeDownloads(int n) { return this; }

    public SettingsPack activeSeeds(int n) { return this; }

    public SettingsPack activeLimit(int n) { return this; }

    public void setEnableDht(boolean on) { }

    public void setEnableLsd(boolean on) { }

    public SettingsPack setBoolean(int name, boolean value) { return this; }

    public void setDhtBootstrapNodes(String nodes) { }
}
