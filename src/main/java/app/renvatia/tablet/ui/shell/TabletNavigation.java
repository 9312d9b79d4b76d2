/*
 * Three navigation layouts, Bottom, Rail and Sidebar, exposed through a cached entries list.
 */
package app.renvatia.tablet.ui.shell;

import coil.util._Bitmaps;

import kotlin.enums.EnumEntries;

public enum TabletNavigation {
    Bottom,
    Rail,
    Sidebar;

    private static final EnumEntries $ENTRIES = _Bitmaps.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
