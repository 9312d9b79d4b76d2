/*
 * Shows one entry of a person list by indexing into the list it is given, so the caller passes the
 * whole list and a position instead of the item. Tapping anywhere on the 52dp column hands that
 * person to onOpen.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.net.ChatApi

// One person in the chat list's row: avatar with the first name below it.
@Composable
internal fun LazyItemScope.ChatListItemContent(
    items: List<ChatApi.Person>,
    onOpen: (ChatApi.Person) -> Unit,
    index: Int,
) {
    // This throws if index is outside items, so the caller must pass an index that is valid for
    // this same list.
    val p = items[index]
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .width(52.dp)
            .clickable { onOpen(p) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // online is passed as true for every person here.
        ChatAvatar(url = p.avatarUrl, name = p.name, size = 44.dp, online = true)
        Text(
            p.name.substringBefore(' '),
            style = Txt.xs,
            color = C.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
