/*
 * A process-wide holder of navigation requests and badge counts that one part of the UI writes and
 * another part reads. Most fields are Compose snapshot state, so a composable that reads one
 * recomposes when the value changes. The plain `var` fields are not observed: they only take
 * effect when code reading them runs for some other reason. Null, false or zero means nothing is
 * requested. Clearing a request after acting on it is left to the readers.
 */
package app.renvatia.ui

/** One-shot, app-wide requests to open a hub tab at a given place (which tab,
 *  which story year, which record to open first). */
object TabRequests {
    /**
     * Boolean requests: true asks the reader to open the page, and it stays true until something
     * sets it back to false.
     */
    val calendarMembers = androidx.compose.runtime.mutableStateOf(false)  // calendar: open the group-members page
    val chatGroups = androidx.compose.runtime.mutableStateOf(false)        // feed: open the group list
    val chatAddGroup = androidx.compose.runtime.mutableStateOf(false)      // feed: open the new-group sheet
    val chatAddFriend = androidx.compose.runtime.mutableStateOf(false)     // feed: open the add-friend dialog
    /**
     * Carries a grant id and a type, with an optional `targetId`. A null `targetId` leaves the
     * reader only the grant and type to work from.
     */
    data class SharedTarget(val grantId: String, val targetId: String?, val type: String)
    /**
     * `sharedMusic` and `sharedMedia` share one type, so the same target can be routed to either
     * screen.
     */
    val sharedMusic = androidx.compose.runtime.mutableStateOf<SharedTarget?>(null) // media page: open a family folder in the music player
    val sharedMedia = androidx.compose.runtime.mutableStateOf<SharedTarget?>(null) // media page: open a family folder in the media hub
    val sharedMovie = androidx.compose.runtime.mutableStateOf<SharedTarget?>(null) // movies tab: open a shared movie or series
    val calendarSpace = androidx.compose.runtime.mutableStateOf<String?>(null)     // calendar: switch to this space id (a joined group)
    val calendarFinanceKind = androidx.compose.runtime.mutableStateOf<String?>(null) // finance: open a finance page (mine | space-id)
    val calendarFinanceItem = androidx.compose.runtime.mutableStateOf<String?>(null) // finance: open this budget/saving/portfolio
    val calendarFinanceMode = androidx.compose.runtime.mutableStateOf<String?>(null) // finance page mode (money | tasks)
    val calendarSharedNote = androidx.compose.runtime.mutableStateOf<String?>(null) // finance: open this shared note
    val calendarPlan = androidx.compose.runtime.mutableStateOf<String?>(null)   // calendar: open this shared plan record id
    val calendarBillId = androidx.compose.runtime.mutableStateOf<String?>(null) // calendar: open this bill record id
    val settingsPage = androidx.compose.runtime.mutableStateOf<String?>(null)  // settings: deep-link to a section (profile | security | keys | voice | …)
    val destination = androidx.compose.runtime.mutableStateOf<String?>(null)   // a notice's or widget tap's destination code (openDestination)
    /**
     * Plain `var`, not state: writing it triggers no recomposition, so it must be set before the
     * reading screen composes.
     */
    var calendarTool: String? = null   // calendar: open a tool page straight away (countdown | …)
    var calendarDay: String? = null    // calendar: open on this day
    var storiesYear: Int? = null       // stories: year to open first
    val storiesDay = androidx.compose.runtime.mutableStateOf<String?>(null)     // open the stories diary on this "yyyy-MM-dd" day
    val gpsDay = androidx.compose.runtime.mutableStateOf<String?>(null)         // open the GPS tool on this date
    var gpsMonth: String? = null       // open the GPS tool on this "yyyy-MM" month
    var filesScope: String? = null     // files tab: open a scope (none | mine | family)
    var lifeAge: Int? = null           // life tab: open at this age
    var lifePostId: String? = null     // life tab: open this post
    val gpsCosts = androidx.compose.runtime.mutableStateOf(false)               // open GPS's Costs pane
    /**
     * A counter rather than a Boolean. Snapshot state ignores a write of an equal value, so a
     * second request while a flag was still true would go unseen. Each increment is a new value,
     * so every request is observed.
     */
    val calendarAsk = androidx.compose.runtime.mutableIntStateOf(0)             // bumps to tell CALENDAR TAB to pop open Ask

    /**
     * Private backing state behind `chatConversation`.
     */
    private val chatTarget = androidx.compose.runtime.mutableStateOf<String?>(null)
    /**
     * Callers use plain property syntax, but every get and set goes through `chatTarget.value`.
     * Reads inside composition are therefore still tracked.
     */
    var chatConversation: String?  // chat: open this DM (member's "id") or group (roomId)
        get() = chatTarget.value
        set(value) {
            chatTarget.value = value
        }

    /**
     * Null means no day tab is requested.
     */
    val homeDayTab = androidx.compose.runtime.mutableStateOf<String?>(null)
    /** App-wide unread DM count, for the bottom-bar FEED badge. */
    val chatUnread = androidx.compose.runtime.mutableIntStateOf(0)
    /** True while a chat room is open. */
    val chatRoomOpen = androidx.compose.runtime.mutableStateOf(false)
    /** App-wide pending-offer count (film/music/game) for the bottom-bar MEDIA badge. */
    val pendingOffers = androidx.compose.runtime.mutableIntStateOf(0)
    /** App-wide count of scheduled playbacks not yet fired, for the Dashboard's PLAY card. */
    val playPending = androidx.compose.runtime.mutableIntStateOf(0)
    /** App-wide unseen-music count for the bottom-bar badge. */
    val musicNew = androidx.compose.runtime.mutableIntStateOf(0)

    /**
     * Null means no subtab is requested.
     */
    val adultTab = androidx.compose.runtime.mutableStateOf<String?>(null)  // adult-content subtab
    /** The Play catalog (movie, series, anime) the torrent view was opened from. */
    val torrentCatalog = androidx.compose.runtime.mutableStateOf<String?>(null)
    /** Marketplace hop request: a listing id, or "open:movie" / "open:…" to jump to a Play tab. */
    val marketplace = androidx.compose.runtime.mutableStateOf<String?>(null)

    /** open the story diary directly onto PLAY (not the pane list). */
    val playPasses = androidx.compose.runtime.mutableStateOf(false)
}
