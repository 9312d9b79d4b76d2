/*
 * Renders a clips section: a two-tab switcher between photos and clips, and a grid of vertical
 * clip thumbnails under a header with totals, play-all and upload actions, and a visibility
 * filter. StoriesTabs is stateless: the caller owns the active tab string, and taps report the id
 * "photos" or "shorts". ShortsGrid keeps only the filter index as local state. Selection belongs
 * to the caller, arrives as `selected`, and every change goes back through onToggle. Opening
 * always passes the currently filtered list together with a start index into it. vlogClock (clip
 * durations read as a stopwatch, rounded down) and compact format the durations and view counts
 * used in both the header and the tiles.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.StoriesApi
import app.renvatia.ui.kit.chunky
import coil.compose.AsyncImage

/** Tab row: Photos | Clips. */
@Composable
fun StoriesTabs(
    tab: String,
    onSelect: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each entry pairs a tab id with an icon and a label string. The destructuring drops
            // the icon, and the icon that is drawn is chosen again by id below.
            listOf(
                Triple("photos", Ink.public, R.string.stories_photos),
                Triple("shorts", Ink.play, R.string.nav_clips),
            ).forEach { (id, _, label) ->
                val active = tab == id
                // weight(1f) splits the row evenly, so each tab and its underline get half the
                // width, and the whole column is the tap target.
                Column(
                    Modifier.weight(1f).clickable { onSelect(id) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        Modifier.padding(vertical = S.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Any id other than "photos" gets the slideshow icon.
                        Icon(
                            if (id == "photos") Ink.grid else Ink.slideshow, null,
                            tint = if (active) C.ink else C.muted,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            stringResource(label),
                            color = if (active) C.ink else C.muted,
                            style = Txt.sm,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                    // The underline is drawn transparent on the inactive tab, so both tabs keep
                    // the same height and their labels stay level.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(if (active) C.ink else Color.Transparent),
                    )
                }
            }
        }
        // A 1dp divider spans the full width beneath both underlines.
        Box(Modifier.fillMaxWidth().height(1.dp).background(C.border))
    }
}

/** Compact view counts (2.4K) for tight grid badges. */
fun compact(n: Int): String = when {
    // From a million up, one decimal is kept unless it is zero. For example, 1_230_000 gives
    // "1.2M", and 1_000_000 gives "1.0M", which is trimmed to "1M".
    n >= 1_000_000 -> "${"%.1f".format(n / 1_000_000.0)}M".replace(".0M", "M")
    // From 10_000 up, integer division truncates with no decimal, so 15_999 shows "15K".
    n >= 10_000 -> "${n / 1000}K"
    // Between 1_000 and 9_999, one decimal is shown: 2_400 gives "2.4K", and 1_000 is trimmed from
    // "1.0K" to "1K".
    n >= 1_000 -> "${"%.1f".format(n / 1000.0)}K".replace(".0K", "K")
    else -> n.toString()
}

