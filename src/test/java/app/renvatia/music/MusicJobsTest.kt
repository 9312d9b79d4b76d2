/*
 * The Play tab's music jobs from MainActivity against the
 * server replacement, with PlayerService bound in the test's process so the media session plays.
 */
package app.renvatia.music

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForText
import app.renvatia.music.Lib.until
import app.renvatia.net.HomeApi
import app.renvatia.net.MusicApi
import app.renvatia.player.Music
import app.renvatia.player.Offline
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MusicJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        Lib.close()
        Jobs.signOut()
    }

    /** The text fields of the open dialog, in order. */
    private fun dialogField(i: Int) = hasSetTextAction().and(hasAnyAncestor(isDialog())).let { field ->
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(field).fetchSemanticsNodes().size > i }
        compose.onAllNodes(field)[i]
    }

    /** The button of the open dialog showing [text]. */
    private fun dialogButton(text: String) = compose.onAllNodes(hasText(text).and(hasClickAction()).and(hasAnyAncestor(isDialog())))[0]

    /** The nodes of the music list showing [text]. */
    private fun listed(text: String) = compose.onAllNodes(hasText(text).and(hasAnyAncestor(hasTestTag("music-list"))))

    /** The row of the music list showing [text]. */
    private fun row(text: String) = listed(text).filter(hasClickAction())[0]

    /** The menu of the track [title] (held down in the list). */
    private fun menu(title: String) {
        compose.waitUntil(Jobs.WAIT) { listed(title).fetchSemanticsNodes().isNotEmpty() }
        row(title).performTouchInput { longClick() }
        compose.waitForText("Delete")
    }

    @Test
    fun aCategoryListsItsSongsAndATapPlaysThemAndCountsThePlay() {
        // Alpha in Rock, Beta in none; Rock lists Alpha alone, a tap plays it and counts the play; search finds Beta.
        Lib.account()
        Lib.songs("Alpha" to "Rock", "Beta" to null)
        Lib.open(compose)
        compose.waitUntil(Jobs.WAIT) { listed("Rock").fetchSemanticsNodes().isNotEmpty() }
        row("Rock").performClick()
        compose.waitForText("Alpha")
        assertEquals(0, compose.onAllNodes(hasText("Beta")).fetchSemanticsNodes().size)
        row("Alpha").performClick()
        compose.until { Music.now.value.title == "Alpha" && Lib.track("Alpha")?.playCount == 1 }
        compose.onNodeWithTag("workspace-destination-all").performClick()
        compose.onNodeWithTag("music-search-input").performTextInput("bet")
        compose.waitUntil(Jobs.WAIT) { listed("Alpha").fetchSemanticsNodes().isEmpty() && listed("Beta").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thePlayerPaneSkipsShufflesAndSleeps() {
        // Playing All from its first song; the pane's Next, Shuffle and a 15 min timer reach the player.
        Lib.account()
        Lib.songs("Alpha" to null, "Beta" to null)
        Lib.open(compose)
        compose.onNodeWithTag("workspace-destination-all").performClick()
        compose.waitUntil(Jobs.WAIT) { listed("Beta").fetchSemanticsNodes().isNotEmpty() }
        row("Beta").performClick()
        compose.until { Music.now.value.count == 2 && Music.now.value.index == 0 }
        compose.onNodeWithContentDescription("Next").performClick()
        compose.until { Music.now.value.index == 1 }
        compose.onNodeWithContentDescription("Shuffle").performClick()
        compose.until { Music.now.value.shuffle }
        compose.button("Sleep timer").performClick()
        compose.button("15 min").performClick()
        assertEquals(15, Music.sleepMinutes)
    }

    @Test
    fun aYouTubeLinkIsImportedIntoTheChosenCategory() {
        // A youtu.be link checked (no similar songs), imported into Rock: the new track lands there.
        Lib.account()
        Lib.songs("Alpha" to "Rock")
        Lib.open(compose)
        compose.onNodeWithContentDescription("Download").performClick()
        dialogField(0).performTextInput("https://youtu.be/Xa1b2C3d4E5")
        dialogButton("Rock").performClick()
        dialogButton("Search").performClick()
        compose.waitForText("Title: Rain on the Harbor")
        dialogButton("Download").performClick()
        compose.waitUntil(Jobs.WAIT) { Lib.track("Rain on the Harbor")?.folder == "Rock" }
        compose.waitForText("Rain on the Harbor")
    }

    @Test
    fun aSignInErrorAsksForYouTubeAndPastedCookiesConnectIt() {
        // A members-only video fails to import until signed in: the connection dialog opens; the
        // in-app browser is not there under Robolectric, a pasted cookie file connects, the import dialog returns.
        Lib.account()
        Lib.open(compose)
        compose.onNodeWithContentDescription("Download").performClick()
        dialogField(0).performTextInput("https://youtu.be/Mm3Nn4Oo5Pp")
        dialogButton("Search").performClick()
        compose.waitForText("Title: Members Only Session")
        dialogButton("Download").performClick()
        compose.waitForText("YouTube cookie fallback")
        dialogButton("YouTube open browser").performClick()
        compose.waitForText("YouTube browser unavailable")
        compose.onNodeWithContentDescription("Cancel").performClick()
        dialogButton("YouTube cookie fallback").performClick()
        dialogField(0).performTextInput(".youtube.com\tTRUE\t/\tTRUE\t0\tSAPISID\tabc123")
        dialogButton("Save").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { MusicApi.youtubeSession(ctx) }.connected }
        compose.waitForText("Connect YouTube")
    }

    @Test
    fun pickedAudioFilesBecomeTracks() {
        // Header + on Music, a device song picked: it is uploaded and listed as a track.
        Lib.account()
        val play = Lib.open(compose)
        compose.onNodeWithContentDescription("Add").performClick()
        val song = Lib.deviceFile("Picked.mp3", Lib.mp3(30))
        play.onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(song))
        }
        compose.waitUntil(30_000) { Lib.track("Picked") != null }
        compose.onNodeWithTag("workspace-destination-all").performClick()
        compose.waitForText("Picked")
    }

    @Test
    fun theTrackMenuFavouritesAndFilesIntoANewPlaylist() {
        // A new playlist Road; Alpha's menu favourites it, puts it into Road, then deletes it for good.
        Lib.account()
        Lib.songs("Alpha" to null)
        Lib.open(compose)
        compose.onNodeWithTag("workspace-destination-lists").performClick()
        compose.button("New playlist").performClick()
        dialogField(0).performTextInput("Road")
        dialogButton("Add").performClick()
        compose.waitForText("Road")
        compose.onNodeWithTag("workspace-destination-all").performClick()
        menu("Alpha")
        compose.button("Favorite").performClick()
        compose.waitUntil(Jobs.WAIT) { Lib.track("Alpha")?.isFavorite == true }
        menu("Alpha")
        compose.button("♫ Road").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { MusicApi.library(ctx) }.playlists.single().trackIds == listOf(Lib.track("Alpha")!!.id) }
        menu("Alpha")
        compose.button("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { Lib.track("Alpha") == null }
    }

    @Test
    fun aDownloadedTrackIsKeptOnTheDevice() {
        // Alpha's menu › Download: its song is a file of the device, the same bytes the server holds.
        Lib.account()
        val alpha = Lib.songs("Alpha" to null).getValue("Alpha")
        Lib.open(compose)
        compose.onNodeWithTag("workspace-destination-all").performClick()
        menu("Alpha")
        compose.button("Download").performClick()
        compose.waitUntil(Jobs.WAIT) { Offline.isDownloaded(alpha.id) }
        assertArrayEquals(Lib.mp3(40), File(ctx.filesDir, "offline/${alpha.id}").readBytes())
    }

    @Test
    fun aClipIsCutIntoTheMusicFolder() {
        // Alpha's menu › Cut; the end pulled back 0.1 s and saved: an MP3 goes to Music/1ife.
        Lib.account()
        Lib.songs("Alpha" to null)
        Lib.open(compose)
        compose.onNodeWithTag("workspace-destination-all").performClick()
        menu("Alpha")
        compose.button("Cut").performClick()
        compose.waitForText("0:01.0")
        compose.onAllNodes(hasText("−0.1"))[1].performClick()
        compose.waitForText("0:00.9")
        compose.button("Save clip").performClick()
        compose.waitForText("Clip saved.")
        val saved = shadowOf(ctx.contentResolver).insertStatements.single().contentValues
        assertEquals("Alpha (0 00–0 00).mp3", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Music/1ife", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun aSongIsOfferedToAFriend() {
        // Alpha's menu › Share song, to a friend's handle: the friend has a song offer.
        val friend = Jobs.account()
        Lib.account()
        val alpha = Lib.songs("Alpha" to null).getValue("Alpha")
        Lib.open(compose)
        compose.onNodeWithTag("workspace-destination-all").performClick()
        menu("Alpha")
        compose.button("Share song").performClick()
        dialogField(0).performTextInput(friend)
        dialogButton("Send").performClick()
        compose.waitUntil(Jobs.WAIT) {
            runBlocking { HomeApi.grants(ctx) }.second.any { it.targetId == alpha.id && it.toHandle == friend }
        }
    }

    @Test
    fun anAcceptedSongAndASharedCategoryJoinTheLibrary() {
        // A friend offers Delta and shares the category Jazz; Shared › Accept adds Delta, opening Jazz lists Gamma and sees it.
        val me = Jobs.account()
        Lib.account()
        val delta = Lib.songs("Delta" to null, "Gamma" to "Jazz").getValue("Delta")
        Lib.api("POST", "/api/shares/grants", """{"targetType":"song","targetId":"${delta.id}","handle":"$me"}""")
        Lib.api("POST", "/api/music/share", """{"scope":"category","folder":"Jazz","title":"Jazz","handle":"$me"}""")
        Jobs.signOut()
        Jobs.signIn(me)
        Lib.open(compose)
        compose.onNodeWithTag("workspace-destination-shared").performClick()
        compose.waitUntil(Jobs.WAIT) { listed("Accept").fetchSemanticsNodes().isNotEmpty() }
        row("Accept").performClick()
        compose.until { listed("Delta").fetchSemanticsNodes().isNotEmpty() && runBlocking { MusicApi.sharedNews(ctx) }.total == 1 }
        row("Jazz").performClick()
        compose.until { listed("Gamma").fetchSemanticsNodes().isNotEmpty() && runBlocking { MusicApi.sharedNews(ctx) }.total == 0 }
    }

}

