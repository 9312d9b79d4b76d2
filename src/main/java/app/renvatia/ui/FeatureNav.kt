/*
 * How a feature's screen opens another part of the app: it picks the tab, leaves the one-shot
 * request that tab reads on arrival (TabRequests), and for the GPS sub-screens switches the
 * activity's screen. The activity builds one for the signed-in shell.
 */
package app.renvatia.ui

import app.renvatia.Screen
import app.renvatia.ui.shell.AppTab

/** Cross-feature navigation handed to every tab's root screen. */
class FeatureNav(
    private val selectTab: (AppTab) -> Unit,
    private val showScreen: (Screen) -> Unit,
    private val showSettings: () -> Unit,
) {
    /** Files, filtered to a kind (images, videos, audio, documents), or unfiltered for null. */
    fun openFiles(kind: String?) { TabRequests.filesScope = kind; selectTab(AppTab.Files) }

    /** Stories, opened on [year] when given. */
    fun openStories(year: Int?) { TabRequests.storiesYear = year; selectTab(AppTab.Stories) }

    /** Calendar, straight on one of its tools (expenses, debts, checklist, ...). */
    fun openCalendarTool(tool: String) { TabRequests.calendarTool = tool; selectTab(AppTab.Calendar) }

    /** GPS, opened on a "yyyy-MM" month when given. */
    fun openGps(month: String?) { TabRequests.gpsMonth = month; selectTab(AppTab.Gps); showScreen(Screen.Main) }

    fun openWorkout() { selectTab(AppTab.Gps); showScreen(Screen.Workout) }

    fun openRide() { selectTab(AppTab.Gps); showScreen(Screen.RideMode) }

    /** Travel navigation, a GPS sub-screen. */
    fun openTravel() { selectTab(AppTab.Gps); showScreen(Screen.Travel) }

    fun openSettings() = showSettings()

    /** Settings, on the account page. */
    fun openAccount() { TabRequests.settingsPage.value = "account"; showSettings() }

    fun openChat() = selectTab(AppTab.Chat)

    /** A tab by its app id ("pen", ...). */
    fun openApp(id: String) { AppTab.entries.firstOrNull { it.name.equals(id, ignoreCase = true) }?.let(selectTab) }
}
