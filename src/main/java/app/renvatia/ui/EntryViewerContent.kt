/*
 * Lays out a full-screen viewer for one home entry as a column of three parts: a header with the
 * kind label, the time and a close control; a middle area chosen by the entry's kind; and a bottom
 * band with the caption, the sharer, the note, the actions and the gives. Every input arrives as a
 * constructor value and is read when the instance is invoked, so the caller owns all the state
 * here, including the pager, the zoom flag and the note. A give or a revoke made from the band
 * reports back through onChanged. A failed revoke writes its message into the shared note, which
 * the band then shows in yellow.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.player.Music
import app.renvatia.ui.kit.ShareBar
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The viewer's content — a full-bleed navy sheet, so photos/posts/chapters read as if opened
 *  in their own page rather than a window inside one. The kind's caption and actions sit in a
 *  band pinned to the bottom. */
internal class EntryViewerContent(
    val isPicture: Boolean,
    val focus: FocusManager,
    val selection: HomeViewerSelection,
    val pager: PagerState,
    val close: () -> Unit,
    val entry: HomeApi.Entry,
    val whenLabel: String?,
    val isClip: Boolean,
    val isSong: Boolean,
    val ctx: Context,
    val zoomed: MutableState<Boolean>,
    val own: Boolean,
    val onChanged: () -> Unit,
    val reply: List<HomeApi.Given>,
    val note: MutableState<String?>,
    val onOpenLife: (String) -> Unit,
    val scope: CoroutineScope,
    val onOpenPlace: (HomeApi.Entry) -> Unit = {},
) {
    /**
     * Because this is an operator invoke, an instance is called like a composable function, as
     * viewer(). It must therefore run inside a composition, and it re-reads the captured state
     * values each time it recomposes.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize().background(C.navy)) {
        // The label column takes weight(1f), so it absorbs the spare width and pushes the counter
        // and the close mark to the row's right end.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = S.md, vertical = S.sm), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A shared entry is labelled by what was shared, its sharedKind, and falls back to
                // its own kind only when sharedKind is null.
                Text(kindLabel(entry.sharedKind ?: entry.kind).uppercase(), color = C.onBlue.copy(alpha = 0.7f), style = Txt.label)
                whenLabel?.let { Text(it, color = C.onBlue.copy(alpha = 0.85f), maxLines = 1, style = Txt.xs) }
            }
            // The counter appears only when there are at least two entries. currentPage is
            // zero-based, so index 2 of five entries reads "3 / 5".
            if (selection.entries.size > 1) {
                Text("${pager.currentPage + 1} / ${selection.entries.size}", modifier = Modifier.padding(horizontal = S.sm).testTag("home-photo-count"), color = C.onBlue, style = Txt.mono)
            }
            Text("✕", modifier = Modifier.testTag("home-viewer-close").clickable(onClick = close).padding(S.sm), color = C.onBlue, style = Txt.h3)
        }
        // The kind's content — flush to the screen's edges, no horizontal margin. Outside a photo,
        // a tap clears the focus.
        Box(Modifier.weight(1f).fillMaxWidth().then(if (isPicture) Modifier else Modifier.pointerInput(Unit) { detectTapGestures { focus.clearFocus() } }), contentAlignment = Alignment.Center) {
            // The branches are tried in order. An entry flagged as both clip and song shows as a
            // clip, song is checked before picture, and any other entry falls through to the text
            // view.
            when {
                isClip -> InlineClip(entry.mediaUrl!!, Modifier.fillMaxSize())
                isSong -> Column(Modifier.padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.md), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.fillMaxWidth(0.7f).aspectRatio(1f).background(C.navySoft), contentAlignment = Alignment.Center) {
                        if (entry.thumbUrl != null) {
                            AsyncImage(model = entry.thumbUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            Text("♪", color = C.onBlue.copy(alpha = 0.6f), style = Txt.display)
                        }
                    }
                    // The heading falls back from the title to the body and then to the music
                    // label, so a song always has some heading.
                    Text(entry.title ?: entry.body ?: stringResource(R.string.nav_music), color = C.onBlue, maxLines = 2, style = Txt.h3)
                    Text("▶  " + stringResource(R.string.mobile_playPlayAll),
                        modifier = Modifier.background(C.onBlue).clickable {
                            // Queues a single track. Its id prefers songId, then targetId, then
                            // the entry's own id. The artist slot carries the sharer's handle with
                            // an @ prefix, or null when nobody shared the entry.
                            Music.play(ctx, listOf(Music.item(
                                entry.songId ?: entry.targetId ?: entry.id,
                                entry.songUrl!!,
                                entry.title ?: entry.body ?: "",
                                entry.sharedBy?.let { "@$it" },
                                null,
                                entry.thumbUrl,
                            )))
                        }.padding(horizontal = S.lg, vertical = S.sm),
                        color = C.navy, fontWeight = FontWeight.Bold, style = Txt.body)
                }
                isPicture -> {
                    // Paging is turned off while zoomed is true, so a pan inside a zoomed photo
                    // does not flip pages. One page on each side stays composed. Pages are keyed
                    // by kind plus id, so entries of different kinds that share an id stay
                    // distinct when the list changes.
                    HorizontalPager(
                        state = pager,
                        modifier = Modifier.fillMaxSize().testTag("home-photo-pager"),
                        beyondViewportPageCount = 1,
                        userScrollEnabled = !zoomed.value,
                        key = { "${selection.entries[it].kind}:${selection.entries[it].id}" },
                    ) { page ->
                        pagerPage(selection, page, pager, focus, zoomed)
                    }
                }
                else -> Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(S.lg), verticalArrangement = Arrangement.spacedBy(S.md)) {
                    entry.title?.let { Text(it, color = C.onBlue, style = Txt.h2) }
                    // A blank or missing body shows a dash, so the text view never renders empty.
                    Text(entry.body?.takeIf { it.isNotBlank() } ?: "—", color = C.onBlue.copy(alpha = 0.92f), style = Txt.body)
                }
            }
        }
        // The bottom band — the photo's / clip's caption, who shared it, the note, the actions
        // and what was given.
        Column(Modifier.fillMaxWidth().background(C.navySoft).windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)).padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // The caption repeats here only for photos and clips, because their middle area shows
            // no text. The isSong check keeps a song out even when another flag is also set.
            if (!isSong && (isPicture || isClip)) {
                entry.body?.takeIf { it.isNotBlank() }?.let { Text(it, modifier = Modifier.testTag("home-photo-caption"), color = C.onBlue, maxLines = 4, style = Txt.sm) }
            }
            entry.sharedBy?.let { Text(stringResource(R.string.mobile_playFromWho, "@$it"), color = C.onBlue.copy(alpha = 0.75f), style = Txt.xs) }
            // The note is state the caller shares in. The revoke handler below writes a failure
            // message into it.
            note.value?.let { Text(it, color = C.yellow, style = Txt.xs) }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                // Only "life" entries offer see-all, which passes the entry's id to onOpenLife.
                if (entry.kind == "life") ViewerAction(stringResource(R.string.mobile_hmSeeAll), onClick = { onOpenLife(entry.id) })
                // The coordinates are copied to locals so that the null check smart-casts them for
                // use inside the click lambda. The navigate action appears only when both are
                // present.
                val lat = entry.lat
                val lng = entry.lng
                if (lat != null && lng != null) {
                    // The entry's place: its map, coordinates and links, in the place dialog.
                    ViewerAction("⌖ ${stringResource(R.string.place_title)}", onClick = { onOpenPlace(entry) })
                    // The destination label is the body cut to 40 characters. A null or blank body
                    // uses the generic photo-place string instead.
                    ViewerAction("➤ ${stringResource(R.string.mobile_navNavigate)}", onClick = {
                        NavigateTo.open(ctx, lat, lng, entry.body?.takeIf { it.isNotBlank() }?.take(40) ?: ctx.getString(R.string.mobile_navPhotoPlace))
                    })
                }
            }
            // Sharing is offered on own entries only, keyed to the entry so each gets a fresh bar.
            if (own) {
                key(entry.kind, entry.id) {
                    ShareBar({ handle, message ->
                        // onChanged runs as soon as give returns, which lets the caller reload the
                        // entry's gives.
                        HomeApi.give(ctx, entry, handle, message).also { onChanged() }
                    })
                }
            }
            // Each give gets one row showing the target handle and the status. Once the give has
            // been answered, the row also shows the first ten characters of respondedAt, which for
            // an ISO timestamp is its date part.
            reply.forEach { given ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val date = given.respondedAt?.let { " · ${it.take(10)}" } ?: ""
                    Text("→ @${given.toHandle} · ${given.status}$date", modifier = Modifier.weight(1f), color = C.onBlue.copy(alpha = 0.8f), style = Txt.xs)
                    // A pending or accepted give can still be withdrawn.
                    if (given.status == "pending" || given.status == "accepted") {
                        Text("✕", modifier = Modifier.clickable {
                            // The revoke runs in the caller's coroutine scope. runCatching turns
                            // any thrown error into the note's text, and onChanged fires only when
                            // the revoke succeeds.
                            scope.launch {
                                runCatching { HomeApi.revoke(ctx, given.id) }
                                    .onSuccess { onChanged() }
                                    .onFailure { note.value = it.message }
                            }
                        }.padding(S.xs), color = C.onBlue, style = Txt.sm)
                    }
                }
            }
        }
        }
    }
}
