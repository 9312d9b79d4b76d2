/*
 * Shows a full-screen dialog for cutting a clip out of a track and saving it as its own audio
 * file. The track's file is read into an Mp3Index by Mp3Index.load, which reports a progress
 * fraction. Once it loads, the end mark defaults to the first 30 s and a MediaPlayer is prepared
 * on the same file for previews. A polling effect moves the playhead while playing and stops at
 * the end mark. Saving runs saveClip on the IO dispatcher, and closing the dialog releases the
 * player and deletes the work directory.
 */
package app.renvatia.ui

import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.cut.Mp3Index
import app.renvatia.ui.kit.chunky
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pill button for the cutter's actions. */
@Composable
private fun CutButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    on: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = Row(
    modifier
        .height(48.dp)
        .chunky(24.dp, surface = if (on) C.press else C.surface, edge = if (on) C.pressEdge else C.edge, lip = 4.dp, border = if (on) null else C.border, enabled = enabled, onClick = onClick)
        .padding(horizontal = S.md),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically,
) {
    // Icon and label switch to onPress together with the fill, so an active button reads as one
    // pressed block.
    Icon(icon, null, Modifier.size(18.dp), tint = if (on) C.onPress else C.ink)
    Spacer(Modifier.width(6.dp))
    Text(label, color = if (on) C.onPress else C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

@Composable
private fun CutChip(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .chunky(
                16.dp,
                lip = 3.dp,
                onClick = onClick,
            )
            .padding(horizontal = S.sm, vertical = 6.dp),
    ) {
        Text(label, color = C.ink, style = Txt.xs)
    }
}

/** One end of the cut: its time, ±0.1 s nudges and an action chip. */
@Composable
private fun CutEnd(
    label: String,
    time: Long,
    onNudge: (Long) -> Unit,
    onCut: () -> Unit,
) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Text(label, color = C.muted, style = Txt.sm, modifier = Modifier.width(56.dp))
        Text(
            cutClock(time), color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        // Nudges pass ±100 ms. The caller clamps the result, so CutEnd itself enforces no range.
        CutChip("−0.1") { onNudge(-100) }
        CutChip("+0.1") { onNudge(100) }
        // Hands control to the caller, which snaps this end to the current playhead.
        CutChip(stringResource(R.string.mobile_playCutHere)) { onCut() }
    }
}

/** Dialog that cuts a clip out of [t] and saves it as its own audio file. */
@Composable
fun MusicCutter(t: MusicApi.Track, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The source file and the temporary clip both live in this directory, and disposal deletes it
    // as a whole.
    val work = remember { java.io.File(ctx.cacheDir, "cut") }
    val src = remember { java.io.File(work, "${t.id}.mp3") }

    var progress by remember { mutableFloatStateOf(0f) }
    var index by remember { mutableStateOf<Mp3Index?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    var start by remember { mutableLongStateOf(0L) }
    var end by remember { mutableLongStateOf(0L) }
    var head by remember { mutableLongStateOf(0L) }
    var playing by remember { mutableStateOf(false) }
    var cutting by remember { mutableStateOf(false) }
    var saved by remember { mutableStateOf<Uri?>(null) }
    // The player is kept as a MutableState object rather than a delegate, so effects and lambdas
    // read .value when they run. It stays null until prepare succeeds, which keeps Play disabled
    // until then.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }

    /** Seek to [ms] and start playing from there. */
    fun playFrom(ms: Long) {
        val mp = player.value ?: return
        // seekTo takes Int milliseconds. Setting head here shows the start mark at once, before
        // the polling effect catches up.
        mp.seekTo(ms.toInt())
        head = ms
        mp.start()
        playing = true
    }

    fun stop() {
        player.value?.pause()
        playing = false
    }

    // Fetching the track and loading run on IO while the progress callback writes Compose state.
    // Any exception becomes the failed text, falling back to the string resource when it has no
    // message.
    LaunchedEffect(t.id) {
        runCatching { withContext(Dispatchers.IO) { fetch(t.audioUrl, src); Mp3Index.load(src) { progress = it } } }
            .onSuccess { idx ->
                index = idx
                // For example, a 180 000 ms track gets end 30 000, while a 12 000 ms track gets
                // end 12 000. Start stays 0 either way.
                end = idx.durationMs.coerceAtMost(30_000L)
                // A player that fails to prepare becomes null instead of an error, so the editor
                // still shows but preview is off.
                player.value = runCatching { MediaPlayer().apply { setDataSource(src.path); prepare() } }.getOrNull()
            }
            .onFailure { e ->
                failed = e.message ?: ctx.getString(R.string.mobile_playCutFailed)
            }
    }
    // Keyed on Unit, so this cleanup runs only when the dialog leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            player.value?.release()
            work.deleteRecursively()
        }
    }

    // Follow playback so the head tracks the music.
    LaunchedEffect(playing) {
        // This effect restarts each time playing flips. When it flips to false, the old loop is
        // cancelled and the new one exits without looping.
        val mp = player.value ?: return@LaunchedEffect
        while (playing && isActive) {
            head = mp.currentPosition.toLong()
            // Stop at the end mark, or when the player has run out on its own.
            if (head >= end || !mp.isPlaying) { mp.pause(); playing = false }
            // Polling every 40 ms gives about 25 playhead updates a second.
            delay(40)
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(C.surface)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = 4.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, null, tint = C.muted)
                }
                Text(
                    stringResource(R.string.mobile_playCut), color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                Box(Modifier.width(48.dp))
            }

            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = S.md),
                verticalArrangement = Arrangement.spacedBy(S.md),
            ) {
                // Copying index into a local val lets the else branch and its lambdas use it as
                // non-null.
                val idx = index
                // A failure message wins over the loading line, and loading wins over the editor.
                when {
                    failed != null -> Text(failed ?: "", color = C.muted, style = Txt.body)
                    idx == null -> Text(
                        stringResource(R.string.mobile_playLoading) + " ${(progress * 100).toInt()}%",
                        color = C.muted, style = Txt.body,
                    )
                    else -> {
                        Text(t.title, color = C.ink, style = Txt.body, fontWeight = FontWeight.Bold, maxLines = 2)

                        CutEnd(
                            label = stringResource(R.string.mobile_playCutStart),
                            time = start,
                            onNudge = { d -> start = (start + d).coerceIn(0L, end) },
                            onCut = { start = head.coerceIn(0L, end) },
                        )
                        CutEnd(
                            label = stringResource(R.string.mobile_playCutEnd),
                            time = end,
                            onNudge = { d -> end = (end + d).coerceIn(start, idx.durationMs) },
                            onCut = { end = head.coerceIn(start, idx.durationMs) },
                        )

                        androidx.compose.foundation.layout.Row(
                            Modifier.fillMaxWidth().padding(top = S.sm),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            CutButton(
                                Icons.Filled.PlayArrow,
                                if (playing) stringResource(R.string.mobile_playPause) else stringResource(R.string.mobile_playPlay),
                                Modifier.weight(1f),
                                on = playing,
                                enabled = player.value != null,
                                onClick = { if (playing) stop() else playFrom(start) },
                            )
                            Spacer(Modifier.width(S.sm))
                            CutButton(
                                Icons.Filled.Check,
                                if (cutting) stringResource(R.string.mobile_playCutting) else stringResource(R.string.mobile_playCutSave),
                                Modifier.weight(1f, fill = false),
                                on = true,
                                enabled = !cutting && end > start,
                                onClick = {
                                    cutting = true
                                    scope.launch {
                                        // Any exception from saveClip turns saved into null, which
                                        // hides the saved note. Cutting is reset either way.
                                        saved = runCatching {
                                            withContext(Dispatchers.IO) { saveClip(ctx, idx, src, work, t, start, end) }
                                        }.onFailure {
                                            Toast.makeText(ctx, R.string.mobile_playCutFailed, Toast.LENGTH_SHORT).show()
                                        }.getOrNull()
                                        cutting = false
                                    }
                                },
                            )
                        }

                        // Each save overwrites saved, so this note reflects only the latest
                        // attempt.
                        if (saved != null) {
                            Text(stringResource(R.string.mobile_playCutSaved), color = C.muted, style = Txt.sm)
                        }
                    }
                }
            }
        }
    }
}

