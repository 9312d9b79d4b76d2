/*
 * Renders the movie and series detail screens, plus a matching screen that looks up metadata
 * candidates for one movie. Both detail pages are lazy columns built from shared pieces: a hero
 * with backdrop and poster, a title-and-facts block, overview text, horizontal cast and crew rows,
 * and a closing source note. DetailsFinder keeps its form in remembered state. On entry it fires
 * one suggestion request that prefills the form, then re-queries on chip taps or the search
 * button. Choosing a candidate, or the clear row, returns the choice through onDone.
 */
package app.renvatia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.MovieDetailsApi
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.fieldColors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// ── 头部：背景图、按钮行、海报 ──────────────────────────────────
@Composable
private fun DetailHero(
    backdrop: String?,
    poster: String?,
    onBack: () -> Unit,
    onMore: (() -> Unit)?
) {
    // The box is fixed at 286dp and the poster is anchored to its bottom, so the poster overlaps
    // the faded lower edge of the backdrop. On a 360dp-wide screen the 16:9 backdrop is 202.5dp
    // tall, and the 162dp poster starts at 124dp.
    Box(Modifier.fillMaxWidth().height(286.dp)) {
        // C.hover stays visible as a placeholder when backdrop is null or still loading.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(C.hover)) {
            if (backdrop != null) {
                RemoteThumb(backdrop, Modifier.fillMaxSize())
            }
            // 背景图下半部渐隐到页面底色
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0.45f to C.bg.copy(alpha = 0f), 1f to C.bg)
                )
            )
        }

        // The button row is declared after the backdrop, so it draws on top of the image. More
        // appears only when onMore is non-null, and the series page passes a nullable onFind here.
        Row(Modifier.fillMaxWidth().padding(S.sm), verticalAlignment = Alignment.CenterVertically) {
            HeaderIconBtn(Ink.back, onBack)
            Spacer(Modifier.weight(1f))
            if (onMore != null) {
                HeaderIconBtn(Ink.more, onMore)
            }
        }

        // The poster is 108dp wide at 2:3, so 162dp tall. Without a poster URL, a centred 36dp
        // icon fills the slot.
        Box(
            Modifier.align(Alignment.BottomStart)
                .padding(start = S.md)
                .width(108.dp)
                .aspectRatio(2f / 3f)
                .clip(Radii.sm)
                .background(C.hover)
        ) {
            if (poster != null) {
                RemoteThumb(poster, Modifier.fillMaxSize())
            } else {
                MonoIcon(Mono.clip, Modifier.align(Alignment.Center), 36.dp)
            }
        }
    }
}

