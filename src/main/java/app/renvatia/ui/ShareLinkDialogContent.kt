/*
 * Builds a share-link form: a segmented choice of link lifetime in days, a download toggle, and
 * the resulting URL or error once either is set. Every value lives in MutableState owned by the
 * caller, which this composable only reads and writes.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.ui.kit.Segmented

@Composable
fun ShareLinkDialogContent(
    dayLabels: Map<Int, String>,
    days: MutableState<Int>,
    download: MutableState<Boolean>,
    url: MutableState<String?>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
        Text(stringResource(R.string.mobile_filesLinkDays), style = Txt.label)
        // The selected label is looked up by days.value, so days must always hold a key of
        // dayLabels, or the !! throws during composition.
        Segmented(
            options = dayLabels.values.toList(),
            selected = dayLabels[days.value]!!,
            onSelect = { l -> days.value = dayLabels.entries.first { it.value == l }.key },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.mobile_filesDownload), style = Txt.body, color = C.ink,
                modifier = Modifier.weight(1f),
            )
            Switch(download.value, { download.value = it })
        }
        // The URL appears only once set, and it is drawn in monospace.
        url.value?.let { Text(it, style = Txt.mono, color = C.blueText) }
        error.value?.let { Text(it, style = Txt.sm, color = C.red) }
    }
}
