/*
 * Passes of the Play tab: the passes I sell and those I joined; a new pass or an edit (title,
 * description, price with its breakdown, the GB a member may use, the sources it shares); one pass
 * I sell with its members (add by handle or from my friends, extend, set the limit, revoke, usage)
 * and its items by category (my library's items of a category added one by one or all at once,
 * removed), closed, reopened, deleted or listed on the marketplace; a pass I joined, which I can
 * report. The marketplace (MarketplacePaneContent) opens from here and the Play tab.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.net.ChatApi
import app.renvatia.net.MusicApi
import app.renvatia.net.PassApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a pass's items are sorted into; [category] is PassApi.Item.category, [kind] what the server pins. */
enum class PassCat(val category: String, val kind: String) {
    /**
     * Series and Anime are only categories on screen. They pin with the same kind as Movies, so
     * all three go to the server as "movie". Adult items pin as "adult".
     */
    Songs("song", "song"), Movies("movie", "movie"), Series("series", "movie"), Anime("anime", "movie"), Adult("adult", "adult"),
}

/**
 * Gives every category in declaration order: Songs, Movies, Series, Anime, Adult.
 */
fun passCats(): List<PassCat> = PassCat.entries

@Composable
fun passCatLabel(cat: PassCat): String = stringResource(
    when (cat) {
        PassCat.Songs -> R.string.play_music
        PassCat.Movies -> R.string.play_movie
        PassCat.Series -> R.string.play_series
        PassCat.Anime -> R.string.play_anime
        // The Adult category is labelled with the locked-area string.
        PassCat.Adult -> R.string.play_locked
    },
)

/** Bytes as GB with one decimal. */
fun gb(bytes: Long): String = "%.1f".format(bytes.toDouble() / PassApi.GB)

/** How much of its GB a member has used. */
@Composable
fun UsageBar(used: Long, limitGb: Int) {
    // The filled share is used bytes over the limit in bytes, clamped to 0..1. For example, 25 GB
    // used of a 50 GB limit gives 0.5, and 60 GB used gives 1. A limit of 0 or below shows a full
    // bar.
    val share = if (limitGb > 0) (used.toDouble() / (limitGb * PassApi.GB)).coerceIn(0.0, 1.0).toFloat() else 1f
    Box(Modifier.fillMaxWidth().height(6.dp).background(C.border, Radii.pill)) {
        // The bar turns red once the share reaches 1, whether the member is at or over the limit
        // or the limit is not positive.
        Box(Modifier.fillMaxWidth(share).fillMaxHeight().background(if (share >= 1f) C.red else C.blue, Radii.pill))
    }
}

/** Extends a member's period by another term; the roster comes back. */
internal fun MemberExtendAction(
    context: Context, pass: PassApi.Pass, member: PassApi.Member, scope: CoroutineScope,
    members: MutableState<List<PassApi.Member>?>, error: MutableState<String?>,
): () -> Unit = { roster(scope, members, error) { PassApi.updateMember(context, pass.id, member.handle, extend = true) } }

/** Revokes a member. */
internal fun MemberRevokeAction(
    context: Context, pass: PassApi.Pass, member: PassApi.Member, scope: CoroutineScope,
    members: MutableState<List<PassApi.Member>?>, error: MutableState<String?>,
): () -> Unit = { roster(scope, members, error) { PassApi.updateMember(context, pass.id, member.handle, revoke = true) } }

/** Runs a member call in [scope]; its roster replaces [members], a failure shows in [error]. */
private fun roster(
    scope: CoroutineScope, members: MutableState<List<PassApi.Member>?>, error: MutableState<String?>,
    call: suspend () -> List<PassApi.Member>,
) {
    // Launches in the caller's scope, so the call ends if that scope is cancelled. [members]
    // changes only when the call returns a roster.
    scope.launch {
        try {
            members.value = call()
            // Clears the error only after a successful call, so an old failure stays shown until a
            // later call succeeds.
            error.value = null
        } catch (e: CancellationException) {
            // Rethrows cancellation so that leaving the screen is not shown as a failure.
            throw e
        } catch (e: Exception) {
            // A failure without a message still shows the banner, with a dash.
            error.value = e.message ?: "—"
        }
    }
}

