/*
 * A feature the shell can show as a tab: its bar metadata, its root screen, and the hooks that run
 * when an account signs in or out. The tab entries of the app are the objects below (and
 * pen.PenEntry); a feature whose screens are not in the build yet shows its name.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.LocationService
import app.renvatia.chat.ChatHub
import app.renvatia.core.design.R
import app.renvatia.work.Uploads

/** A feature reachable from the tab shell. */
interface FeatureEntry {
    /** Bar label, mark and order; null keeps the feature off the bar and first in order. */
    val tab: TabSpec?

    /** The feature's root screen; [nav] opens other features. */
    @Composable
    fun Root(nav: FeatureNav)

    /** Runs after an account signs in. */
    fun onSignedIn(ctx: Context) {}

    /** Runs when the account signs out, to drop what belonged to it. */
    fun onSignedOut(ctx: Context) {}
}

/** Root of a feature whose screens are not in the build yet: its name. */
@Composable
internal fun FeatureName(entry: FeatureEntry) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(entry.tab!!.labelRes), color = C.ink, style = Txt.h2)
    }
}

object HomeEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_home, R.drawable.nav_home, 0)
    @Composable override fun Root(nav: FeatureNav) = HomeScreen(
        onOpenSettings = nav::openSettings,
        onOpenInbox = { homeOpenShare(nav, it) },
        onOpenPlace = { homeNavigate(nav, "life:post:$it") },
        onOpenMore = { homeNavigate(nav, it) },
    )
}

object CalendarEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_calendar, R.drawable.nav_calendar, 1)
    @Composable override fun Root(nav: FeatureNav) = CalendarScreen(nav)
}

object LifeEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_life, R.drawable.nav_life, 2)
    @Composable override fun Root(nav: FeatureNav) = LifeScreen(nav)
}

object PlayEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_play, R.drawable.nav_play, 3)
    @Composable override fun Root(nav: FeatureNav) = PlayScreen()
}

object MoreEntry : FeatureEntry {
    override val tab = TabSpec(R.string.mobile_moreTitle, R.drawable.nav_more, 4)
    @Composable override fun Root(nav: FeatureNav) = MoreScreen(nav)
}

object StoriesEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_stories, R.drawable.nav_stories, 5, onBar = false)
    /** "Manage files" in the header's menu opens the Files tab. */
    @Composable override fun Root(nav: FeatureNav) = StoriesScreen(onBack = { nav.openFiles(null) })
}

object GpsEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_location, R.drawable.nav_gps, 6, onBar = false)
    @Composable override fun Root(nav: FeatureNav) = MapScreen(nav)

    /** The departing account's location tracking stops. */
    override fun onSignedOut(ctx: Context) {
        if (LocationService.isRunning)
            ctx.startService(Intent(ctx, LocationService::class.java).setAction(LocationService.ACTION_STOP))
    }
}

object FilesEntry : FeatureEntry {
    override val tab = TabSpec(R.string.nav_files, R.drawable.nav_files, 7, onBar = false)
    @Composable override fun Root(nav: FeatureNav) = FilesScreen()

    /** The account's queued uploads go on. */
    override fun onSignedIn(ctx: Context) = Uploads.kick(ctx)
}

object ChatEntry : FeatureEntry {
    override val tab = TabSpec(R.string.chat_title, R.drawable.nav_chat, 9, onBar = false)

    /** The rooms and the open one; a room asked for from elsewhere (TabRequests.chatConversation) opens. */
    @Composable override fun Root(nav: FeatureNav) {
        chatNav = nav
        val open = remember { mutableStateOf<String?>(null) }
        val asked = TabRequests.chatConversation
        LaunchedEffect(asked) { if (asked != null) { open.value = asked; TabRequests.chatConversation = null } }
        ChatRootContent(open.value, open)
    }

    override fun onSignedIn(ctx: Context) = ChatHub.start(ctx)
}
