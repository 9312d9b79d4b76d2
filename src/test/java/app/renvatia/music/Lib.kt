/*
 * What the music job tests share: a signed-in account whose songs are uploads of the category
 * "music" (each one a track once the library is read), calls to the server replacement as the app
 * makes them, and the Play tab opened from MainActivity.
 */
package app.renvatia.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForText
import app.renvatia.data.UploadDatabase
import app.renvatia.net.ApiClient
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.Music
import app.renvatia.player.PlayerService
import app.renvatia.tablet.MainActivity
import app.renvatia.work.Uploads
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@OptIn(ExperimentalTestApi::class)
object Lib {
    /** A new account, signed in: its handle. */
    fun account(): String = Jobs.account().also { Jobs.signIn(it) }

    fun api(method: String, path: String, body: String? = null): JSONObject =
        runBlocking { ApiClient.call(ctx, method, path, body?.let(::JSONObject)).json() }

    /** [frames] silent MP3 frames (MPEG-1 Layer III, 32 kb/s, 44.1 kHz, mono). */
    fun mp3(frames: Int) = ByteArray(frames * 104).also { b ->
        for (i in 0 until frames) listOf(0xFF, 0xFB, 0x10, 0xC0).forEachIndexed { k, v -> b[i * 104 + k] = v.toByte() }
    }

    /** A device file holding [bytes]. */
    fun deviceFile(name: String, bytes: ByteArray): Uri {
        // FileProvider keeps the paths it first saw for the whole JVM, but each test has its own.
        val paths = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
        paths.clear()
        return FileProvider.getUriForFile(ctx, "app.renvatia.fileprovider", File(ctx.cacheDir, name).apply { writeBytes(bytes) })
    }

    private var player: ServiceController<PlayerService>? = null

    /** Ends the player service the test bound (its media session goes with it). */
    fun close() {
        Music.stop()
        player?.destroy()
        player = null
    }

    /** Uploads the songs (title to category) as music: the library's tracks by title. */
    fun songs(vararg songs: Pair<String, String?>): Map<String, MusicApi.Track> = runBlocking {
        val before = jobs().count { it.state == "done" }
        Uploads.enqueue(ctx, songs.mapIndexed { i, (title, _) -> deviceFile("$title.mp3", mp3(40 + i)) }, "music")
        withTimeout(60_000) { UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!).first { all -> all.count { it.state == "done" } >= before + songs.size } }
        val tracks = MusicApi.library(ctx).tracks.associateBy { it.title }
        songs.forEach { (title, folder) -> if (folder != null) MusicApi.setCategory(ctx, tracks.getValue(title).id, folder) }
        MusicApi.library(ctx).tracks.associateBy { it.title }
    }

    private suspend fun jobs() = UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!).first()

    /** Waits for [cond], running what the main thread has queued meanwhile (the media session's messages). */
    fun ComposeTestRule.until(cond: () -> Boolean) = waitUntil(Jobs.WAIT) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** The library's track [title] as the server has it now. */
    fun track(title: String): MusicApi.Track? = runBlocking { MusicApi.library(ctx) }.tracks.firstOrNull { it.title == title }

    /** MainActivity › Play (on Music's categories), with PlayerService bound in this process as the system binds it. */
    fun open(compose: ComposeTestRule): ActivityScenario<MainActivity> {
        val service = Robolectric.buildService(PlayerService::class.java).create().also { player = it }.get()
        shadowOf(ctx as Application).setComponentNameAndServiceForBindService(
            ComponentName(ctx, PlayerService::class.java), service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Play").performClick()
        compose.waitForText("Categories")
        return scenario
    }
}
