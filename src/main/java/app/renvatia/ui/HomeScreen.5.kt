/*
 * Shows home entries in a full-screen pager, one page per entry, and picks for each page a
 * short-video player, a song post, a media tile or a thumbnail, followed by text, links and
 * extras. The state above the pager (zoom, share flag and message, time label, gifts) comes from
 * the pager's current page, so it is recomputed or reset on every swipe. The top bar and the side
 * ribbon are drawn over the pager inside the same full-screen layer. A shared short is counted as
 * viewed after two seconds on screen, and a share made through the dialog reports its result and
 * calls onChanged.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.renvatia.net.HomeApi
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.SectionCard
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// MARK: Cards

@Composable
private fun EmptyCard(text: String) {
    // Empty-state card that shows muted, centered text inside a full-width SectionCard.
    SectionCard(modifier = Modifier.fillMaxWidth()) {
        Text(text, color = C.muted, style = Txt.sm, textAlign = TextAlign.Center, modifier = Modifier.padding(S.lg).fillMaxWidth())
    }
}

/**
 * One-dp, full-width divider in the border color.
 */
@Composable
private fun HairLine() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(C.border))
}

// MARK: Entry viewer

/**
 * Tam-ekran girdi görüntüleyici (hikaye/anı): kaydırınca önceki-sonraki girdi.
 */
