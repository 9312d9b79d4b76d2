/*
 * Draws a 36 dp circular avatar on a fixed background. It shows the contact's remote photo when
 * one exists, and otherwise shows the name's first character.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import app.renvatia.net.ThingsApi

/** Contact photo thumb or initial avatar. */
@Composable
fun ContactAvatar(contact: ThingsApi.Contact) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(C.blue),
        contentAlignment = Alignment.Center,
    ) {
        // The circle clip sits on the Box, so the photo thumb is cut to the same circle.
        if (contact.photoUrl != null) {
            RemoteThumb(contact.photoUrl, Modifier.size(36.dp))
        } else {
            // take(1) keeps at most one character and uppercase() capitalises it, so a name
            // starting with "m" shows "M".
            Text(
                contact.name.take(1).uppercase(),
                color = C.onBlue,
                style = Txt.md,
            )
        }
    }
}
