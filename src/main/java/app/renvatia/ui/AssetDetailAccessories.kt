/*
 * Renders the accessories section of an asset's detail screen inside the caller's column, with one
 * entry per accessory. Each entry pairs a list row, showing the name, a subtitle and a delete
 * button, with a horizontally scrolling strip of that accessory's photos and a trailing add tile.
 * Both deletes go through assetDetailAct with the same scope, onChanged and errorState, so every
 * action reports back the same way. The add tile starts nothing itself: it only writes the
 * accessory id into the caller-owned pickForState.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.ListRow

import kotlinx.coroutines.CoroutineScope

/** Accessories card: one row per accessory with a strip of its photos (each with a
 * remove button) and an add-photo tile; placeholder text when there are none. */
@Composable
internal fun ColumnScope.AssetDetailAccessories(
    asset: ThingsApi.Asset,
    context: Context,
    onChanged: () -> Unit,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    pickForState: MutableState<String?>,
) {
        for (acc in asset.accessories) {
            // Keyed on both the asset id and the accessory id, this effect starts once per
            // accessory while its row is composed. It restarts only when either id at this
            // position changes, and it is cancelled when the row leaves composition.
            LaunchedEffect(asset.id, acc.id) { accessoryUploadTask(context, asset, acc, onChanged) }
            // The subtitle drops null fields and joins the rest, so both set gives "A · B" and one
            // set gives just that one. With both null, the empty join becomes null and no subtitle
            // is shown.
            ListRow(
                title = acc.name,
                subtitle = listOfNotNull(acc.boughtOn, acc.description).joinToString(" · ").ifBlank { null },
                trailing = {
                    Text(
                        text = "✕",
                        modifier = Modifier.clickable { assetDetailAct(scope, onChanged, errorState) { ThingsApi.deleteAccessory(context, asset.id, acc.id) } },
                        color = C.muted,
                        style = Txt.sm,
                    )
                },
            )
            // Each accessory's strip remembers its own scroll state, so scrolling one strip leaves
            // the others where they are.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = S.md, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                for (ai in acc.images) {
                        // TopStart keeps the thumbnail at the box origin; only the remove badge is
                        // moved to the top-end corner.
                        Box(contentAlignment = Alignment.TopStart) {
                            RemoteThumb(
                                data = ai.url,
                                modifier = Modifier.size(64.dp).clip(Radii.md),
                            )
                            // The first padding keeps the badge off the thumbnail's edge. The
                            // circle background and the click area cover only what follows it, and
                            // the inner padding widens both around the glyph.
                            Text(
                                text = "✕",
                                modifier = Modifier.align(Alignment.TopEnd)
                                    .padding(2.dp)
                                    .background(C.navy.copy(alpha = 0.6f), CircleShape)
                                    .clickable { assetDetailAct(scope, onChanged, errorState) { ThingsApi.deleteAssetImage(context, asset.id, ai.id) } }
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                                color = C.onBlue,
                                style = Txt.xs,
                            )
                        }
                    }
                // The add tile always follows the last photo, even when there are none, and uses
                // the same 64dp size as the thumbnails.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(C.hover, RectangleShape)
                        .border(1.dp, C.border, RectangleShape)
                        .pressable { pickForState.value = acc.id },
                    contentAlignment = Alignment.Center,
                ) { Text(
                    text = "+ " + stringResource(R.string.mobile_thAddPhoto),
                    color = C.blueText,
                    style = Txt.xs,
                ) }
            }
        }
        // Shown only when the loop above emitted no entries.
        if (asset.accessories.isEmpty()) {
            Text(
                text = stringResource(R.string.common_nothingYet),
                modifier = Modifier.padding(S.md),
                color = C.muted,
                style = Txt.sm,
            )
        }
}
