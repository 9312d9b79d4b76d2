/*
 * Renders a lazy-list heading for the access log: a spacer, then a row with a muted history icon
 * beside a semibold title.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import app.renvatia.core.design.R

@Composable
private fun LazyItemScope.AdultSecurityAccessLog() {
    // The spacer is emitted before the row, so the heading sits apart from the content above it.
    Spacer(Modifier.height(S.md))
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.md)) {
        // A null content description makes the icon decorative, and the title text carries the
        // meaning.
        Icon(Ink.history, null, Modifier.size(S.lg), C.muted)
        Text(stringResource(R.string.adult_accessLog), Modifier, C.ink, fontWeight = FontWeight.SemiBold, style = Txt.body)
    }
}
