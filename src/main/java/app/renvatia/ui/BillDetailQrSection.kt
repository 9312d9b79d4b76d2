/*
 * Shows a payment QR code inside a column, or only a warning banner when there is no payload
 * string. With a payload, it turns the payload into a bitmap, shows that image with the raw
 * payload text under it, and offers save and share buttons. Both buttons reuse the bitmap that is
 * on screen. Each button starts its work on the caller's coroutine scope and passes along the
 * shared err state.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.QrSection(
    payload: String?,
    b: ThingsApi.Bill, p: ThingsApi.Person, amount: Double,
    scope: CoroutineScope, ctx: Context, err: MutableState<String?>,
) {
    // A null payload returns early, so no image, text or buttons are composed.
    if (payload == null) {
        Banner("PromptPay?", BannerTone.Warn)
        return
    }
    // Keyed on payload, so the bitmap is rebuilt only when the payload changes, not on every
    // recomposition.
    val bmp = remember(payload) { qrBitmap(payload, 720) }
    // Full width, capped at 300dp, 280dp tall.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Image(
            bmp.asImageBitmap(), contentDescription = null,
            modifier = Modifier
                .widthIn(max = 300.dp).fillMaxWidth().height(280.dp)
                .clip(Radii.lg),
        )
    }
    Text(payload, style = Txt.mono, color = C.muted)
    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        // Both boxes have weight 1f, so the two buttons split the row width equally.
        Box(Modifier.weight(1f)) {
            PrimaryButton(stringResource(R.string.bills_saveQr), {
                // Launching on the scope keeps the save work out of the click callback.
                scope.launch { saveQrCode(ctx, bmp, b, p, err) }
            })
        }
        Box(Modifier.weight(1f)) {
            SecondaryButton(stringResource(R.string.mobile_thShare), {
                scope.launch { shareBill(ctx, bmp, b, p, amount, err) }
            })
        }
    }
}