/** The Play screen's page of passes. */
@Composable
internal fun EarnPassesPage(earnOpen: MutableState<Boolean>, tab: MutableState<PlayTab>, reload: MutableState<Int>) = PassesPane()

/** The page of passes: mine and joined, or the one open. */
@Composable
fun PassesPane() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val mine = remember { mutableStateOf(emptyList<PassApi.Pass>()) }
    val joined = remember { mutableStateOf(emptyList<PassApi.Joined>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    // Holds the id of the pass whose detail is shown. It is null for the list.
    val open = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<PassApi.Pass?>(null) }
    val creating = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf<PassApi.Joined?>(null) }
    // Keyed on the counter, so each `changed()` cancels any load still running and fetches both
    // lists again.
    LaunchedEffect(reload.intValue) {
        try {
            val (m, j) = PassApi.list(ctx)
            mine.value = m
            joined.value = j
            error.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_loadFailed)
        }
    }
    // The single way to ask for a reload. The editor, the detail and the save callback all go
    // through it.
    val changed: () -> Unit = { reload.intValue++ }
    // The open pass is looked up in the latest list on every recomposition. The detail therefore
    // shows the refreshed pass after a reload. If a reload no longer has that id, for example
    // after a delete, the list shows again.
    val pass = mine.value.firstOrNull { it.id == open.value }
    if (pass != null) {
        // Edit puts the pass into `editing`, which shows the editor on top of the detail.
        PassDetail(pass, { open.value = null }, changed, { editing.value = pass })
    } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        item { error.value?.let { Banner(it, BannerTone.Danger) } }
        item { PrimaryButton(stringResource(R.string.mobile_thNew), { creating.value = true }) }
        // Each row shows the creator's due amount in satang divided by 100 as baht, so 12345
        // satang shows as 123.45.
        items(mine.value, key = { it.id }) { p ->
            ListRow(
                p.title,
                subtitle = listOf(
                    "${p.priceThb}฿", stringResource(R.string.mobile_passActive, "${p.activeMembers}"),
                    stringResource(if (p.open) R.string.things_passOpen else R.string.things_passClosed),
                ).joinToString(" · "),
                trailing = { Text(baht(p.creatorDueSatang / 100.0), color = C.ink, style = Txt.mono) },
                onClick = { open.value = p.id },
            )
        }
        item { Text(stringResource(R.string.mobile_passJoined), color = C.muted, style = Txt.label) }
        // Joined rows get a "j" prefix on their keys. A pass id that is also in my own list then
        // cannot clash with a key in the same list.
        items(joined.value, key = { "j" + it.id }) { j ->
            ListRow(
                j.title,
                subtitle = listOf("@" + j.owner.handle, stringResource(R.string.mobile_passUntil, dmy(j.periodEnd)),
                    stringResource(R.string.mobile_passUsage, gb(j.bytesUsed), j.gbLimit.toString())).joinToString(" · "),
                trailing = { SmallButton(stringResource(R.string.things_report), { reporting.value = j }) },
            )
        }
    }
    // One editor serves both cases. `editing` null means a new pass, and close resets both flags.
    if (creating.value || editing.value != null) {
        val close = { creating.value = false; editing.value = null }
        // After a save the editor closes, the saved pass is opened and the lists reload. A new
        // pass appears in `mine` only once the reload lands, so until then the list stays visible.
        PassEditor(editing.value, close) { saved -> close(); open.value = saved.id; changed() }
    }
    reporting.value?.let { j ->
        ReportDialog(j.title, { reporting.value = null }) { reason ->
            reporting.value = null
            // The dialog closes before the call. A failure only sets the banner, and a success
            // shows nothing.
            scope.launch { runCatching { PassApi.report(ctx, j.id, reason) }.onFailure { error.value = it.message } }
        }
    }
}