@Composable
fun EntryViewer(
    selection: HomeViewerSelection,
    given: List<HomeApi.Given>,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    onOpenLife: (HomeApi.Entry) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The page count is entries.size, so entries must be non-empty and initialPage must be in
    // range, or the index on the next line fails.
    val pager = rememberPagerState(selection.initialPage) { selection.entries.size }
    // This is recomputed whenever the pager settles on a new page, because currentPage is state
    // read during composition.
    val current = selection.entries[pager.currentPage]
    // Shared by all pages and set from MediaTile's onZoomChange. While it is true, swiping is
    // disabled so pinch and pan go to the tile.
    var zoomed by remember { mutableStateOf(false) }
    // Keyed on kind and id so the flag resets when the current entry changes.
    var showShareOffer by remember(current.kind, current.id) { mutableStateOf(false) }
    // Paylaşım sonucu mesajı (girdi değişince sıfırlanır).
    var shareMessage by remember(current.kind, current.id) { mutableStateOf<String?>(null) }
    // Sayfa değişince zoom'u sıfırla.
    LaunchedEffect(pager.currentPage) { zoomed = false }
    // Bu girdiye verilen hediyeler (yalnızca kendi hikâye/kısa/hayat girdilerimde):
    val canHaveGifts = current.sharedBy == null && current.kind in setOf("story", "short", "life")
    // Gifts are matched by targetId equal to the current id. For example, given targetIds [a, b,
    // a] and current id a yields two gifts.
    val gifts = if (canHaveGifts) {
        given.filter { it.targetId == current.id }
    } else {
        emptyList()
    }
    // Video olarak oynatılan kısa hikâye mi?
    val isShortStory = (current.kind == "short" || current.sharedKind == "short" ||
        current.mediaKind == "video") && current.mediaUrl != null
    // Paylaşılan kısa hikâye 2 sn açık kalınca izlenme say.
    if (isShortStory && current.sharedKind == "short" && current.targetId != null) {
        // Keyed on targetId, so moving to another shared short restarts the wait. Leaving the page
        // within 2000 ms ends the effect before viewShort runs.
        LaunchedEffect(current.targetId) {
            delay(2000)
            // The `!!` holds because the enclosing if already checked targetId for null.
            StoriesApi.viewShort(context, current.targetId!!)
        }
    }
    // Şarkılı girdi.
    val isSong = current.songUrl != null
    // Düz görsel girdi (video ya da şarkı değil).
    val showCaption = !isShortStory && !isSong &&
        (current.mediaUrl != null || current.thumbUrl != null)
    // Tarih okunamazsa ham değerin ilk 16 karakteri.
    val whenLabel = remember(current.at, selection.zone) {
        // The label is remembered per timestamp and zone. If parsing fails, the first 16
        // characters are used with 'T' turned into a space, which shows a plain date-time string
        // down to the minute.
        runCatching {
            val instant = Instant.parse(current.at)
            // Medium date with short time, rendered in selection.zone.
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withZone(selection.zone).format(instant)
        }.getOrElse { current.at.take(16).replace('T', ' ') }
    }
    // Captured here so the life link can clear focus before the viewer closes.
    val focus = LocalFocusManager.current
    FullScreenLayer(onDismiss = onClose) {
        // One page beyond the viewport on each side is kept composed, so neighbors are ready
        // during a swipe.
        HorizontalPager(
            state = pager,
            beyondViewportPageCount = 1,
            userScrollEnabled = !zoomed,
            pageSize = PageSize.Fill,
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
        ) { page ->
            val entry = selection.entries[page]
            // imePadding lifts the content above the keyboard when it opens.
            Column(Modifier.fillMaxSize().imePadding().padding(S.lg), verticalArrangement = Arrangement.Center) {
                // The first matching branch wins. A short video uses the player even if it also
                // has a song, and an entry with a song shows SongPost even if it also has media.
                when {
                    entry.kind == "short" && entry.mediaKind == "video" && entry.mediaUrl != null ->
                        ShortStoryPlayer(
                            url = entry.mediaUrl,
                            ownerId = entry.sharedBy ?: entry.targetId,
                            targetId = entry.targetId,
                            storyId = entry.id,
                        ) {
                            // Changes reported by the player are forwarded to onChanged.
                            onChanged()
                        }
                    entry.songUrl != null -> SongPost(entry)
                    // Only the current page's tile is interactive, and its zoom state feeds the
                    // shared zoomed flag.
                    entry.mediaUrl != null ->
                        MediaTile(
                            url = entry.mediaUrl,
                            kind = entry.mediaKind,
                            fullBleed = true,
                            editorialUrl = entry.mediaUrl,
                            interactive = page == pager.currentPage,
                            onZoomChange = { zoomed = it },
                        )
                    // Fallback when there is no media: the thumbnail, cropped to 4:5 with rounded
                    // corners.
                    entry.thumbUrl != null ->
                        coil.compose.AsyncImage(
                            model = entry.thumbUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 5f)
                                .clip(RoundedCornerShape(Radius.game)),
                        )
                    else -> Unit
                }
                StoryTextBlock(entry = entry, centered = true, titleSize = 26.sp)
                // whenLabel and showCaption come from the current entry, so the label is limited
                // to the current page. Otherwise neighbor pages would show the current entry's
                // time.
                if (page == pager.currentPage && showCaption) {
                    Text(whenLabel, color = Color.White.copy(alpha = 0.6f), style = Txt.sm)
                }
                // Clears focus, closes the viewer, then opens this page's entry. Hidden when the
                // id is blank.
                if (entry.id.isNotBlank()) {
                    BareLink("Kubbeye git ›") {
                        focus.clearFocus()
                        onClose()
                        onOpenLife(entry)
                    }
                }
                // A song row is shown only when the entry has both a song URL and a title.
                if (entry.songUrl != null && entry.assetTitle != null) {
                    SongRow(entry.assetTitle, entry.assetArtist, load = true)
                }
                // The gifts were filtered for the current entry, so only the current page shows
                // them.
                if (page == pager.currentPage && gifts.isNotEmpty()) GivenRow(gifts)
                // Tags appear only on the user's own moments that have an id.
                if (entry.kind == "moment" && entry.id.isNotBlank() && entry.sharedBy == null) {
                    StoryTagsRow(entry.id)
                }
                // The share message belongs to the current entry and resets when it changes.
                if (page == pager.currentPage) {
                    shareMessage?.let { Text(it, color = Color.White, style = Txt.sm) }
                }
            }
        }
        // Üst çubuk: kapat + sayaç + profil.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(S.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Close uses the same onClose as dismissing the layer.
            CircleButton(Icons.Default.Close, "Kapat", iconSize = 18.dp, onClick = onClose)
            // The counter is 1-based. The second of five pages shows 2/5.
            Text(
                "${pager.currentPage + 1}/${selection.entries.size}",
                color = Color.White,
                style = Txt.sm,
                fontWeight = FontWeight.SemiBold,
            )
            // Opens the current entry's life (not a page-local one) after closing the viewer.
            CircleButton({ Icon(Icons.Default.Person, "Profile git", tint = Color.White, modifier = Modifier.size(16.dp)) }, "Profile git") {
                onClose()
                onOpenLife(current)
            }
        }
        // Önceki/sonraki göstergesi.
        val showRibbon = selection.hasHeroedCards && current.kind in setOf("short", "life")
        if (showRibbon) {
            Row(
                Modifier.align(Alignment.CenterStart).statusBarsPadding().padding(start = S.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                Icon(Icons.Default.ArrowBack, "Önceki", tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(13.dp))
                Text("ÖNCEKİ", color = Color.White.copy(alpha = 0.35f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Row(
                Modifier.align(Alignment.CenterEnd).statusBarsPadding().padding(end = S.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                Text("SONRAKİ", color = Color.White.copy(alpha = 0.35f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Icon(Icons.AutoMirrored.Filled.ArrowForward, "Sonraki", tint = Color.White.copy(alpha = 0.5f), modifier = Modifier.size(13.dp))
            }
        }
    }
    // onShare runs in the remembered scope using current as it was at composition. On success it
    // shows "Paylaşıldı", closes the dialog and calls onChanged. On failure it shows errUser's
    // text and leaves the dialog open.
    if (showShareOffer) {
        ShareOfferDialog(
            onDismiss = { showShareOffer = false },
            onShare = { handle, note ->
                scope.launch {
                    runCatching {
                        StoriesApi.share(context, current.id, handle, note)
                    }.onSuccess {
                        shareMessage = "Paylaşıldı"
                        showShareOffer = false
                        onChanged()
                    }.onFailure {
                        shareMessage = errUser(it)
                    }
                }
            },
        )
    }
}