// ── 匹配器 ──────────────────────────────────────────────────────
@Composable
fun DetailsFinder(
    m: MusicApi.Movie,
    onBack: () -> Unit,
    onDone: (MovieDetailsApi.Candidate?) -> Unit
) {
    // Routes system back to the same onBack used by the header arrow.
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // kind stays null until the first suggestion fills it in. After that, the chips set it to
    // "movie" or "tv".
    var kind by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var yearText by remember { mutableStateOf("") }
    // readAs is the summary of how the backend read the item, and only the first search sets it.
    // Later searches leave it unchanged.
    var readAs by remember { mutableStateOf<String?>(null) }
    var parsed by remember { mutableStateOf<MovieDetailsApi.Suggestion?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null value means no response has arrived yet. An empty list means a search finished with
    // no hits, and only that case shows the empty message.
    var found by remember { mutableStateOf<List<MovieDetailsApi.Candidate>?>(null) }
    // Counts requests, so only the newest one's response is applied.
    var seq by remember { mutableStateOf(0) }

    // 第一遍按后端建议回填表单；之后按表单内容重新搜索。取消不算失败，照常抛出
    fun search(first: Boolean = false) {
        // busy and error are set before the coroutine starts, so the loading line appears and any
        // old error clears on the same frame as the tap. Each call launches its own coroutine
        // without cancelling earlier ones, and only the newest request's response is applied.
        seq += 1
        val mine = seq
        busy = true
        error = null
        scope.launch {
            // Wrapping the call in Result sends success and failure through one path below, so
            // busy is reset either way.
            val result = try {
                Result.success(
                    if (first) MovieDetailsApi.suggest(ctx, m.id)
                    else MovieDetailsApi.suggest(
                        ctx, m.id, kind, query, yearText.toIntOrNull(),
                        yearText.isBlank()
                    )
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends when the remembered scope is
                // cancelled. In that case busy is not reset.
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            if (mine != seq) return@launch
            result.onSuccess { s ->
                if (first) {
                    kind = s.kind
                    query = s.query
                    yearText = s.year?.toString() ?: ""
                    parsed = s
                    // For query "Dark", year 2017, season 1 and episode 3, this gives "Dark · 2017
                    // · S01E03". The SxxEyy part needs both season and episode, and a missing year
                    // is just dropped.
                    readAs = listOfNotNull(
                        s.query,
                        s.year?.toString(),
                        if (s.season != null && s.episode != null) {
                            "S%02dE%02d".format(s.season, s.episode)
                        } else null
                    ).joinToString(" · ")
                }
                // Every successful response replaces the candidate list, including the first one.
                found = s.candidates
            }
            // On failure, the previous candidates stay on screen and the exception message becomes
            // the error text. A null message falls back to the exception's description.
            result.exceptionOrNull()?.let { error = it.message ?: it.toString() }
            busy = false
        }
    }
    // Keyed on the movie id, so the prefill search runs once per movie. It launches in the
    // remembered scope, so a new id does not cancel a request still in flight.
    LaunchedEffect(m.id) { search(first = true) }

    Column(
        Modifier.fillMaxSize().background(C.bg).testTag("details-finder")
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HeaderIconBtn(Ink.back, onBack)
            Text(
                stringResource(R.string.mobile_mdFind),
                Modifier.weight(1f).padding(horizontal = S.xs),
                color = C.ink, style = Txt.h3
            )
        }
        Column(
            Modifier.padding(horizontal = S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            // Only appears after the first search has succeeded.
            readAs?.let {
                Text(
                    stringResource(R.string.mobile_mdReadAs, it),
                    color = C.muted, style = Txt.xs
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                // Tapping a chip sets the kind and searches at once with the current query and
                // year.
                Chip(
                    stringResource(R.string.mobile_mdKindMovie),
                    kind == "movie",
                    { kind = "movie"; search() }
                )
                Chip(
                    stringResource(R.string.mobile_mdKindSeries),
                    kind == "tv",
                    { kind = "tv"; search() }
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Typing does not search. Input is capped at 200 characters, and a request is sent
                // only via a chip or the search button.
                OutlinedTextField(
                    query, { query = it.take(200) },
                    Modifier.weight(1f).testTag("details-query"),
                    textStyle = Txt.body,
                    singleLine = true,
                    colors = fieldColors()
                )
                // Only digits are kept, then the first four. Typing "20a17x" yields "2017", and
                // pasting "199912" yields "1999".
                OutlinedTextField(
                    yearText, { yearText = it.filter(Char::isDigit).take(4) },
                    Modifier.width(92.dp),
                    textStyle = Txt.body,
                    label = { Text(stringResource(R.string.mobile_mdYear)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = fieldColors()
                )
                HeaderIconBtn(Ink.search, { search() })
            }

            error?.let { Text(it, color = C.redText, style = Txt.xs) }
            // The loading line shows alongside any earlier results, which stay visible until the
            // new response replaces them.
            if (busy) Text(stringResource(R.string.common_loading),
                color = C.muted, style = Txt.xs)
        }

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = S.md, top = S.sm, end = S.md, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            val got = found
            // The empty message shows only after a finished search returned zero items and no
            // other search is running. Before the first response nothing is shown.
            if (got != null && got.isEmpty() && !busy) {
                item {
                    Text(
                        stringResource(R.string.mobile_mdEmpty),
                        Modifier.padding(vertical = S.md),
                        color = C.textMid, style = Txt.body
                    )
                }
            }
            // The key joins kind and tmdbId, so a movie and a series with the same id get distinct
            // keys. Tapping a row returns that candidate to the caller.
            items(got ?: emptyList(), key = { it.kind + it.tmdbId }) { c ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(onClick = { onDone(c) })
                        .padding(vertical = S.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        Modifier.weight(1f).padding(start = S.md),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(c.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            color = C.ink, style = Txt.body, fontWeight = FontWeight.Medium)
                        // The meta line joins year, kind and the rating to one decimal with a
                        // star, for example "2017 · tv · ★ 8.0". Null parts are skipped.
                        Text(
                            listOfNotNull(
                                c.year, c.kind,
                                c.rating?.let { "\u2605 %.1f".format(it) }
                            ).joinToString(" \u00b7 "),
                            color = C.muted, style = Txt.xs
                        )
                        // Falls back to the original title when the overview is blank.
                        Text(c.overview.orEmpty().ifBlank { c.originalTitle.orEmpty() },
                            Modifier.padding(top = 2.dp),
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                            color = C.textMid, style = Txt.xs)
                    }
                }
            }
            // 已有详情时，末尾给出清除项
            if (m.hasDetails) item {
                // Passing null through onDone tells the caller to drop the existing match, as
                // opposed to choosing a candidate.
                Text(
                    stringResource(R.string.mobile_mdClear),
                    Modifier.clickable { onDone(null) }.padding(vertical = S.md),
                    color = C.redText, style = Txt.xs
                )
            }
        }
    }
}

// ── 标题 + 事实 + 评分胶囊 ──────────────────────────────────────
@Composable
private fun Facts(title: String, subtitle: String?, meta: List<String>, ratings: List<String>) {
    // Each optional part is skipped when absent. Subtitle needs a non-null value, and meta and
    // ratings need at least one entry. The movie page passes its genres as the ratings pills.
    Column(Modifier.padding(horizontal = S.md),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, color = C.ink, style = Txt.h2, fontWeight = FontWeight.Bold)
        subtitle?.let {
            Text(it, color = C.muted, style = Txt.sm)
        }
        if (meta.isNotEmpty()) {
            Text(meta.joinToString(" · "), color = C.textMid, style = Txt.sm)
        }
        if (ratings.isNotEmpty()) {
            // The pills scroll sideways, so a long list does not wrap or squeeze.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
                for (r in ratings) Text(
                    r,
                    Modifier.clip(Radii.round).background(C.hover)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = C.ink, style = Txt.xs
                )
            }
        }
    }
}

// ── 电影详情页 ──────────────────────────────────────────────────
@Composable
fun MovieDetailPage(
    m: MusicApi.Movie,
    onBack: () -> Unit,
    onPlay: () -> Unit,
    onMenu: () -> Unit,
    onFind: () -> Unit
) {
    BackHandler(onBack = onBack)
    // An unknown duration is treated as zero, so the clock shows "0:00" rather than being hidden.
    val dur = m.durationMs ?: 0L
    LazyColumn(
        Modifier.fillMaxSize().background(C.bg).testTag("movie-detail"),
        contentPadding = PaddingValues(bottom = 96.dp)
    ) {
        item { DetailHero(m.backdropUrl, m.posterUrl, onBack, onMenu) }
        item { Facts(m.title, m.originalTitle, listOfNotNull(m.year?.toString()), m.genres) }
        // Play or Resume, with Find (Change once matched) beside it and the progress under them.
        item { with(MovieDetailPlayButtons(m, dur, onPlay, onFind)) { invoke() } }
        // The no-match hint and the source note are mutually exclusive, both decided by
        // hasDetails.
        if (!m.hasDetails) item {
            Text(
                stringResource(R.string.mobile_mdNoMatch),
                Modifier.padding(horizontal = S.md),
                color = C.muted, style = Txt.xs
            )
        }
        item { Overview(m.tagline, m.synopsis) }
        item { People(stringResource(R.string.mobile_mdCast), m.cast) }
        item { People(stringResource(R.string.mobile_mdCrew), m.crew) }
        if (m.hasDetails) item { TmdbNote() }
    }
}

// ── 标语 + 简介；空白的不显示 ───────────────────────────────────
@Composable
private fun Overview(tagline: String?, overview: String?) {
    Column(
        Modifier.padding(horizontal = S.md, vertical = S.sm),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Null or whitespace-only taglines and overviews are dropped, so an item with neither
        // still leaves only the column padding.
        tagline?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = C.textMid, style = Txt.sm, fontWeight = FontWeight.SemiBold)
        }
        overview?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = C.ink, style = Txt.body)
        }
    }
}

