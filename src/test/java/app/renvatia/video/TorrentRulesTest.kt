/*
 * The rules the torrent jobs rest on: the engine's path from a magnet (metadata from the swarm, the
 * user's choice, the download, stop and resume, removal) and the additions it refuses; the in-app
 * browser's fetch of a found .torrent; how watch
 * progress and keep receipts are read from a torrent's record.
 */
package app.renvatia.video

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.torrent.TorrentEngine
import app.renvatia.torrent.TorrentFiles
import app.renvatia.torrent.TorrentKeepPart
import app.renvatia.torrent.TorrentKeepPlan
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentRecord
import app.renvatia.torrent.TorrentSnapshot
import app.renvatia.torrent.TorrentUploadReceipt
import app.renvatia.torrent.ui.TorrentBrowserActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.TorrentInfo
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Every test works on the TorrentEngine singleton, so end() signs the engine out, then the
 * account, before the next test runs.
 */
@RunWith(RobolectricTestRunner::class)
class TorrentRulesTest {
    @After
    fun end() {
        runBlocking { TorrentEngine.signOut(null) }
        Jobs.signOut()
    }

    /** Signed in on Wi-Fi, the engine open: the test torrent's magnet (its hash and tracker, no metadata). */
    private fun magnet(): Pair<String, String> {
        // The engine downloads only on a connected network with internet, so the shadowed
        // ConnectivityManager reports connected Wi-Fi with the internet capability before the
        // engine opens.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        Jobs.signIn(Jobs.account())
        runBlocking { TorrentEngine.open(ctx) }
        // The .torrent file is fetched only to learn its info hash; the magnet built from it holds
        // that hash, a name and the URL-encoded announce address, so the engine has to get the
        // file list from the swarm.
        val bytes = OkHttpClient().newCall(Request.Builder().url("https://tracker.example/torrents/test-film.torrent").build())
            .execute().use { it.body!!.bytes() }
        val hash = TorrentInfo(bytes).infoHash().toHex()
        return hash to "magnet:?xt=urn:btih:$hash&dn=film&tr=https%3A%2F%2Ftracker.example%2Fannounce"
    }

    /**
     * Waits on the items flow for the first list in which this hash passes test, then picks that
     * torrent's snapshot out of the list; withTimeout throws if that does not happen within
     * Jobs.WAIT.
     */
    private fun until(hash: String, test: (TorrentSnapshot) -> Boolean) = runBlocking {
        withTimeout(Jobs.WAIT) { TorrentEngine.items.first { list -> list.any { it.record.hash == hash && test(it) } } }
            .first { it.record.hash == hash }
    }

