/*
 * Lists the vault's folders in a scrollable column, and each row has rename and remove icon
 * buttons. Rename only stores the chosen folder in the rename state for the caller to act on.
 * Remove hands the folder straight to the onRemove callback. Nothing is fetched or changed here,
 * and the rows are exactly the list the caller passed in.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi

/**
 * Holds no state of its own, so folders is read as given on each composition.
 */
private class FolderManagerContent(
    private val folders: List<AdultApi.Folder>,
    private val onRemove: (AdultApi.Folder) -> Unit,
    private val rename: MutableState<AdultApi.Folder?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.fillMaxWidth().adultTouch().verticalScroll(rememberScrollState()).padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Text(stringResource(R.string.adult_manageFolders), style = Txt.h3, color = C.ink)
            // An empty list still shows the header and the trailing spacer, with a muted empty
            // notice in place of rows.
            if (folders.isEmpty()) Text(stringResource(R.string.adult_empty), style = Txt.sm, color = C.muted)
            for (folder in folders) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the name all remaining width, which pushes both icons to the end
                // of the row.
                Text(folder.name, style = Txt.body, color = C.ink, modifier = Modifier.weight(1f))
                IconButton(onClick = { rename.value = folder }) { Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.adult_rename)) }
                // Calls onRemove at once, with no confirmation step in this class.
                IconButton(onClick = { onRemove(folder) }) { Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.adult_removeFolder)) }
            }
            Spacer(Modifier.height(S.md))
        }
    }
}
