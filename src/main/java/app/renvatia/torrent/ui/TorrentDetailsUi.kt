/*
 * Compose building blocks for torrent screens: grids and rows of action buttons, file and status
 * cards, and a labelled switch row. Every button goes through TorrentButton, which unpacks a
 * TorrentAction into SmallButton, so each layout only decides weights. Rows share width by weight.
 * Empty slots are filled with weighted Spacers, so buttons keep the same width whether or not a
 * neighbour exists. Progress values are clamped to 0..1 before they reach an indicator or a
 * percentage label. None of these functions keeps state, so callers pass values and callbacks in
 * again on every recomposition.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky

@Composable
fun TorrentActionGrid(
    actions: List<TorrentAction>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        // chunked(2) splits the actions into pairs: five actions give rows of sizes 2, 2 and 1,
        // and an empty list draws no rows at all.
        actions.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { action ->
                    TorrentButton(action, Modifier.weight(1f))
                }
                // A lone action in the last row keeps half the width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun TorrentButton(action: TorrentAction, modifier: Modifier) {
    // Arguments are passed by position, so their order must match SmallButton's parameter order.
    // Swapping two arguments of the same type would still compile but would show the wrong state.
    SmallButton(
        action.label,
        action.onClick,
        modifier,
        action.primary,
        action.enabled,
        action.icon,
        action.danger,
    )
}

@Composable
fun TorrentFileActions(
    primary: TorrentAction?,
    secondary: TorrentAction?,
    delete: TorrentAction,
    modifier: Modifier = Modifier,
) {
    // Three fixed slots share the row in weights 1, 1.5 and 1, out of 3.5 in total. The delete
    // button therefore always sits at the right edge with about 2/7 of the width.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        if (primary != null) {
            TorrentButton(primary, Modifier.weight(1f))
        } else {
            Spacer(Modifier.weight(1f))
        }
        if (secondary != null) {
            TorrentButton(secondary, Modifier.weight(1.5f))
        } else {
            Spacer(Modifier.weight(1.5f))
        }
        TorrentButton(delete, Modifier.weight(1f))
    }
}

@Composable
fun TorrentFileCard(
    name: String,
    detail: String,
    progress: Float?,
    extra: String?,
    leading: (@Composable () -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .chunky()
            .padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When leading is given, it sits before the text column. The column's weight(1f) gives
            // the text whatever width remains.
            leading?.invoke()
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = C.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Txt.sm,
                )
                Text(
                    listOfNotNull(detail, extra).joinToString(" · "),
                    color = C.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
        }
        // A null progress hides the bar entirely instead of showing an empty one.
        if (progress != null) {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp),
            )
        }
        // below and footer are drawn in that order under the bar, and each only when it is
        // non-null.
        below?.invoke()
        footer?.invoke()
    }
}

@Composable
fun TorrentListControls(
    start: TorrentAction,
    pause: TorrentAction,
    stop: TorrentAction,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Start, pause and stop always get equal thirds. No spacers are needed because all three
        // actions are required.
        TorrentButton(start, Modifier.weight(1f))
        TorrentButton(pause, Modifier.weight(1f))
        TorrentButton(stop, Modifier.weight(1f))
    }
}

@Composable
fun TorrentStatusCard(
    name: String,
    progress: Float,
    facts: List<Pair<String, String>>,
    error: String?,
    hint: String?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .chunky()
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Text(
            name,
            color = C.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = Txt.h3,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.weight(1f),
            )
            // The percentage is truncated, not rounded: 0.999 gives 99%, and 1.5 is clamped to 1
            // and gives 100%.
            Text(
                "${(progress.coerceIn(0f, 1f) * 100).toInt()}%",
                color = C.ink,
                style = Txt.xs,
                fontWeight = FontWeight.Bold,
            )
        }
        // Facts are laid out two per row, with a divider between rows but none before the first.
        // Three facts give rows of 2 and 1, with one divider.
        facts.chunked(2).forEachIndexed { index, row ->
            if (index > 0) HorizontalDivider(color = C.border)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { (label, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(
                            label,
                            color = C.muted,
                            style = Txt.xs,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            value,
                            color = C.ink,
                            style = Txt.sm,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
                // A single fact in the last row gets a Spacer, so it keeps half the width instead
                // of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // The error takes precedence over the hint. When both are set, only the error is shown,
        // and when neither is set, nothing is shown.
        if (error != null) Text(error, color = C.red, style = Txt.sm)
        else if (hint != null) Text(hint, color = C.muted, style = Txt.xs)
    }
}

@Composable
fun TorrentSwitchRow(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .chunky()
            .padding(horizontal = S.md, vertical = S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the space the Switch does not take, which keeps the
        // switch at the end of the row.
        Text(label, modifier = Modifier.weight(1f), color = C.ink, style = Txt.xs)
        // onChange receives the requested new value, but the switch only changes when the caller
        // passes an updated checked back in.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
