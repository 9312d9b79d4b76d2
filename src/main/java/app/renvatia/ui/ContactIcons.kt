/*
 * Renders the action icons for one contact. The first phone number gets a call icon and a text
 * icon. The coordinates, when present, get a map icon. Each icon hands off to another app by
 * starting an intent on the given context.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renvatia.net.ThingsApi

@Composable
internal fun ContactIcons(c: ThingsApi.Contact, context: Context) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the first phone is offered. A contact with an empty phones list gets neither the
        // call icon nor the chat icon.
        val phone = c.phones.firstOrNull()
        if (phone != null) {
            MonoIcon(
                icon = Ink.call,
                modifier = Modifier
                    .clickable {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is required.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                    }
                    .padding(S.sm),
                size = 20.dp,
            )
            MonoIcon(
                icon = Ink.chat,
                modifier = Modifier
                    .clickable {
                        // ACTION_VIEW on an sms: URI opens a messaging app addressed to the same
                        // number.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sms:$phone")))
                    }
                    .padding(S.sm),
                size = 20.dp,
            )
        }
        // The map icon appears only when coordinates is non-null.
        c.address?.let { coords ->
            MonoIcon(
                icon = Ink.map,
                modifier = Modifier
                    .clickable {
                        // The coordinates' string form is used verbatim both as the geo location
                        // and as the q search term, so it must already be in a form a geo URI
                        // accepts.
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("geo:$coords?q=$coords")),
                            )
                        }
                    }
                    .padding(S.sm),
                size = 20.dp,
            )
        }
    }
}
