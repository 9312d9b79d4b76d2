/*
 * Lists the user's own live shares in a column: a muted placeholder when the list is empty,
 * otherwise one row per share followed by one end-all button. Rows and button all report through
 * mutable state the caller owns.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.GpsWebApi
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.ListRow
import kotlinx.coroutines.CoroutineScope

internal class LiveShareSectionContent(
    private val mine: List<GpsWebApi.Share>,
    private val now: androidx.compose.runtime.MutableState<Long>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val reload: androidx.compose.runtime.MutableState<Int>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val confirmEndAll: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (mine.isEmpty()) {
            Text(text = stringResource(R.string.gps_shareNone), modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md), color = C.muted, style = Txt.sm)
        }
        for (s in mine) {
            val label = s.label ?: s.url.removePrefix("https://")
            // Reading now.value here ties the time-left text to that state, so each change to now
            // recomposes the rows and the countdown updates.
            val sub = listOf(stringResource(R.string.mobile_gpEndsIn, timeLeft(s.expiresAt, now.value)), stringResource(R.string.gps_shareViews, s.viewCount.toString())).joinToString(" · ")
            ListRow(
                title = label,
                subtitle = sub,
                trailing =  { LiveShareRowActions(context = context, share = s, scope = scope, reload = reload, error = error).Content() },
            )
        }
        if (mine.isNotEmpty()) {
            // The button only raises confirmEndAll and ends no share here, leaving the actual
            // ending to whatever reacts to that flag.
            Box(modifier = Modifier.padding(S.md)) { DangerButton(text = stringResource(R.string.gps_shareCancelAll), onClick = { confirmEndAll.value = true }) }
        }
    }
}
