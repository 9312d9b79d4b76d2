/*
 * The travel log (Travel › More › Log, or the log action over the map): the app log's recent lines
 * (AppLog), oldest first, and a Clear action.
 */
package app.renvatia.travel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.travel.ui.nav.PageHeader
import app.renvatia.travel.util.AppLog
import app.renvatia.ui.C
import app.renvatia.ui.S
import app.renvatia.ui.Txt
import app.renvatia.ui.pressable

/**
 * Shows the app log's lines, collected from the AppLog.lines flow so that each new emission
 * redraws the list. The header's Clear action calls AppLog.clear and does nothing else; the list
 * changes only through what the flow emits afterwards.
 */
@Composable
fun TravelLogScreen(onBack: () -> Unit) {
    val lines by AppLog.lines.collectAsState()
    Column(Modifier.fillMaxSize().background(C.bg)) {
        PageHeader(stringResource(R.string.mobile_navLog), onBack) {
            // Clear is passed as the header's actions slot, so it sits at the end of the row after
            // the title.
            Text(stringResource(R.string.mobile_navClear), Modifier.pressable { AppLog.clear() }.padding(S.sm), style = Txt.sm, color = C.blue)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = S.md)) {
            // Rows have no key, so they are matched by position, and a line's text is shown as is
            // in the monospace style.
            items(lines) { Text(it, style = Txt.mono, color = C.ink) }
        }
    }
}