/** Asks why [what] is reported. */
@Composable
internal fun ReportDialog(what: String, onDismiss: () -> Unit, onReport: (String) -> Unit) {
    // Remembered per dialog, so the reason starts empty each time the dialog enters the
    // composition.
    val reason = remember { mutableStateOf("") }
    // The confirm button is enabled only for a non-blank reason, and the reason is passed on
    // trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton({ onReport(reason.value.trim()) }, enabled = reason.value.isNotBlank()) { Text(stringResource(R.string.things_report)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.mobile_close)) } },
        title = { Text(what) },
        text = { Field(reason.value, { reason.value = it }, stringResource(R.string.things_reason), minLines = 2) },
        containerColor = C.surface,
    )
}

/** A new pass ([pass] null) or an edit: title, description, price, member GB and sources; the price's breakdown. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PassEditor(pass: PassApi.Pass?, onDismiss: () -> Unit, onSaved: (PassApi.Pass) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf(pass?.title.orEmpty()) }
    val description = remember { mutableStateOf(pass?.description.orEmpty()) }
    // A new pass starts at 99 baht and 50 GB per member. The GB is kept as text so the field can
    // be edited freely.
    val price = remember { mutableStateOf(pass?.priceThb ?: 99) }
    val memberGb = remember { mutableStateOf((pass?.defaultMemberGb ?: 50).toString()) }
    // Sources are kept as a set, so a chip toggles membership and duplicates from the pass
    // collapse.
    val sources = remember { mutableStateOf(pass?.sources.orEmpty().toSet()) }
    val options = remember { mutableStateOf<PassApi.Options?>(null) }
    val quote = remember { mutableStateOf<PassApi.Quote?>(null) }
    val quoteError = remember { mutableStateOf<String?>(null) }
    val retry = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // This is null when the GB field is empty or holds digits too large for an Int. For example,
    // "" and "99999999999" both give null.
    val gbValue = memberGb.value.toIntOrNull()
    // Options load once per editor. A failure goes to the main banner and leaves the fallback
    // price tiers in place.
    LaunchedEffect(Unit) { runCatching { PassApi.options(ctx) }.onSuccess { options.value = it }.onFailure { error.value = it.message } }
    // This reruns whenever the GB, the price or the retry counter changes. A change cancels any
    // quote still loading.
    LaunchedEffect(gbValue, price.value, retry.intValue) {
        // With no usable GB, no request is made and the last quote stays as it was.
        if (gbValue == null) return@LaunchedEffect
        // Cleared before the request so that the breakdown does not show figures for the old
        // inputs while loading.
        quote.value = null
        runCatching { PassApi.quote(ctx, gbValue, price.value) }
            .onSuccess { quote.value = it; quoteError.value = null }
            .onFailure { if (it is CancellationException) throw it; quoteError.value = it.message }
    }
    // The sheet is titled with the pass's own title when editing, or with the tab's label for a
    // new pass.
    SheetFrame(pass?.title ?: stringResource(R.string.mobile_passTab), onDismiss) {
        error.value?.let { Banner(it, BannerTone.Danger) }
        Field(title.value, { title.value = it }, stringResource(R.string.mobile_title))
        Field(description.value, { description.value = it }, stringResource(R.string.mobile_description), minLines = 2)
        Text(stringResource(R.string.mobile_passPrice), color = C.muted, style = Txt.label)
        // These are the server's price tiers once options load, and the built-in tiers before
        // that. The chip equal to the current price is selected.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
            (options.value?.priceTiers ?: PassApi.PRICE_TIERS).forEach { t -> Chip("$t฿", price.value == t) { price.value = t } }
        }
        // Non-digits are dropped as typed, so the field holds only digits or is empty.
        Field(memberGb.value, { memberGb.value = it.filter(Char::isDigit) }, "GB", numeric = true)
        SectionCard(Modifier, stringResource(R.string.mobile_passPaymentFee)) {
            // The breakdown gets a price setter, a Thai baht currency format, and the quote, its
            // error and the retry counter. Bumping `retry` is what reruns the quote effect.
            with(PassPriceBreakdownSection({ price.value = it }, NumberFormat.getCurrencyInstance(Locale("th", "TH")), quote, quoteError, retry)) { Content() }
        }
        Text(stringResource(R.string.mobile_passSources), color = C.muted, style = Txt.label)
        // Nothing is offered until options load.
        val o = options.value
        // Each offer pairs a source with a label of its name and count, such as "Road (12)". All
        // movies are offered as one "movies"/"all" source, and only when the count is above 0.
        val offered = o?.let {
            it.playlists.map { n -> PassApi.Source("playlist", n.id) to "${n.name} (${n.count})" } +
                it.musicFolders.map { n -> PassApi.Source("musicFolder", n.id) to "${n.name} (${n.count})" } +
                it.movieFolders.map { n -> PassApi.Source("movieFolder", n.id) to "${n.name} (${n.count})" } +
                listOfNotNull((PassApi.Source("movies", "all") to "${stringResource(R.string.play_movie)} (${it.movies})").takeIf { _ -> it.movies > 0 })
        }.orEmpty()
        FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            // Tapping a chip adds the source if it is absent, or removes it if it is present.
            offered.forEach { (s, label) -> Chip(label, s in sources.value) { sources.value = if (s in sources.value) sources.value - s else sources.value + s } }
        }
        PrimaryButton(stringResource(R.string.common_save), {
            scope.launch {
                try {
                    // The button is enabled only when `gbValue` is above 0, so the 0 fallback is
                    // not reached from a tap.
                    val gbs = gbValue ?: 0
                    // The title is trimmed but the description is sent as typed. The pass the
                    // server returns is what the caller opens.
                    onSaved(
                        if (pass == null) PassApi.create(ctx, title.value.trim(), description.value, price.value, gbs, sources.value.toList())
                        else PassApi.update(ctx, pass.id, title.value.trim(), description.value, price.value, gbs, sources.value.toList()),
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
                }
            }
        }, enabled = title.value.isNotBlank() && gbValue != null && gbValue > 0)
    }
}

/**
 * One pass I sell: its state and actions, then its members (the members lens) or its items of the
 * category picked, with my library's items of that category to add.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PassDetail(pass: PassApi.Pass, onBack: () -> Unit, onChanged: () -> Unit, onEdit: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is null until the first roster loads, and the list treats that as empty.
    val members = remember { mutableStateOf<List<PassApi.Member>?>(null) }
    val items = remember { mutableStateOf(emptyList<PassApi.Item>()) }
    val library = remember { mutableStateOf(emptyList<PassApi.Item>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The member whose GB limit dialog is open, or null when it is closed.
    val limitFor = remember { mutableStateOf<PassApi.Member?>(null) }
    val adding = remember { mutableStateOf(false) }
    val listing = remember { mutableStateOf(false) }
    // Null selects the members lens. Any category switches to that category's items.
    val cat = remember { mutableStateOf<PassCat?>(null) }
    // Bumped after each add or remove so the items effect fetches the pass's items again.
    val itemsVersion = remember { mutableIntStateOf(0) }
    val adult = cat.value == PassCat.Adult
    // Loaded once per pass, so later roster changes arrive only through `roster`.
    LaunchedEffect(pass.id) { runCatching { PassApi.members(ctx, pass.id) }.onSuccess { members.value = it }.onFailure { error.value = it.message } }
    // Keyed on the adult flag rather than the category. Switching among Songs, Movies, Series and
    // Anime reuses the fetched lists and only filters them below.
    LaunchedEffect(pass.id, adult, itemsVersion.intValue) {
        try {
            items.value = PassApi.items(ctx, pass.id, adult)
            library.value = libraryItems(ctx, adult)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message
        }
    }
    // On success this clears the error and calls `onChanged`, so the parent reloads and hands down
    // the updated pass.
    fun act(call: suspend () -> Unit) = scope.launch {
        try {
            call(); error.value = null; onChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: ctx.getString(R.string.mobile_saveFailed)
        }
    }
    // The item call and the version bump run inside `act`. The bump happens only after the call
    // succeeds, because a failure jumps to the catch.
    fun pin(kind: String, targets: List<String>, add: Boolean) = act {
        if (add) PassApi.addItems(ctx, pass.id, kind, targets) else PassApi.removeItems(ctx, pass.id, kind, targets)
        itemsVersion.intValue++
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        item("head") {
            HeaderIconBtn(Ink.back, onBack, contentDescription = stringResource(R.string.mobile_marketBack))
            Text(pass.title, color = C.ink, style = Txt.h3)
            // The summary shows price, member GB, open state and earnings. Earnings are satang
            // divided by 100, so 5000 satang shows as 50.00.
            Text(
                listOf("${pass.priceThb}฿", "${pass.defaultMemberGb} GB", stringResource(if (pass.open) R.string.things_passOpen else R.string.things_passClosed),
                    stringResource(R.string.mobile_passEarned) + " " + baht(pass.creatorDueSatang / 100.0)).joinToString(" · "),
                color = C.muted, style = Txt.sm,
            )
            error.value?.let { Banner(it, BannerTone.Danger) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
                SmallButton(stringResource(R.string.common_edit), onEdit)
                // This sends the opposite of the current open state. The label flips once the
                // parent's reload gives back the new pass.
                SmallButton(stringResource(if (pass.open) R.string.mobile_passClose else R.string.mobile_passReopen), { act { PassApi.setOpen(ctx, pass.id, !pass.open) } })
                SmallButton(stringResource(R.string.mobile_marketplace), { listing.value = true })
                // Goes back right after the delete succeeds. `act` then triggers the reload that
                // drops the pass from the list.
                SmallButton(stringResource(R.string.mobile_passDelete), { act { PassApi.delete(ctx, pass.id); onBack() } }, danger = true)
            }
        }
        item("cats") { FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs)) { PassCategoryChips(true, cat.value) { cat.value = it } } }
        val c = cat.value
        if (c == null) {
            // The members lens: the add-member row, then one card per member keyed with an "m"
            // prefix.
            item("add") { AddMemberItem(adding)(this) }
            items(members.value.orEmpty(), key = { "m" + it.id }) { m ->
                SectionCard { MemberCardContent(m, scope, ctx, pass, members, error, limitFor)(this) }
            }
        } else {
            // My library items of this category that are not yet in the pass. For example, if the
            // pass has songs a and b and the library has a, b and c, only c is offered.
            val inPass = items.value.filter { it.category == c.category }
            val have = inPass.map { it.id }.toSet()
            val more = library.value.filter { it.category == c.category && it.id !in have }
            // Removal uses the category's kind, so removing a Series item sends "movie".
            items(inPass, key = { "i" + it.id }) { it ->
                ListRow(it.title, subtitle = it.artist ?: it.folder, leading = { CategoryListThumb(c, adult, it)() },
                    trailing = { Text("✕", Modifier.clickable { pin(c.kind, listOf(it.id), false) }.padding(S.xs), color = C.muted, style = Txt.sm) })
            }
            // The import row appears only when there is something left to add. It pins all offered
            // items at once.
            if (more.isNotEmpty()) {
                item("import") { with(CategoryListImportRow(more, { pin(c.kind, more.map { it.id }, true) }, c)) { invoke() } }
                items(more, key = { "l" + it.id }) { it ->
                    ListRow(it.title, subtitle = it.artist ?: it.folder, leading = { CategoryListThumb(c, adult, it)() },
                        trailing = { Text("+", Modifier.clickable { pin(c.kind, listOf(it.id), true) }.padding(S.xs), color = C.blueText, style = Txt.label) })
                }
            }
        }
    }
    // The dialog closes first. `onChanged` runs only after `addMember` returns, so the parent's
    // member counts reload only when the add succeeded.
    if (adding.value) AddMemberDialog(pass, { adding.value = false }) { handle, gbs ->
        adding.value = false
        roster(scope, members, error) { PassApi.addMember(ctx, pass.id, handle, gbs).also { onChanged() } }
    }
    limitFor.value?.let { m ->
        val value = remember(m.id) { mutableStateOf(m.gbLimit.toString()) }
        AlertDialog(
            onDismissRequest = { limitFor.value = null },
            confirmButton = {
                TextButton({
                    // The dialog closes before the call. An empty or out-of-range value sends
                    // nothing.
                    limitFor.value = null
                    value.value.toIntOrNull()?.let { g -> roster(scope, members, error) { PassApi.updateMember(ctx, pass.id, m.handle, gbLimit = g) } }
                }) { Text(stringResource(R.string.common_save)) }
            },
            dismissButton = { TextButton({ limitFor.value = null }) { Text(stringResource(R.string.mobile_close)) } },
            title = { Text(stringResource(R.string.mobile_passLimit) + " · @" + m.handle) },
            text = { Field(value.value, { value.value = it.filter(Char::isDigit) }, "GB", numeric = true) },
            containerColor = C.surface,
        )
    }
    // The marketplace dialog is given the pass's id and title, and closing it clears the flag.
    if (listing.value) MarketListingDialog(pass.id, pass.title) { listing.value = false }
}

/** My library's items as pass items: songs and movies, or the private area's files. */
private suspend fun libraryItems(ctx: Context, adult: Boolean): List<PassApi.Item> =
    if (adult) MusicApi.movies(ctx, "xxx", AdultApi.headers(ctx)).map { m ->
        PassApi.Item("adult", m.id, m.title, null, null, m.year, m.durationMs, m.fileId, null)
    } else runCatching { MusicApi.library(ctx).tracks.filter { it.sharedFrom == null } }.getOrDefault(emptyList()).map { t ->
        PassApi.Item("song", t.id, t.title, t.artist, t.album, null, t.durationMs, t.fileId, t.folder)
    } + runCatching { MusicApi.movies(ctx, "", emptyMap()) }.getOrDefault(emptyList()).map { m ->
        PassApi.Item("movie", m.id, m.title, null, null, m.year, m.durationMs, m.fileId, null, m.catalogType, m.seriesId)
    }

