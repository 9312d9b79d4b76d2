/*
 * The torrent jobs from MainActivity › Play › Movie › Torrents, against the
 * server replacement: its tracker.example serves the .torrent and the swarm (stubs/server/data/
 * torrents.json) that the libtorrent4j stand-in (stubs/torrent) downloads from.
 */
package app.renvatia.video

import android.net.ConnectivityManager
import android.net.Uri
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.WAIT
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.ActiveMediaFiles
import app.renvatia.tablet.MainActivity
import app.renvatia.torrent.TorrentEngine
import app.renvatia.torrent.TorrentFiles
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TorrentJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val film = "Test.Film.2020.1080p"
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** The device is on Wi-Fi with internet (the engine downloads only then). */
    @Before
    fun online() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After
    fun end() {
        runBlocking { TorrentEngine.signOut(null) }
        Jobs.signOut()
    }

    /** Signed in, MainActivity › Play › Movie › Torrents. */
    private fun openTorrents() {
        Jobs.signIn(Jobs.account())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Play").performClick()
        compose.waitForText("Movie")
        compose.button("Movie").performClick()
        compose.waitForText("Torrents")
        compose.button("Torrents").performClick()
        compose.waitForText("Torrents")
    }

    /** Add › the .torrent's link › IMPORT, then the torrent's details › Download; waits until it is finished. */
    private fun download() {
        compose.onNode(hasContentDescription("Add")).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("https://tracker.example/torrents/test-film.torrent")
        tap("IMPORT")
        compose.waitForText(film)
        // The engine's three-second poll sets the torrent up for the choice; a loaded run takes longer.
        compose.waitUntilAtLeastOneExists(hasText("Download"), 2 * WAIT)
        tap("Download")
        compose.waitUntil(WAIT) { compose.onAllNodes(hasText("Finished · 100%")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The last tappable node showing [text] (a row's action comes after the screen's), tapped wherever it lies. */
    private fun tap(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }
            .performSemanticsAction(SemanticsActions.OnClick)

    private fun local(path: String): File {
        val uid = RenvaTiaAuth.userId(ctx)!!
        val hash = TorrentEngine.items.value.single().record.hash
        return File(ctx.filesDir, "torrent/${TorrentFiles.ownerKey(uid)}/$hash/$film/$path")
    }

    @Test
    fun aTorrentLinkIsAddedItsFilesChosenAndDownloaded() {
        // The link's torrent shows its files; the video and its subtitles are chosen by
        // default, the notes are not; Download fetches them from the swarm.
        openTorrents()
        download()
        val text = "film frame ".toByteArray()
        assertEquals(List(300_000) { text[it % text.size] }, local("$film.mkv").readBytes().toList())
        assertEquals(400L, local("$film.en.srt").length())
        assertFalse(local("notes.txt").exists())
    }

    @Test
    fun aDownloadedFileIsKeptInMyLibraryAndItsLocalCopyCleanedUp() {
        // A file's Play opens it in the player, which holds it in use until back; its Keep ›
        // suggested name › keep and remove here uploads it as a movie of my library, and once
        // uploaded its local copy goes and the row reads Saved.
        openTorrents()
        download()
        tap("Play")
        compose.waitForTag("video-stage")
        assertTrue(ActiveMediaFiles.contains(Uri.fromFile(local("$film.mkv")).toString()))
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Torrents")
        tap("Keep")
        compose.button("Suggested name").performClick()
        compose.button("Keep and remove here").performClick()
        compose.waitUntil(WAIT) { runBlocking { MusicApi.movieShelf(ctx) }.first.any { it.title == "Test Film 2020" } }
        compose.waitUntil(WAIT) { !local("$film.mkv").exists() }
        compose.waitForText("Saved · Unwatched")
    }
}