    /**
     * Gives the message of whatever block throws, or null if it returns normally; the engine's
     * refusals are read as codes such as torrent_magnet.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test
    fun aMagnetGetsItsFilesFromTheSwarmDownloadsTheChoiceAndStopsResumesAndGoes() {
        val (hash, link) = magnet()
        // Spaces around the link are accepted.
        runBlocking { TorrentEngine.addMagnet("  $link ") }
        val listed = until(hash) { it.record.state == "select" }
        assertEquals(listOf(300_000L, 400L, 120L), listed.files.map { it.size })
        // Choosing only index 1, the 400-byte file, gives downloaded 0, 400, 0 and a progress of
        // 1f: 400 of the 400 chosen bytes, so progress counts chosen files only.
        runBlocking { TorrentEngine.select(hash, setOf(1)) }
        val done = until(hash) { it.record.state == "complete" }
        assertEquals(listOf(0L, 400L, 0L), done.files.map { it.downloaded })
        assertEquals(1f, done.progress)

        runBlocking { TorrentEngine.remove(hash) }
        // The test waits until the hash is gone from the list before adding it again, or the new
        // add could run into the duplicate check.
        runBlocking { withTimeout(Jobs.WAIT) { TorrentEngine.items.first { list -> list.none { it.record.hash == hash } } } }
        runBlocking { TorrentEngine.addMagnet(link) }
        until(hash) { it.record.state == "select" }
        // Stopped, it waits as paused; resumed with its file list known, it goes on downloading.
        runBlocking { TorrentEngine.stop(hash) }
        until(hash) { it.record.state == "paused" }
        runBlocking { TorrentEngine.resume(hash) }
        until(hash) { it.record.state == "downloading" }
    }

    @Test
    fun theEngineRefusesBadMagnetsDuplicatesAndEmptyChoices() {
        val (hash, link) = magnet()
        // A link that is not a magnet is refused as torrent_magnet.
        assertEquals("torrent_magnet", failure { TorrentEngine.addMagnet("https://tracker.example/x.torrent") })
        assertEquals("torrent_magnet", failure { TorrentEngine.addMagnet("magnet:?xt=urn:btih:" + "0".repeat(40)) })
        runBlocking { TorrentEngine.addMagnet(link) }
        // Adding the same magnet while it is still listed is refused as torrent_duplicate.
        assertEquals("torrent_duplicate", failure { TorrentEngine.addMagnet(link) })
        until(hash) { it.record.state == "select" }
        // With three files (indices 0 to 2), both an empty choice and index 7 are refused as
        // torrent_select.
        assertEquals("torrent_select", failure { TorrentEngine.select(hash, emptySet()) })
        assertEquals("torrent_select", failure { TorrentEngine.select(hash, setOf(7)) })
    }

    @Test
    fun theBrowserKeepsAFoundTorrentInTheAccountsInboxAndHandsItsPathBack() {
        Jobs.signIn(Jobs.account())
        val uid = RenvaTiaAuth.userId(ctx)!!
        val scenario = ActivityScenario.launchActivityForResult<TorrentBrowserActivity>(TorrentBrowserActivity.intent(ctx, uid))
        var finishing = false
        // fetch is called directly on the activity with the .torrent's address.
        scenario.onActivity { it.fetch("https://tracker.example/torrents/test-film.torrent", "test") }
        // Until the activity is finishing or the Jobs.WAIT deadline passes, the loop sleeps, idles
        // the main looper so posted work runs, and checks isFinishing again.
        val end = System.currentTimeMillis() + Jobs.WAIT
        while (!finishing && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { finishing = it.isFinishing }
        }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The result's "torrent" extra is the saved path, which must sit in torrent_inbox under
        // the owner key of the user id.
        val file = File(scenario.result.resultData.getStringExtra("torrent")!!)
        assertEquals(File(ctx.filesDir, "torrent_inbox/${TorrentFiles.ownerKey(uid)}"), file.parentFile)
        assertEquals("Test.Film.2020.1080p", TorrentInfo(file).name())
    }

    @Test
    fun watchProgressTurnsWatchedInTheLastPartAndStaysSo() {
        val record = TorrentRecord("me", "a".repeat(40))
        // Worked case: 590,000 of 600,000 ms leaves 10 s; 5 % of 600 s is 30 s, and the cap is
        // also 30 s, so the point falls in the end part.
        val near = record.copy(watchJson = TorrentLibraryState.progress(record, 0, 590_000, 600_000))
        // The last 5 % (at most 30 s) counts as the end: watched, and the position starts over.
        assertEquals(true, TorrentLibraryState.watch(near, 0).watched)
        assertEquals(0L, TorrentLibraryState.watch(near, 0).positionMs)
        // Progress saved later, at 100,000 ms, keeps watched true and stores the new position.
        val again = near.copy(watchJson = TorrentLibraryState.progress(near, 0, 100_000, 600_000))
        assertEquals(true, TorrentLibraryState.watch(again, 0).watched)
        assertEquals(100_000L, TorrentLibraryState.watch(again, 0).positionMs)
        // 500,000 of 600,000 ms leaves 100 s, outside the 30 s end, so part 1 is not watched;
        // progress returns JSON text keyed by the part index as a string.
        val early = TorrentLibraryState.progress(record, 1, 500_000, 600_000)
        assertFalse(JSONObject(early).getJSONObject("1").getBoolean("watched"))
    }

    @Test
    fun aKeepIsDoneOnlyWhenEveryPartHasTheOwnersFinishedUpload() {
        // Each receipt carries the second number and URI of one part; on success the result maps
        // each part's first number to its receipt's last field, here 0 to fm and 1 to fs.
        val plan = TorrentKeepPlan(true, listOf(TorrentKeepPart(0, 1, "file:///a.mkv"), TorrentKeepPart(1, 2, "file:///a.srt")))
        val movie = TorrentUploadReceipt("me", 1, "file:///a.mkv", true, "fm")
        val subs = TorrentUploadReceipt("me", 2, "file:///a.srt", true, "fs")
        assertEquals(mapOf(0 to "fm", 1 to "fs"), TorrentLibraryState.receipts("me", plan, listOf(movie, subs)))
        // A receipt that is not done or belongs to another owner, or a plan that is not ready,
        // gives null instead of a partial map.
        assertNull(TorrentLibraryState.receipts("me", plan, listOf(movie, subs.copy(done = false))))
        assertNull(TorrentLibraryState.receipts("me", plan, listOf(movie, subs.copy(owner = "other"))))
        assertNull(TorrentLibraryState.receipts("me", plan.copy(ready = false), listOf(movie, subs)))
    }
}
