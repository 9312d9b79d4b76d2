/*
 * Renders the receipt-photo part of a bill form as a composable whose inputs are fixed when the
 * object is built. It chooses a layout from the draft: an empty tappable panel asking for a photo,
 * or a thumbnail with change and remove buttons. Picking, viewing and updating state are left to
 * the caller's callbacks, and while busy is true the pick and remove controls are disabled.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.SmallButton
import coil.compose.AsyncImage
import androidx.compose.ui.unit.dp

/**
 * Holds one draft and the callbacks; an edited draft goes out through change, so a new instance is
 * needed to show it.
 */
class SharedBillFormBodyContent(
    private val draft: FinanceDraft,
    private val busy: Boolean,
    private val onPickPhoto: () -> Unit,
    private val onViewPhoto: () -> Unit,
    private val change: (FinanceDraft) -> Unit,
) {
@Composable
operator fun invoke(formStep: ColumnScope) {
        // The receipt URI wins whenever it is non-null; the preview shows only when the URI is
        // null, and the picker panel only when both are.
        val photo = draft.receiptUri ?: draft.receiptPreview
        if (photo == null) {
            Column(
                modifier = Modifier.fillMaxWidth().height(96.dp)
                    .clip(Radii.md)
                    .border(1.5.dp, C.borderStrong, Radii.md)
                    .background(C.raise, RectangleShape)
                    .pressable(enabled = !busy, onClick = onPickPhoto),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Ph.camera, contentDescription = null, tint = C.iconTone, modifier = Modifier.size(28.dp))
                Text(stringResource(R.string.mobile_bfPhotoHint), color = C.muted, style = Txt.xs,
                    modifier = Modifier.padding(horizontal = S.md))
            }
        } else {
            // The change and remove buttons are stacked beside the thumbnail.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.md)) {
                // Tapping the thumbnail calls onViewPhoto even while busy, since no enabled flag
                // is passed here.
                AsyncImage(photo, contentDescription = stringResource(R.string.mobile_bfPhotoView),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(88.dp).clip(Radii.md).pressable(onClick = onViewPhoto))
                Column(verticalArrangement = Arrangement.spacedBy(S.xs)) {
                    SmallButton(stringResource(R.string.mobile_bfPhotoChange), onPickPhoto,
                        enabled = !busy, leading = Ph.image)
                    // Removal nulls the URI, preview and MIME type together, so neither image
                    // field is left for the fallback above to show again.
                    SmallButton(stringResource(R.string.mobile_bfPhotoRemove),
                        { change(draft.copy(receiptUri = null, receiptPreview = null, receiptMime = null)) },
                        enabled = !busy, leading = Ph.trash)
                }
            }
        }
}
}
