/*
 * Shows three single-line text fields that edit a track's title, artist and album, writing each
 * keystroke straight into the MutableState objects the caller passes in, so the caller reads the
 * edited values from those states.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import app.renvatia.ui.kit.fieldColors

internal class TrackMenuFields(
    private val title: MutableState<String>,
    private val artist: MutableState<String>,
    private val album: MutableState<String>
) {
    @Composable
    fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
            // The title field has no label, unlike the artist and album fields.
            OutlinedTextField(value = title.value, onValueChange = { title.value = it }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = fieldColors(), textStyle = Txt.body)
            OutlinedTextField(value = artist.value, onValueChange = { artist.value = it }, label = { Text("Artist") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = fieldColors(), textStyle = Txt.body)
            OutlinedTextField(value = album.value, onValueChange = { album.value = it }, label = { Text("Album") }, singleLine = true, modifier = Modifier.fillMaxWidth(), colors = fieldColors(), textStyle = Txt.body)
        }
    }
}