/** Keeps the track's audio at [url] in [src]. */
private fun fetch(url: String, src: File) {
    src.parentFile?.mkdirs()
    java.net.URL(url).openStream().use { input -> src.outputStream().use { input.copyTo(it) } }
}

/** Formats milliseconds as m:ss.t */
private fun cutClock(ms: Long): String =
    String.format("%d:%02d.%d", ms / 60_000, ms / 1000 % 60, ms % 1000 / 100)

/** Writes the [start]..[end] slice of [src] out as its own file and returns a uri to it. */
private fun saveClip(
    ctx: Context,
    index: Mp3Index,
    src: File,
    work: File,
    t: MusicApi.Track,
    start: Long,
    end: Long,
): Uri {
    // The tenths are cut off each mark, so the title looks like "Song (0:05–0:35)".
    val title = "${t.title} (${cutClock(start).substringBefore('.')}–${cutClock(end).substringBefore('.')})"
    // Characters that are not allowed in file names.
    val name = title.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().take(120)
    val tmp = File(work, "clip.mp3")
    // Mp3Index.cut writes the start..end slice of src to tmp, with the title and artist passed to
    // it.
    index.cut(src, start, end, tmp, title, t.artist)
    // Below Android 10 (API 29), MediaStore has no RELATIVE_PATH column.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Without MediaStore relative paths, keep the clip in the cache and share it through the FileProvider.
        val out = File(ctx.cacheDir, "clips/$name.mp3")
        out.parentFile?.mkdirs()
        // copyTo runs with overwrite on, so an existing clip with the same name is replaced.
        tmp.copyTo(out, overwrite = true)
        tmp.delete()
        // FileProvider only serves this file if the authority and the clips path match a provider
        // the app declares.
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", out)
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.mp3")
        put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/1ife")
        put(MediaStore.MediaColumns.TITLE, title)
        t.artist?.let { put(MediaStore.Audio.AudioColumns.ARTIST, it) }
        put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1)
        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are still being
        // written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val resolver = ctx.contentResolver
    // insert returns null when the row is refused, and that null becomes an exception here.
    val uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
        ?: throw IllegalStateException("MediaStore refused the clip")
    return try {
        // A null stream from openOutputStream throws through !! and falls into the catch below,
        // which deletes the entry.
        resolver.openOutputStream(uri)!!.use { out ->
            FileInputStream(tmp).use { it.copyTo(out) }
        }
        // Clearing IS_PENDING publishes the finished file to other apps.
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        uri
    } catch (e: Throwable) {
        // Drop the half-written entry so it doesn't linger as a pending item.
        resolver.delete(uri, null, null)
        throw e
    } finally {
        // The temporary clip is removed on both success and failure, apart from the pre-Q branch,
        // which deletes it itself.
        tmp.delete()
    }
}
