/*
 * Renders a full-width tinted strip with a cloud icon and one line of text whenever the API cache
 * holds an offline timestamp or the write outbox has queued entries. Both flows are collected as
 * state, so the strip appears, updates and disappears as either one changes, and nothing is
 * composed when neither applies.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiCache
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.WriteOutbox
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Offline-status strip, shown while the API cache reports being offline or while queued writes
 *  are still waiting. */
@Composable
fun OfflineStrip() {
    val offlineSince by ApiCache.offlineSince.collectAsState()
    val entries by WriteOutbox.entries.collectAsState()
    // The queue shown is the signed-in account's, read from the device once it signs in.
    val ctx = LocalContext.current
    // Keyed on the signed-in user id, so the effect runs WriteOutbox.waiting again whenever that
    // id changes.
    LaunchedEffect(RenvaTiaAuth.userId(ctx)) { WriteOutbox.waiting(ctx, "") }
    // Returning before any layout leaves no empty strip behind.
    if (offlineSince == null && entries.isEmpty()) return
    val parts = listOfNotNull(
        offlineSince?.let {
            stringResource(
                R.string.mobile_offlineBanner,
                SimpleDateFormat("", Locale.getDefault()).format(Date(it)),
            )
        },
        entries.size.takeIf { it > 0 }
            ?.let { stringResource(R.string.mobile_outboxWaiting, it.toString()) },
    )
    Row(
        Modifier
            .fillMaxWidth()
            .background(C.yellow.copy(alpha = 0.22f), RectangleShape)
            .padding(horizontal = S.md, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Ph.cloud, null,
            Modifier.size(14.dp), tint = C.iconTone,
        )
        // The text is kept to a single line so the strip stays short, and longer combined text is
        // cut off.
        Text(parts.joinToString(""), color = C.ink, maxLines = 1, style = Txt.xs)
    }
}
