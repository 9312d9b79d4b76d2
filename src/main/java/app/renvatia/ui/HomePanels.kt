/*
 * Home › Day's Weather and Market panels, and what the market watchlist editor
 * (MarketEditorContent) is built from: the entries' labels, the symbol search, the currency pairs,
 * the presets, and adding and saving. Each panel loads its own data (DayApi) when it is shown.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.DayApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.FullScreenLayer
import app.renvatia.ui.kit.GameLoading
import app.renvatia.ui.kit.KeyValue
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.fieldColors
import app.renvatia.widget.TodayWidget
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Today's weather by the hour where I am (the server's place for me when no fix is known):
 *  temperature, feel, rain chance, wind and the air's PM2.5 and AQI. */
@Composable
fun DayWeatherPanel(modifier: Modifier = Modifier) {
    // Runs once when the panel first enters composition, so the weather is fetched a single time
    // for as long as the panel stays shown.
    val ctx = LocalContext.current
    var weather by remember { mutableStateOf<DayApi.Weather?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            weather = DayApi.weather(ctx, null, null)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Any failure other than cancellation becomes a user-facing message, and the banner
            // shows it above the panel.
            error = errUser(t)
        }
    }
    Column(modifier.testTag("home-weather"), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        error?.let { Banner(it, BannerTone.Danger) }
        // While there is no weather and no error, a loading indicator is drawn. Once an error is
        // set, the column stops after the banner, so neither a spinner nor a card appears.
        val w = weather ?: run { if (error == null) GameLoading(); return@Column }
        val word = TodayWidget()
        SectionCard(Modifier.fillMaxWidth(), stringResource(R.string.mobile_dayWeather)) {
            // The hour list drives the rows, and its index picks the matching value from every
            // other list. A list that is shorter than hours gives null there, which shows as a
            // dash or drops that part.
            w.hours.forEachIndexed { i, hour ->
                Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    // Only the last five characters of the hour string are kept, so a value ending
                    // in "T14:00" shows as 14:00.
                    Text(hour.takeLast(5), Modifier.width(48.dp), color = C.muted, style = Txt.mono)
                    // Rounded to a whole degree with the default locale, so 21.6 shows as 22°.
                    Text(w.temperature.getOrNull(i)?.let { "%.0f°".format(it) } ?: "—", Modifier.width(44.dp),
                        color = C.ink, style = Txt.sm, fontWeight = FontWeight.Bold)
                    Text(word.weatherWord(ctx, w.weatherCode.getOrNull(i)), Modifier.weight(1f), color = C.ink, style = Txt.sm, maxLines = 1)
                    // Missing values are dropped before joining. For example, a rain chance of 40
                    // and a wind of 12.3 with no air data give "☂ 40% · 12 km/h".
                    Text(listOfNotNull(
                        w.rainChance.getOrNull(i)?.let { "☂ %.0f%%".format(it) },
                        w.wind.getOrNull(i)?.let { "%.0f km/h".format(it) },
                        w.pm25.getOrNull(i)?.let { "PM2.5 %.0f".format(it) },
                        w.aqi.getOrNull(i)?.let { "AQI %.0f".format(it) },
                    ).joinToString(" · "), color = C.muted, style = Txt.xs, maxLines = 1)
                }
            }
        }
    }
}

