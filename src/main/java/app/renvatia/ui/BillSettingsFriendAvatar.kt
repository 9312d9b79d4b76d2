/*
 * Draws a friend's round 32dp avatar on a background from colourOf(f.colour), showing the remote
 * photo when photoUrl is set and otherwise the uppercased first character of the name.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renvatia.net.ThingsApi

@Composable
internal fun FriendAvatar(f: ThingsApi.Friend) {
    androidx.compose.foundation.layout.Box(
        Modifier.size(32.dp).clip(CircleShape).background(colourOf(f.colour)),
        contentAlignment = Alignment.Center,
    ) {
        if (f.photoUrl != null) {
            RemoteThumb(data = f.photoUrl, modifier = Modifier.size(32.dp))
        } else {
            // take(1) gives an empty string for an empty name, so the circle then shows no letter.
            Text(f.name.take(1).uppercase(), color = C.onBlue, style = Txt.sm)
        }
    }
}