// ── 演职人员横排；没有人就整段不显示 ────────────────────────────
@Composable
private fun People(title: String, people: List<MusicApi.Person>) {
    // The early return emits nothing, so an empty list leaves no orphan header.
    if (people.isEmpty()) return
    Text(
        title,
        Modifier.padding(start = S.md, top = S.md, bottom = S.xs),
        color = C.ink, style = Txt.label
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = S.md),
        horizontalArrangement = Arrangement.spacedBy(S.sm)
    ) {
        // The key concatenates name and role, and a null role adds the text "null" to it.
        items(people, key = { it.name + it.role }) { p ->
            Column(Modifier.width(96.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = C.ink, style = Txt.xs)
                p.role?.let {
                    Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = C.muted, style = Txt.xs)
                }
            }
        }
    }
}

// ── 剧集详情页 ──────────────────────────────────────────────────
@Composable
fun SeriesDetailPage(
    s: MusicApi.Series,
    episodes: List<MusicApi.Movie>,
    onBack: () -> Unit,
    onPlay: (MusicApi.Movie) -> Unit,
    onMenu: (MusicApi.Movie) -> Unit,
    onFind: (() -> Unit)? = null
) {
    BackHandler(onBack = onBack)
    // Chips list only distinct season numbers that actually occur, ascending. Episodes without a
    // season add no chip.
    val seasons = episodes.mapNotNull { it.season }.distinct().sorted()
    // 默认选第一个正数季，没有就取第一季，再没有就是 1
    var season by rememberSaveable(s.id) {
        mutableStateOf(seasons.firstOrNull { it > 0 } ?: seasons.firstOrNull() ?: 1)
    }
    // 没有季号的集算作第 1 季
    val shown = episodes.filter { (it.season ?: 1) == season }.sortedBy { it.episode ?: 0 }
    // Here a missing season sorts as 0, before season 1. This ordering only decides which episode
    // is offered as next.
    val ordered = episodes.sortedWith(compareBy<MusicApi.Movie>({ it.season ?: 0 }, { it.episode ?: 0 }))
    // 第一个有续播进度的集，否则按顺序第一集
    val next = ordered.firstOrNull { it.resumeMs > 0L } ?: ordered.firstOrNull()

    LazyColumn(
        Modifier.fillMaxSize().background(C.bg).testTag("series-detail"),
        contentPadding = PaddingValues(bottom = 96.dp)
    ) {
        item { DetailHero(s.backdropUrl, s.posterUrl, onBack, onFind) }
        // Adds a note naming who shared the series, only when sharedFrom is set.
        s.sharedFrom?.let { from ->
            item {
                Text(
                    stringResource(R.string.mobile_mdSharedFrom, from),
                    Modifier.padding(horizontal = S.md),
                    color = C.muted, style = Txt.xs
                )
            }
        }
        item {
            Facts(
                s.title, s.originalTitle,
                listOfNotNull(s.year?.toString(), stringResource(R.string.mobile_mdEpisodes, episodes.size)),
                s.genres
            )
        }
        // Plays or resumes the chosen episode.
        if (next != null) item { PlayEpisodeButton(next, onPlay)(this) }
        item { Overview(s.tagline, s.overview) }
        item { People(stringResource(R.string.mobile_mdCast), s.cast) }
        item { People(stringResource(R.string.mobile_mdCrew), s.crew) }
        item {
            Row(
                Modifier.horizontalScroll(rememberScrollState())
                    .padding(horizontal = S.md, vertical = S.sm),
                horizontalArrangement = Arrangement.spacedBy(S.xs)
            ) {
                // Selecting a chip only changes which episodes are listed below. It does not touch
                // the next-episode row.
                for (n in seasons) Chip(
                    stringResource(R.string.mobile_mdSeason, n),
                    n == season,
                    { season = n }
                )
            }
        }
        // Episode ids key the rows. Tapping a row plays that episode, and the trailing button
        // opens its menu.
        val rows = SeriesEpisodeItem(shown, onPlay, onMenu, s)
        items(shown.size, key = { shown[it].id }) { i -> with(rows) { Content(i) } }
        // Unlike the movie page, the series page always ends with the source note.
        item { TmdbNote() }
    }
}

/**
 * Milliseconds are truncated to whole seconds. Under an hour, the minutes are not wrapped: 754000
 * gives "12:34" and 3661000 gives "1:01:01".
 */
internal fun clockOf(ms: Long): String {
    val s = ms / 1000
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return if (s >= 3600) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(s / 60, sec)
}

/** 有集号时显示集号，否则退回标题。 */
@Composable
internal fun episodeLabel(m: MusicApi.Movie): String =
    if (m.episode != null) stringResource(R.string.mobile_mdEpisode, m.episode.toString()) else m.title

// ── 底部说明 ────────────────────────────────────────────────────
@Composable
private fun TmdbNote() {
    // Shared footer crediting the metadata source, used by both detail pages.
    Text(
        stringResource(R.string.mobile_mdFrom),
        Modifier.padding(S.md),
        color = C.muted, style = Txt.xs
    )
}
