/*
 * Picking people to add to a room: a sheet around PeoplePickerContent whose candidates are my
 * friends (ChatApi.recipients); from two typed characters it shows those whose name or handle
 * holds the query. A tapped person joins the picked ones.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.renvatia.net.ChatApi

@Composable
fun PeoplePicker(title: String, excludeIds: Set<String>, onDismiss: () -> Unit, onDone: (List<String>) -> Unit) {
    val ctx = LocalContext.current
    val q = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf(listOf<ChatApi.Person>()) }
    val found = remember { mutableStateOf(listOf<ChatApi.Person>()) }
    val contacts = remember { mutableStateOf(listOf<ChatApi.Person>()) }
    LaunchedEffect(Unit) { contacts.value = runCatching { ChatApi.recipients(ctx) }.getOrDefault(emptyList()) }
    LaunchedEffect(q.value, contacts.value) {
        val t = q.value.trim()
        found.value = contacts.value.filter { it.name.contains(t, ignoreCase = true) || it.handle.contains(t, ignoreCase = true) }
    }
    ModalBottomSheet(onDismiss, containerColor = C.bg) {
        PeoplePickerContent(title, excludeIds, onDone, q, picked, found, contacts)
    }
}

/** One candidate: picture, name and handle; a tap picks them. */
@Composable
fun PeoplePickerItem(p: ChatApi.Person, picked: MutableState<List<ChatApi.Person>>) {
    Row(Modifier.fillMaxWidth().clickable { picked.value = picked.value + p }.padding(vertical = S.xs),
        horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
        ChatAvatar(p.avatarUrl, p.name, 36.dp)
        Column {
            Text(p.name, color = C.ink, style = Txt.body)
            Text("@" + p.handle, color = C.muted, style = Txt.xs)
        }
    }
}
