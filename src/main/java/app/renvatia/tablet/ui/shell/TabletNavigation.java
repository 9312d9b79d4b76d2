/*
 * Three navigation layouts, Bottom, Rail and Sidebar, exposed through a cached entries list.
 */
package app.renvatia.tablet.ui.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TabletNavigation {
    Bottom,
    Rail,
    Sidebar;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