/** My watchlist's quotes with their change, by section; Edit opens the watchlist editor. */
@Composable
fun MarketPanel(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    var market by remember { mutableStateOf<DayApi.Market?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    // Acts as a reload counter. Raising it restarts the LaunchedEffect below, which fetches the
    // market again.
    var loaded by remember { mutableIntStateOf(0) }
    LaunchedEffect(loaded) {
        try {
            // The error is cleared only on success. A failed reload keeps the last market, so the
            // old quotes stay visible under the banner.
            market = DayApi.market(ctx); error = null
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            error = errUser(t)
        }
    }
    Column(modifier.testTag("home-market"), verticalArrangement = Arrangement.spacedBy(S.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.mobile_dayMarket), Modifier.weight(1f), color = C.ink, style = Txt.h3)
            SmallButton(stringResource(R.string.common_edit), { editing = true }, icon = Ink.edit)
        }
        error?.let { Banner(it, BannerTone.Danger) }
        // Same rule as the weather panel: a spinner shows only while there is neither data nor an
        // error.
        val m = market ?: run { if (error == null) GameLoading(); return@Column }
        m.sections.forEach { section ->
            SectionCard(Modifier.fillMaxWidth(), section.key) {
                section.items.forEach { item ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = S.md, vertical = S.xs), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                        Text(item.flag ?: "·", style = Txt.body)
                        Column(Modifier.weight(1f)) {
                            Text(item.label, color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            item.sub?.let { Text(it, color = C.muted, style = Txt.xs, maxLines = 1) }
                        }
                        // Thousands are grouped and two decimals kept, with the currency code
                        // added when one is known. For example, 1234.5 with a code of XYZ shows as
                        // "1,234.50 XYZ".
                        Text(item.value?.let { "%,.2f".format(it) + (item.currency?.let { c -> " $c" } ?: "") } ?: "—",
                            color = C.ink, style = Txt.mono)
                        val pct = item.changePct
                        // The sign is always shown: -1.234 gives "-1.23%" and 0.5 gives "+0.50%".
                        // A null change leaves the fixed-width slot empty.
                        Text(pct?.let { "%+.2f%%".format(it) } ?: "", Modifier.width(64.dp),
                            color = if ((pct ?: 0.0) < 0) C.redText else C.greenText, style = Txt.xs)
                    }
                }
            }
        }
        // fetchedAt is read as epoch milliseconds and shown as a time of day in the device's own
        // zone.
        Text(Instant.ofEpochMilli(m.fetchedAt).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
            color = C.muted, style = Txt.xs)
    }
    // Dismissing only closes the editor. A save closes it and also bumps loaded, so the panel
    // fetches the market again.
    if (editing) MarketEditor({ editing = false }) { editing = false; loaded++ }
}

/** The watchlist editor over the screen: loads the list, then MarketEditorContent edits it. */
@Composable
private fun MarketEditor(onDismiss: () -> Unit, onSaved: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These holders are created here and passed to MarketEditorContent, which reads and writes
    // them. They live only while the editor is shown.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val entries = remember { mutableStateOf<List<DayApi.Watch>?>(null) }
    // The editor opens on the "stocks" tab.
    val tab = remember { mutableStateOf("stocks") }
    val currencies = remember { mutableStateOf<List<DayApi.Watch>?>(null) }
    LaunchedEffect(Unit) {
        // Loads the watchlist once. On failure only the error is set, so entries and currencies
        // stay null.
        runCatching { DayApi.watch(ctx) }.onSuccess { list ->
            entries.value = list.entries
            // Builds every ordered pair of two different currencies. For currencies A, B and C
            // that is six pairs: A/B, A/C, B/A, B/C, C/A and C/B.
            currencies.value = list.currencies.flatMap { a -> list.currencies.filter { it != a }.map { b -> DayApi.Watch.Fx(a, b) } }
        }.onFailure { error.value = errUser(it) }
    }
    FullScreenLayer(onDismiss) {
        MarketEditorContent(onDismiss, scope, ctx, onSaved, busy, error, entries, tab, currencies).Content()
    }
}

/** An entry's flag or sign. */
internal fun flagOf(w: DayApi.Watch): String = when (w) {
    // Ptt and GoldThai are single objects matched by equality. A Quote uses its own flag, or a
    // fixed sign when it has none.
    DayApi.Watch.Ptt -> "⛽"
    DayApi.Watch.GoldThai -> "\uD83C\uDDF9\uD83C\uDDED"
    is DayApi.Watch.Quote -> w.flag ?: "\uD83D\uDCC8"
    is DayApi.Watch.Fx -> "\uD83D\uDCB1"
}

/**
 * The title an entry shows. A quote with a blank name falls back to its symbol, and a pair shows
 * as "base/quote".
 */
@Composable
internal fun titleOf(w: DayApi.Watch): String = when (w) {
    DayApi.Watch.Ptt -> stringResource(R.string.mobile_mkPtt)
    DayApi.Watch.GoldThai -> stringResource(R.string.mobile_mkGoldBaht)
    is DayApi.Watch.Quote -> w.name.ifBlank { w.symbol }
    is DayApi.Watch.Fx -> "${w.base}/${w.quote}"
}

/**
 * Only quotes have a subtitle: the symbol and sub joined by " · ", with sub dropped when it is
 * null. Every other kind gives null.
 */
internal fun subOf(w: DayApi.Watch): String? = (w as? DayApi.Watch.Quote)?.let { q -> listOfNotNull(q.symbol, q.sub).joinToString(" · ") }

