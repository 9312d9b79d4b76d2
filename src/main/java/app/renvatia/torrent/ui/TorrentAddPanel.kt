/*
 * Renders a stateless panel: typing writes straight into link, and each button flips caller-owned
 * flags, so every effect reaches the caller through the MutableState parameters and onImport.
 */
package app.renvatia.torrent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import app.renvatia.ui.TextButton

/** The add panel: a link field with IMPORT, and a button that opens the licenses.
 *  Both buttons close the add panel. */
@Composable
fun TorrentAddPanel(
    onImport: () -> Unit,
    link: MutableState<String>,
    add: MutableState<Boolean>,
    licenses: MutableState<Boolean>,
) {
    Column {
        // Each keystroke replaces link.value, so onImport reads whatever text the caller's state
        // holds at that moment.
        OutlinedTextField(
            value = link.value,
            onValueChange = { link.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("game zip link") },
            maxLines = 3,
        )
        // The add flag is cleared before onImport runs, so the panel is already marked closed
        // during the import.
        TextButton(
            onClick = { add.value = false; onImport() },
        ) { Text("IMPORT") }
        TextButton(
            onClick = { add.value = false; licenses.value = true },
        ) { Text("LICENSES") }
    }
}
