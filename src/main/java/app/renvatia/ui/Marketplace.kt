/*
 * The marketplace of the Play tab: the browse column (MarketplacePaneContent) with its search and
 * category chips over pages of listings, and one listing's detail: the listing, my offer (owner,
 * member until, usage) and a report. Below: the card a listing shows as, and what the grid reads
 * of a listing.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.MarketplaceApi
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The marketplace: listings found by [requested]'s id open at once. [onEarn] opens the passes
 * page, [onPlay] a listing's category in the Play tab.
 */
@Composable
fun MarketplacePane(requested: MutableState<String?>, onEarn: () -> Unit, onPlay: (String) -> Unit) {
    val ctx = LocalContext.current
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val rows = remember { mutableStateOf(emptyList<MarketplaceApi.Listing>()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val grid = rememberLazyGridState()
    LaunchedEffect(query.value, category.value, retry.intValue) {
        delay(300)   // typing settles first
        loading.value = true
        try {
            val page = MarketplaceApi.list(ctx, query.value.trim(), category.value, null)
            rows.value = page.items
            cursor.value = page.cursor
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
        loading.value = false
    }
    // The next page comes once the grid's end shows.
    val atEnd = grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index == grid.layoutInfo.totalItemsCount - 1
    LaunchedEffect(atEnd, cursor.value) {
        val next = cursor.value ?: return@LaunchedEffect
        if (!atEnd || loading.value) return@LaunchedEffect
        val q = query.value.trim()
        val c = category.value
        try {
            val page = MarketplaceApi.list(ctx, q, c, next)
            if (query.value.trim() == q && category.value == c && cursor.value == next) {
                rows.value = rows.value + page.items; cursor.value = page.cursor
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        marketplacePaneContent(
            requested.value, { requested.value = it }, onEarn, query.value, { query.value = it }, category.value,
            { category.value = it }, rows.value, grid, onPlay, error.value, { retry.intValue++ }, loading.value,
        )
    }
}

/**
 * The Play screen's marketplace page: [requestedListing] opens at once; "passes" swaps it for the
 * passes page, a listing's category closes it on that Play tab, reloaded.
 */
@Composable
internal fun MarketplacePage(
    marketOpen: MutableState<Boolean>, tab: MutableState<PlayTab>, earnOpen: MutableState<Boolean>,
    reload: MutableState<Int>, requestedListing: MutableState<String?>,
) = MarketplacePane(
    requestedListing,
    onEarn = { marketOpen.value = false; earnOpen.value = true },
    onPlay = { category ->
        marketOpen.value = false
        tab.value = PlayTab.entries.firstOrNull { it.catalog == category } ?: PlayTab.Music
        reload.value++
    },
)

/** One listing: its card, my offer and a report. */
@Composable
fun MarketDetail(id: String, onPlay: (String) -> Unit, onEarn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val listing = remember { mutableStateOf<MarketplaceApi.Listing?>(null) }
    val offer = remember { mutableStateOf<MarketplaceApi.Offer?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reporting = remember { mutableStateOf(false) }
    val reported = remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        try {
            listing.value = MarketplaceApi.detail(ctx, id)
            offer.value = MarketplaceApi.offer(ctx, id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        error.value?.let { Text(it, color = C.redText, style = Txt.sm) }
        val l = listing.value ?: return@Column
        with(MarketplaceListingContent(l)) { Content() }
        if (l.description.isNotBlank()) Text(l.description, Modifier.padding(horizontal = S.md), color = C.ink, style = Txt.body)
        offer.value?.let { o ->
            Text(
                when {
                    o.owner -> stringResource(R.string.mobile_passEarned)
                    o.active -> stringResource(R.string.mobile_passUntil, o.until?.let(::dmy).orEmpty()) + " · " +
                        stringResource(R.string.mobile_passUsage, gb(o.used), o.gb.toString())
                    else -> stringResource(R.string.mobile_passPaymentsLater)
                },
                Modifier.padding(horizontal = S.md), color = if (o.active || o.owner) C.green else C.muted, style = Txt.sm,
            )
            if (o.owner) Text(stringResource(R.string.mobile_passTab), Modifier.padding(horizontal = S.md).clickable(onClick = onEarn), color = C.blueText, style = Txt.label)
            if (o.active) Text(categoryLabel(l.category), Modifier.padding(horizontal = S.md).clickable { onPlay(l.category) }, color = C.blueText, style = Txt.label)
        }
        if (!reported.value) Text(stringResource(R.string.things_report), Modifier.padding(S.md).clickable { reporting.value = true }, color = C.muted, style = Txt.xs)
    }
    if (reporting.value) ReportDialog(listing.value?.title.orEmpty(), { reporting.value = false }) { reason ->
        reporting.value = false
        scope.launch {
            runCatching { MarketplaceApi.report(ctx, id, reason) }.onSuccess { reported.value = true }.onFailure { error.value = it.message }
        }
    }
}

/** How big a Play card is drawn. */
enum class PlayCardSize(val art: Int) { Small(72), Hero(120) }

/** A card of the Play tab: its art, title and a line under it. */
@Composable
fun PlayCard(title: String, image: Int, meta: String, onClick: () -> Unit, size: PlayCardSize = PlayCardSize.Small) {
    Column(Modifier.fillMaxWidth().chunky(16.dp, onClick = onClick).padding(S.sm), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        ThemeArt(image, Modifier.fillMaxWidth().height(size.art.dp))
        Text(title, color = C.ink, style = Txt.label, maxLines = 2)
        Text(meta, color = C.muted, style = Txt.xs, maxLines = 1)
    }
}

/** A listing category's name. */
@Composable
fun categoryLabel(category: String): String = stringResource(
    when (category) {
        "music" -> R.string.play_music
        "movie" -> R.string.play_movie
        "series" -> R.string.play_series
        "anime" -> R.string.play_anime
        else -> R.string.mobile_passSources
    },
)

/** The app's language. */
object AppLanguage {
    val languageCode: String get() = ApiClient.appLanguage(AppContext.value)
}

/** A listing's title in [lang] (listings have one title). */
fun MarketplaceApi.Listing.titleIn(lang: String): String = title

/** A listing's art: music's or the library's. */
val MarketplaceApi.Listing.displayImage: Int
    get() = if (category == "music") R.drawable.game_head_play else R.drawable.game_head_files

/** What a listing asks: its price a term and the GB a member may use. */
val MarketplaceApi.Listing.req: String get() = "${priceThb}฿ · $memberGb GB"
