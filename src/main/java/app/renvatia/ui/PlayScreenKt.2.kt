/*
 * Renders one shared-music offer from a HomeApi.Inbox as a card. It shows a thumbnail or a music
 * icon, a title, the sender, an optional quoted note, and accept and decline controls. Data flows
 * one way, from the inbox fields into the layout. The only output is onRespond, which is called
 * with true for accept and false for decline. The card keeps no state, so the caller handles the
 * effect of each response.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.HomeApi

@Composable
fun SharedOfferCard(inbox: HomeApi.Inbox, onRespond: (Boolean) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(Radii.md).background(AppColors.surface)
            .border(1.dp, AppColors.border, Radii.md).padding(Spacing.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(40.dp).clip(Radii.sm).background(AppColors.hover),
                contentAlignment = Alignment.Center,
            ) {
                // Copying thumbUrl into a local val lets the null check smart-cast it, so
                // RemoteThumb receives a non-null value.
                val thumb = inbox.thumbUrl
                if (thumb != null) RemoteThumb(thumb, Modifier.size(40.dp)) else MonoIcon(
                    Mono.music,
                    size = 20.dp
                )
            }
            // weight(1f) gives this column the width left over beside the 40dp box, so long titles
            // are cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                // Only a null title falls back to the play_music string; an empty title is shown
                // as it is.
                Text(
                    inbox.title ?: stringResource(R.string.play_music),
                    color = AppColors.ink,
                    style = Txt.sm,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Falls back to the sender's handle when no display name is set.
                val who = inbox.fromName?.takeIf { it.isNotBlank() } ?: "@${inbox.fromHandle}"
                // The sender label is passed as the format argument, e.g. a fromName of "  " with
                // fromHandle "abc" gives "@abc".
                Text(
                    stringResource(R.string.mobile_playFromWho, who),
                    color = AppColors.muted,
                    style = Txt.xs,
                    maxLines = 1,
                )
            }
        }
        // Optional note.
        inbox.message?.takeIf { it.isNotBlank() }?.let {
            // A null or blank note creates no Text at all, so its top padding is skipped too.
            Text(
                "“$it”",
                color = AppColors.muted,
                style = Txt.xs,
                modifier = Modifier.padding(top = Spacing.xs)
            )
        }
        Row(
            modifier = Modifier.padding(top = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The pressable block passes true to onRespond; padding comes after background, so the
            // blue fill covers the padded area.
            Text(
                stringResource(R.string.shares_accept),
                color = AppColors.onBlue,
                style = Txt.sm,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                modifier = Modifier.background(AppColors.blue)
                    .pressable { onRespond(true) }.padding(horizontal = 14.dp, vertical = 6.dp),
            )
            // Decline passes false through the same callback.
            Text(
                stringResource(R.string.shares_decline),
                color = AppColors.muted,
                style = Txt.sm,
                modifier = Modifier.background(AppColors.cardSoft)
                    .pressable { onRespond(false) }.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}