/** A small icon button of the editor's rows. */
@Composable
internal fun SmallIcon(icon: ImageVector, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, taps are ignored and the icon is dimmed to 40% of the muted tone.
    Box(Modifier.size(36.dp).clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(18.dp), tint = if (enabled) C.iconTone else C.muted.copy(alpha = 0.4f))
    }
}

/** Adds [w] to the list unless it is there already. */
internal fun add(entries: MutableState<List<DayApi.Watch>?>, w: DayApi.Watch) {
    // A null list counts as empty, so the first add creates the list. Equality on the entry
    // decides what counts as a duplicate.
    val cur = entries.value.orEmpty()
    if (w !in cur) entries.value = cur + w
}

/** Saves the list (or, with [resetToDefault], goes back to the default one); the server's list
 *  comes back into [entries]. */
internal fun save(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, ctx: Context,
    entries: MutableState<List<DayApi.Watch>?>, onSaved: () -> Unit, resetToDefault: Boolean = false,
) {
    // busy and error are set before the coroutine starts, so the UI reflects the save in the same
    // frame as the tap.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // Both calls return the list as the server holds it. Writing it back into entries
            // makes the editor show what was actually kept.
            val list = if (resetToDefault) DayApi.resetWatch(ctx) else DayApi.saveWatch(ctx, entries.value.orEmpty())
            entries.value = list.entries
            // Called only after a save succeeds; a failure leaves the editor open with its error.
            onSaved()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into an error message, so a cancelled
            // scope ends quietly.
            throw e
        } catch (t: Throwable) {
            error.value = errUser(t)
        } finally {
            // Clears busy whether the save succeeds, fails or is cancelled.
            busy.value = false
        }
    }
}

/** Searches symbols of the [group] tab; a hit not in the list yet is added with a tap. */
@Composable
internal fun SymbolSearch(group: String, current: List<DayApi.Watch>, onAdd: (DayApi.Watch) -> Unit) {
    val ctx = LocalContext.current
    var q by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<DayApi.SymbolHit>>(emptyList()) }
    // Keyed on the query and the tab. Each keystroke cancels the pending run, so together with the
    // delay below only a query left alone for 300 ms reaches the server.
    LaunchedEffect(q, group) {
        // A blank query clears the hits without making a request.
        if (q.isBlank()) { hits = emptyList(); return@LaunchedEffect }
        delay(300)
        // A failed search yields no hits. Hits from other groups are dropped, so only the open
        // tab's kind is offered.
        hits = runCatching { DayApi.searchSymbols(ctx, q.trim()) }.getOrDefault(emptyList()).filter { it.group == group }
    }
    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().testTag("market-search"), singleLine = true,
        placeholder = { Text("AAPL, BTC…") }, colors = fieldColors())
    hits.forEach { h ->
        val w = DayApi.Watch.Quote(h.group, h.symbol, h.name, h.exchange, h.flag)
        // A hit counts as already added when any quote in the list has the same symbol, whatever
        // its group or name.
        PresetRow(h.flag, "${h.symbol} · ${h.name}", current.any { it is DayApi.Watch.Quote && it.symbol == h.symbol }) { onAdd(w) }
    }
}

/** The currency pairs not in the list yet. */
@Composable
internal fun PairPicker(pairs: List<DayApi.Watch>?, current: List<DayApi.Watch>, onAdd: (DayApi.Watch) -> Unit) {
    // A null list means the pairs are not loaded yet, or failed to load, and is drawn as loading.
    if (pairs == null) { GameLoading(); return }
    // Membership uses equality, so a pair shows as added only when that exact base and quote order
    // is in the list.
    pairs.forEach { p -> PresetRow(flagOf(p), titleOf(p), p in current) { onAdd(p) } }
}

/** A row to add one thing; shown ticked once it is in the list. */
@Composable
internal fun PresetRow(flag: String, label: String, added: Boolean, onClick: () -> Unit) {
    // An added row takes no taps, so the same entry is not offered twice; add also skips
    // duplicates on its own.
    Row(Modifier.fillMaxWidth().clickable(enabled = !added, onClick = onClick).padding(vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
        Text(flag, style = Txt.body)
        Text(label, Modifier.weight(1f), color = C.ink, style = Txt.sm, maxLines = 1)
        Text(if (added) "✓" else "+", color = if (added) C.green else C.blueText, style = Txt.h3)
    }
}
