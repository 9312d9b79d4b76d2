/*
 * Shows the API connection settings inside a padded column, and what it shows depends on
 * RenvaTiaAuth.canOverrideOrigin(ctx). When overriding is not allowed, it only displays the current
 * API base as text. Otherwise it shows two single-line fields. The API base field keeps its own
 * remembered text and saves each edit through RenvaTiaAuth.setApiBase. The server URL field is
 * hoisted: the caller owns serverUrl and gets each edit through onServerUrlChange.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.fieldColors

@Composable
internal fun ColumnScope.SettingsSectionFourContent(
    ctx: Context,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm)
    ) {
        if (!RenvaTiaAuth.canOverrideOrigin(ctx)) {
            // Read-only branch, so nothing here can change the stored API base.
            Text(RenvaTiaAuth.apiBase(ctx), color = C.muted, style = Txt.mono)
        } else {
            // The value is seeded from apiBase only when this branch first composes. A change made
            // elsewhere will not appear until the branch leaves composition and comes back.
            var base by remember { mutableStateOf(RenvaTiaAuth.apiBase(ctx)) }
            OutlinedTextField(
                base,
                {
                    base = it
                    // Every keystroke is saved right away, so partly typed values are passed to
                    // setApiBase too.
                    RenvaTiaAuth.setApiBase(ctx, it)
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Txt.mono,
                label = { Text("API base") },
                singleLine = true,
                colors = fieldColors()
            )
            // This field is controlled by the parameter, so its text only changes if the caller
            // feeds the new value back as serverUrl.
            OutlinedTextField(
                serverUrl,
                onServerUrlChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = Txt.mono,
                label = { Text("Server URL") },
                singleLine = true,
                colors = fieldColors()
            )
        }
    }
}
