/*
 * Draws a 32 dp round avatar for a bill participant, filling the circle with the person's colour
 * and showing either their remote photo or the first letter of their name.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.renvatia.net.ThingsApi

// Round avatar: the person's photo, or their initial on their colour.
@Composable
internal fun PersonAvatar(person: ThingsApi.Person) {
    Box(Modifier.size(32.dp).clip(CircleShape).background(colourOf(person.colour)), contentAlignment = Alignment.Center) {
        // An empty name gives an empty take(1), which leaves just the coloured circle.
        if (person.photoUrl != null) RemoteThumb(person.photoUrl, Modifier.size(32.dp))
        else Text(person.name.take(1).uppercase(), style = Txt.sm, color = C.onBlue)
    }
}
