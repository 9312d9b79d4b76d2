/*
 * The rules the music jobs rest on: which YouTube links import, how a clip is cut on MP3 frame
 * bounds, and what the server replacement refuses or computes (the cookie file, a video that needs
 * a signed-in session, similar songs, categories and playlists).
 */
package app.renvatia.music

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.ApiClient.ApiException
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.cut.Mp3Index
import app.renvatia.ui.normalizeYouTubeLink
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MusicRulesTest {
    /**
     * Signing out after each test leaves no account behind for the next one, since every test
     * signs up its own with Lib.account().
     */
    @After
    fun end() = Jobs.signOut()

    @Test
    fun youTubeLinksBecomeWatchLinks() {
        // Each link in the first list must come back as exactly this watch link, and the first
        // assertEquals argument names the link that failed.
        val watch = "https://www.youtube.com/watch?v=Xa1b2C3d4E5"
        for (link in listOf("https://youtu.be/Xa1b2C3d4E5?t=3", "https://m.youtube.com/watch?feature=x&v=Xa1b2C3d4E5",
            "https://music.youtube.com/watch?v=Xa1b2C3d4E5", "https://youtube.com/shorts/Xa1b2C3d4E5", " $watch "))
            assertEquals(link, watch, normalizeYouTubeLink(link))
        // These return null: a host other than YouTube, an id of the wrong length, a scheme other
        // than http(s), and text that is not a link.
        for (link in listOf("https://vimeo.com/watch?v=Xa1b2C3d4E5", "https://youtu.be/short", "ftp://youtu.be/Xa1b2C3d4E5", "not a link"))
            assertNull(link, normalizeYouTubeLink(link))
    }

    @Test
    fun aClipIsCutOnFrameBoundsBehindItsTag() {
        // Twelve header bytes go ahead of 100 frames from Lib.mp3, so the index has to step over
        // the tag before it counts frames.
        val src = File(ctx.cacheDir, "song.mp3").apply { writeBytes(byteArrayOf(0x49, 0x44, 0x33, 4, 0, 0, 0, 0, 0, 2, 0, 0) + Lib.mp3(100)) }
        val index = Mp3Index.load(src) {}
        // 2612 ms over 100 frames is about 26.12 ms a frame.
        assertEquals(2612L, index.durationMs)
        val out = File(ctx.cacheDir, "clip.mp3")
        // frames start every 26.1 ms: 500..1000 ms holds frames 20 to 37
        index.cut(src, 500, 1000, out, "Clip", null)
        // The new tag is a 10-byte ID3v2 header, then one TIT2 frame with a 4-byte id, a 4-byte
        // size and 2 flag bytes, then 5 bytes of body: one encoding byte and the 4 bytes of
        // "Clip".
        val tag = out.readBytes().copyOfRange(0, 10 + 4 + 4 + 2 + 5)
        assertEquals("ID3", String(tag, 0, 3))
        assertEquals("TIT2", String(tag, 10, 4))
        // Frames 20 to 37 inclusive are 18 frames, copied unchanged right after the tag.
        assertArrayEquals(Lib.mp3(18), out.readBytes().copyOfRange(tag.size, out.length().toInt()))
        // A file with no frames in it makes load throw instead of returning an empty index.
        assertThrows(IllegalStateException::class.java) { Mp3Index.load(File(ctx.cacheDir, "x").apply { writeText("no frames") }) {} }
    }

    @Test
    fun onlyASignedInCookieFileConnectsAndOnlyItsOwner() = runBlocking {
        Lib.account()
        val me = RenvaTiaAuth.userId(ctx)!!
        // The cookie lines use the Netscape cookie-file columns; a file holding only a PREF cookie
        // is rejected with 400.
        val refused = assertThrows(ApiException::class.java) { runBlocking { MusicApi.connectYouTube(ctx, me, ".youtube.com\tTRUE\t/\tTRUE\t0\tPREF\tx") } }
        assertEquals(400, refused.status)
        // A usable cookie file sent for a user id other than the signed-in one is rejected with
        // 403.
        assertEquals(403, assertThrows(ApiException::class.java) { runBlocking { MusicApi.connectYouTube(ctx, "someone", ".youtube.com\tTRUE\t/\tTRUE\t0\tSAPISID\tx") } }.status)
        // A leading comment line is accepted, and __Secure-3PSID counts as a sign-in cookie.
        MusicApi.connectYouTube(ctx, me, "# Netscape HTTP Cookie File\n.youtube.com\tTRUE\t/\tTRUE\t0\t__Secure-3PSID\tx")
        MusicApi.disconnectYouTube(ctx, me)
        assertEquals(false, MusicApi.youtubeSession(ctx).connected)
    }

    @Test
    fun aMembersOnlyVideoNeedsTheSessionAndSimilarSongsAreFound() = runBlocking {
        Lib.account()
        Lib.songs("Night Market Song (live)" to null, "Elsewhere" to null)
        val check = MusicApi.checkYouTube(ctx, "https://youtu.be/Qq7Rr8Ss9Tt")
        // Only the library title that resembles the video is reported; "Elsewhere" is not.
        assertEquals(listOf("Night Market Song (live)"), check.matches.map { it.title })
        val job = MusicApi.downloadYouTube(ctx, "https://www.youtube.com/watch?v=Mm3Nn4Oo5Pp", null)
        // The status is read without waiting, so the refusal is already recorded by the time
        // downloadYouTube returns.
        val status = MusicApi.downloadStatus(ctx, job)
        assertEquals("error" to "youtube_sign_in_required", status.status to status.errorCode)
        MusicApi.connectYouTube(ctx, RenvaTiaAuth.userId(ctx)!!, ".youtube.com\tTRUE\t/\tTRUE\t0\tSAPISID\tx")
        // The folder " Live " is stored trimmed as "Live".
        val again = MusicApi.downloadYouTube(ctx, "https://www.youtube.com/watch?v=Mm3Nn4Oo5Pp", " Live ")
        delay(1600)
        val done = MusicApi.downloadStatus(ctx, again)
        val track = MusicApi.library(ctx).tracks.single { it.id == done.trackId }
        // The duration is rounded to whole seconds. For example, 7600 ms becomes (7600 + 500) /
        // 1000 = 8, times 1000 = 8000.
        assertEquals(listOf("Members Only Session", "Live", 8000L), listOf(track.title, track.folder, track.durationMs?.plus(500)?.div(1000)?.times(1000)))
    }

    @Test
    fun categoriesRenameTogetherAndPlaylistsHoldLibraryTracks() = runBlocking {
        Lib.account()
        // " Rock " is trimmed, so A and B share the one category "Rock".
        val t = Lib.songs("A" to " Rock ", "B" to "Rock", "C" to "Pop")
        assertEquals("Rock", t.getValue("A").folder)
        // renameCategory returns how many tracks it moved.
        assertEquals(2, MusicApi.renameCategory(ctx, "Rock", "Stone"))
        // A blank new name clears the category, so C ends up with a null folder.
        assertEquals(1, MusicApi.renameCategory(ctx, "Pop", " "))
        assertEquals(listOf("Stone", "Stone", null), listOf("A", "B", "C").map { Lib.track(it)!!.folder })
        val list = MusicApi.createPlaylist(ctx, "Road")
        MusicApi.setInPlaylist(ctx, list.id, t.getValue("B").id, true)
        MusicApi.setInPlaylist(ctx, list.id, t.getValue("A").id, true)
        // After add B, add A, remove B, the playlist holds only A.
        MusicApi.setInPlaylist(ctx, list.id, t.getValue("B").id, false)
        // An unknown track id is refused with 404 and is not added.
        assertEquals(404, assertThrows(ApiException::class.java) { runBlocking { MusicApi.setInPlaylist(ctx, list.id, "tr-none", true) } }.status)
        MusicApi.deleteTrack(ctx, t.getValue("A").id)
        // Deleting A also takes it out of the playlist.
        assertEquals(emptyList<String>(), MusicApi.library(ctx).playlists.single().trackIds)
    }
}
