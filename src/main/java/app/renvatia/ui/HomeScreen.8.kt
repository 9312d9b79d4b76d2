/*
 * Renders three Compose pieces for the home screen: a card for an incoming share offer with accept
 * and decline actions, a strip of "on this day" entries, and a dialog that shows an entry's
 * coordinates. Each piece only draws data it is given and reports taps through callbacks, so the
 * caller owns any state. The place dialog also reads a time-zone id from RenvaTiaAuth and hands geo
 * URIs to other apps.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyHorizontalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.SectionCard

@Composable
private fun OfferCard(item: HomeApi.Inbox, onAccept: () -> Unit, onDecline: () -> Unit) {
    SectionCard(Modifier.fillMaxWidth().padding(bottom = S.sm)) {
        Row(Modifier.padding(S.md), verticalAlignment = Alignment.CenterVertically) {
            // The offer's own thumbnail is preferred; when it is null the sender's avatar URL is
            // passed instead, and both may be null.
            Thumb(item.thumbUrl ?: item.fromAvatarUrl, Modifier.size(56.dp))
            Spacer(Modifier.width(S.md))
            Column(Modifier.weight(1f)) {
                // When the offer has no title, its target type is shown, so the line is never
                // empty.
                Text(
                    item.title ?: item.targetType,
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Txt.sm
                )
                Text(
                    "${stringResource(R.string.shares_from)} @${item.fromHandle} \u00b7 ${item.targetType}",
                    color = C.muted,
                    style = Txt.xs
                )
                // The message line is drawn only when the offer carries a message.
                item.message?.let {
                    Text(it, color = C.muted, overflow = TextOverflow.Ellipsis, maxLines = 2, style = Txt.xs)
                }
                Row(Modifier.padding(top = S.sm), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    // Accept is passed true and decline false as the second Chip argument, so the
                    // two chips render differently.
                    Chip(stringResource(R.string.shares_accept), true, onAccept)
                    Chip(stringResource(R.string.shares_decline), false, onDecline)
                }
            }
        }
    }
}

@Composable
fun OnThisDayStrip(
    items: List<HomeApi.Entry>,
    onOpen: (HomeApi.Entry) -> Unit,
    rows: Int = 1,
    tileSize: Dp = 64.dp
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = S.sm, vertical = S.xs),
        verticalArrangement = Arrangement.spacedBy(S.xs)
    ) {
        MonoText(Mono.story, stringResource(R.string.home_onThisDay), style = Txt.label)
        // Any rows value of 1 or less, including zero or negative, takes the single LazyRow branch
        // below.
        if (rows > 1) {
            val gap = 3.dp
            // With rows = 2 and the default 64.dp tiles, the height is 3.dp * 1 + 64.dp * 2 =
            // 131.dp.
            LazyHorizontalGrid(
                rows = GridCells.Fixed(rows),
                // tall enough for every row of tiles plus the gaps between them
                modifier = Modifier.fillMaxWidth().height(gap * (rows - 1) + tileSize * rows),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalArrangement = Arrangement.spacedBy(gap)
            ) {
                items(items.size) { index ->
                    val entry = items[index]
                    // Tiles are empty boxes, so each one is only a tap target that passes its
                    // entry to onOpen.
                    Box(Modifier.size(tileSize).clickable { onOpen(entry) })
                }
            }
        } else {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                items(items) { entry ->
                    Box(Modifier.size(tileSize).clickable { onOpen(entry) })
                }
            }
        }
    }
}

@Composable
private fun PlaceDialog(entry: HomeApi.Entry, onDismiss: () -> Unit) {
    val context = LocalContext.current

    // Opens the given URI in whatever app handles it; failures are ignored.
    fun open(url: String) {
        // runCatching swallows the exception thrown when no installed app can handle the URI, so a
        // tap then does nothing.
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's context
            // is not an Activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // If either coordinate is null, the composable returns before building the Dialog, so nothing
    // is shown and onDismiss is never called.
    val lat = entry.lat ?: return
    val lng = entry.lng ?: return
    // A null time-zone id only drops the second line at the end of the dialog.
    val timeZoneId = RenvaTiaAuth.timeZoneId(context)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties()) {
        SectionCard {
            // Tapping the coordinates opens a geo URI whose q parameter repeats the same point.
            Text(
                "$lat, $lng",
                Modifier.clickable { open("geo:$lat,$lng?q=$lat,$lng") },
                color = C.ink,
                style = Txt.sm
            )
            timeZoneId?.let { Text(it, color = C.muted, style = Txt.xs) }
        }
    }
}