/** A single pill action — 44dp capsule that flips between outlined and filled. */
@Composable
private fun PillButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A 44dp height with a 22dp corner gives fully round ends. The active fill drops to 40% alpha
    // when disabled, while the inactive fill stays on the surface colour either way. The same
    // `enabled` flag goes to clickable, so a disabled pill ignores taps.
    Row(
        modifier
            .height(44.dp)
            .chunky(
                22.dp,
                if (active) C.press.copy(alpha = if (enabled) 1f else 0.4f) else C.surface,
                if (active) C.pressEdge else C.edge,
                3.dp,
                if (active) null else C.border,
                enabled,
            )
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the label share one tint, switching to the on-press colour when the pill is
        // filled.
        Icon(
            icon, null,
            tint = if (active) C.onPress else C.ink,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            color = if (active) C.onPress else C.ink,
            style = Txt.sm,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Grid of vertical clips, shown as thumbnails. Tap opens the clip list at that
 *  tile; long-press toggles selection, and while anything is selected a tap
 *  toggles too. */
@Composable
fun ShortsGrid(
    shorts: List<StoriesApi.Short>,
    selected: Set<String>,
    canEdit: Boolean,
    onOpen: (List<StoriesApi.Short>, Int) -> Unit,
    onToggle: (String) -> Unit,
    onUpload: () -> Unit,
) {
    // The same gap spaces both rows and columns, so the tiles form an even hairline lattice.
    val gap = 1.5.dp
    // The filter is held with remember, so it survives recomposition but resets to "all" if the
    // grid leaves composition.
    var filter by remember { mutableStateOf(0) } // 0 all — 1 published — 2 private

    // Recomputed on every recomposition. Any visibility other than exactly "public" counts as
    // private.
    val visible = when (filter) {
        1 -> shorts.filter { it.visibility == "public" }
        2 -> shorts.filter { it.visibility != "public" }
        else -> shorts
    }

    // The header totals read the full list rather than `visible`, so they stay fixed when the
    // filter changes. Clips with no duration add zero.
    val totalMs = shorts.sumOf { it.durationMs ?: 0L }
    val publicCount = shorts.count { it.visibility == "public" }
    val views = shorts.sumOf { it.views }

    // Adaptive columns inside a workspace presentation, three fixed columns otherwise.
    LazyVerticalGrid(
        columns = if (LocalWorkspacePresentation.current != null) {
            // Columns are at least 150dp wide, and their number grows with the available width.
            GridCells.Adaptive(minSize = 150.dp)
        } else {
            GridCells.Fixed(3)
        },
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        /** One full-width header cell: counts, actions and the visibility filter. */
        item(key = "head", span = { GridItemSpan(maxLineSpan) }) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S.lg)
                .padding(top = S.sm, bottom = S.md),
        ) {
            // The reel count, big.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "${shorts.size}",
                    color = C.ink,
                    style = Txt.h1,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(S.sm))
                Column(Modifier.padding(bottom = 4.dp)) {
                    Text(
                        stringResource(R.string.nav_clips),
                        color = C.ink,
                        style = Txt.sm,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Three localized pieces are joined with middle dots: total running time via
                    // vlogClock, the public count, and compact total views.
                    Text(
                        "${stringResource(R.string.mobile_shTotal, vlogClock(totalMs))}  ·  " +
                            "${stringResource(R.string.mobile_shPublicCount, publicCount.toString())}" +
                            "  ·  ${stringResource(R.string.mobile_shViews, compact(views))}",
                        color = C.muted,
                        style = Txt.xs,
                    )
                }
            }

            Spacer(Modifier.height(S.md))
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                // Play all always renders filled. It starts the filtered list at index 0 and is
                // disabled when the filter leaves nothing, so onOpen never receives an empty list
                // from here.
                PillButton(
                    Ink.play, stringResource(R.string.mobile_shPlayAll), true,
                    onClick = { onOpen(visible, 0) },
                    enabled = visible.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                )
                PillButton(
                    Ink.add, stringResource(R.string.mobile_shUpload), false,
                    onClick = onUpload,
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(S.md))
            // forEachIndexed turns the list position into the filter value, so this order must
            // match the 0, 1, 2 cases in `visible`.
            Row(horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                listOf(
                    R.string.mobile_shAll,
                    R.string.mobile_published,
                    R.string.mobile_shPrivate,
                ).forEachIndexed { id, label ->
                    val active = filter == id
                    Text(
                        stringResource(label),
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (active) C.blue else C.surface)
                            .border(1.dp, if (active) C.blue else C.border, CircleShape)
                            .clickable { filter = id }
                            .padding(horizontal = S.md, vertical = 6.dp),
                        color = if (active) C.onAccent else C.ink,
                        style = Txt.xs,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        }

        // Placeholder tiles while an editable reel is still empty.
        if (canEdit && shorts.isEmpty()) {
            // Nine placeholders fill three rows of three columns. The check reads the full list,
            // so a filter that matches nothing in a non-empty reel shows only the header.
            items(9) { ShortsFramePlaceholder() }
        }

        // Tiles are keyed by clip id so they keep their identity when the filter reshuffles them.
        // Ids must be unique within `visible`, because a lazy grid rejects duplicate keys.
        items(visible.size, key = { visible[it].id }) { index ->
            val s = visible[index]
            val isSel = s.id in selected

            // Tiles are 9:16. The raised background shows while the image loads and stays visible
            // when there is no thumbnail.
            Box(
                Modifier
                    .aspectRatio(9f / 16f)
                    .background(C.raise)
                    // Tap plays, long-press selects; while selecting, a tap toggles.
                    .combinedClickable(
                        onLongClick = { onToggle(s.id) },
                        onClick = {
                            if (selected.isNotEmpty()) onToggle(s.id) else onOpen(visible, index)
                        },
                    ),
            ) {
                // With no thumbnail URL the tile stays a plain raised block, but its stats and
                // markers are still drawn.
                if (s.thumbUrl != null) {
                    AsyncImage(
                        model = s.thumbUrl,
                        contentDescription = s.caption,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }

                // Bottom scrim keeps the stat row legible on a bright sky
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(28.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, C.navy.copy(alpha = 0.45f)))),
                )

                // Views · duration, bottom-left, shadowed for legibility.
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 6.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blurred navy shadow under the white text keeps it readable even where the
                    // scrim is faint.
                    val shadow = Txt.xs.copy(shadow = Shadow(color = C.navy.copy(alpha = 0.8f), blurRadius = 4f))
                    Icon(Ink.visibility, null, tint = C.onBlue, modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(3.dp))
                    Text(
                        compact(s.views),
                        color = C.onBlue, style = shadow, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // A missing duration leaves the right side blank, while the weighted view
                    // count still fills the rest of the row.
                    Text(s.durationMs?.let { vlogClock(it) } ?: "", color = C.onBlue, style = shadow, fontWeight = FontWeight.SemiBold)
                }

                // Globe, top-right, on public clips. Hidden while selecting, when
                // the selection dot takes that corner.
                if (s.visibility == "public" && selected.isEmpty()) {
                    // Inset 6dp into the top-right corner, the same spot the selection dot uses.
                    Icon(
                        Ink.public, null,
                        tint = C.onBlue, modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(14.dp),
                    )
                }

                // Selected: blue tint and ring
                if (isSel) {
                    // Drawn after the image and the stats, so the tint covers both and the ring
                    // frames the whole tile.
                    Box(Modifier.fillMaxSize().background(C.blue.copy(alpha = 0.25f)).border(2.dp, C.blue))
                }

                // Selection dot, shown while anything is selected.
                if (selected.isNotEmpty()) {
                    // While anything is selected, every tile shows a dot: filled blue with a check
                    // when selected, translucent and empty when not.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(if (isSel) C.blue else C.navy.copy(alpha = 0.3f))
                            .border(1.5.dp, C.onBlue, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isSel) {
                            Icon(Ink.check, null, tint = C.onBlue, modifier = Modifier.size(13.dp))
                        }
                    }
                }
            }
        }
    }
}

/** A blank 9:16 tile where a clip will stand, while the reel is empty. */
@Composable
fun ShortsFramePlaceholder() {
    Box(Modifier.aspectRatio(9f / 16f).background(C.raise).border(1.dp, C.border))
}

