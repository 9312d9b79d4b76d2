/*
 * Renders a friends list, with photo and delete actions on each row, above a form for adding a new
 * friend. Everything reads and writes the MutableState holders passed to the constructor, so
 * recomposition follows their changes. Delete and add run their network calls through act together
 * with the shared busy, error and reload states. Every control is disabled while busy is true.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.GameButton
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CoroutineScope

/**
 * Friends section of the bill settings: one row per friend with "Add photo" and delete
 * actions, a hint when there are no friends yet, then a colour picker and a name field
 * with an "Add" button for adding a friend.
 */
internal class BillFriendsSection(private val friends:MutableState<List<ThingsApi.Friend>>,private val busy:MutableState<Boolean>,private val editing:MutableState<ThingsApi.Friend?>,private val scope:CoroutineScope,private val ctx:Context,private val photoFor:MutableState<ThingsApi.Friend?>,private val error:MutableState<String?>,private val reload:MutableState<Int>,private val newColour:MutableState<String>,private val newName:MutableState<String>){
 @Composable
operator fun invoke(sectionScope: ColumnScope) {
   // Reading friends.value here ties the rows to that state, so replacing the list redraws them.
   for (fr in friends.value) {
      ListRow(fr.name, leading = {
         FriendAvatar(fr)
      }, trailing = {
         FriendRenameButton(fr, busy, editing)
      })
      Row(modifier = Modifier.padding(horizontal = S.md), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
         // Only records which friend the photo is for; nothing is uploaded at this point.
         GameButton(stringResource(R.string.bills_addPhoto), Ph.camera, enabled =  !busy.value, height = 48.dp, onClick =  { photoFor.value = fr })
         BillIcon(Ph.trash, stringResource(R.string.common_delete), enabled =  !busy.value, onClick =  { act(scope, busy, error, reload) { ThingsApi.deleteFriend(ctx, fr.id) } })
}
}
   // An empty list draws no rows in the loop above, so this hint is the only content before the
   // add form.
   if (friends.value.isEmpty()) {
      Text(text = stringResource(R.string.bills_noFriends), modifier = Modifier.padding(S.md), color = C.muted, style = Txt.sm)
}
   // Add a friend
   Row(modifier = Modifier.padding(S.md).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
// The selected colour is the one whose hex string equals newColour.value; only that circle gets
// the 3.dp border, and the rest get none.
COLOURS.forEach { hex ->
         Box(modifier = Modifier.size(48.dp).clip(CircleShape).background(colourOf(hex), RectangleShape).then(if (newColour.value == hex) Modifier.border(width = 3.dp, color = C.ink, shape = CircleShape) else Modifier).clickable{ newColour.value = hex})
}
}
   // This gives the row start, end and bottom padding but no top padding.
   Row(modifier = Modifier.run {
      padding(start = S.md, end = S.md)
   }.padding(bottom = S.md), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
// weight(1.0f) lets the field take all the width the Add button leaves free.
Field(value = newName.value, onValueChange =  { newName.value = it }, label = stringResource(R.string.bills_friendName),modifier = Modifier.weight(1.0f), enabled =  !busy.value)
     // A whitespace-only name counts as blank, so it cannot be submitted; for example "  Ann " is
     // sent as "Ann".
     SecondaryButton(text = stringResource(R.string.common_add),enabled =  (!busy.value && !newName.value.isBlank()),onClick =  {
        val name = newName.value.trim()
        val colour = newColour.value
        act(scope, busy, error, reload) {
           ThingsApi.addFriend(ctx, name, colour)
           // The field is cleared only after addFriend returns, so if the call throws, the typed
           // name stays.
           newName.value = ""
        }
     })
}
}
}
