/*
 * The app's tabs. Each tab is backed by one feature entry, which gives its bar label and mark and
 * draws its root screen; the signed-in frame switches on the selected tab.
 */
package app.renvatia.ui.shell

import app.renvatia.pen.PenEntry
import app.renvatia.ui.CalendarEntry
import app.renvatia.ui.ChatEntry
import app.renvatia.ui.FeatureEntry
import app.renvatia.ui.FilesEntry
import app.renvatia.ui.GpsEntry
import app.renvatia.ui.HomeEntry
import app.renvatia.ui.LifeEntry
import app.renvatia.ui.MoreEntry
import app.renvatia.ui.PlayEntry
import app.renvatia.ui.StoriesEntry

/** One tab of the signed-in shell and the feature it shows. */
enum class AppTab(val feature: FeatureEntry) {
    Home(HomeEntry),
    Calendar(CalendarEntry),
    Stories(StoriesEntry),
    Life(LifeEntry),
    Gps(GpsEntry),
    Play(PlayEntry),
    Files(FilesEntry),
    More(MoreEntry),
    Pen(PenEntry),
    Chat(ChatEntry),
}