/** A new member: a handle typed or a friend picked, and the GB they may use. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AddMemberDialog(pass: PassApi.Pass, onDismiss: () -> Unit, onAdd: (String, Int?) -> Unit) {
    val ctx = LocalContext.current
    val handle = remember { mutableStateOf("") }
    // The GB field starts at the pass's default member GB.
    val gbs = remember { mutableStateOf(pass.defaultMemberGb.toString()) }
    val friends = remember { mutableStateOf(emptyList<ChatApi.Person>()) }
    // A failed friends load leaves the chips empty and shows no error.
    LaunchedEffect(Unit) { friends.value = runCatching { ChatApi.recipients(ctx) }.getOrDefault(emptyList()) }
    // The handle is trimmed and one leading "@" is removed, so " @example " becomes "example". An
    // empty GB field is passed as null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ onAdd(handle.value.trim().removePrefix("@"), gbs.value.toIntOrNull()) }, enabled = handle.value.isNotBlank()) {
                Text(stringResource(R.string.mobile_passAddMember))
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.mobile_close)) } },
        title = { Text(stringResource(R.string.mobile_passAddMember)) },
        text = {
            androidx.compose.foundation.layout.Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                Field(handle.value, { handle.value = it }, "@handle")
                Field(gbs.value, { gbs.value = it.filter(Char::isDigit) }, "GB", numeric = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
                    // A friend's chip is shown as selected when the typed handle matches theirs
                    // exactly. The chip is labelled with the display name, or the name when there
                    // is none.
                    friends.value.forEach { f -> Chip(f.displayName ?: f.name, handle.value == f.handle) { handle.value = f.handle } }
                }
            }
        },
        containerColor = C.surface,
    )
}
