/*
 * Draws the Advanced settings block as an invokable ColumnScope extension. The expanded flag lives
 * in the caller's MutableState, the server URL is hoisted to the caller through a value and change
 * callback, and the API base is read from and written straight to RenvaTiaAuth.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.ListRow
import app.renvatia.ui.kit.fieldColors

/**
 * Collapsible Advanced section. Shows the API base read-only when RenvaTiaAuth
 * does not allow overriding the origin, and otherwise editable API base and
 * Server URL fields.
 */
internal class SettingsTabAdvancedContent(
    private val advanced: MutableState<Boolean>,
    private val context: Context,
    private val serverUrl: String,
    private val onServerUrlChange: (String) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Tapping flips the shared flag, and since it is a MutableState the chevron and the body
        // below recompose together.
        ListRow(
            title = stringResource(R.string.mobile_setAdvanced),
            trailing = { Text(if (advanced.value) "▾" else "▸", color = C.muted) },
            onClick = { advanced.value = !advanced.value },
        )
        // When collapsed, nothing below is composed, so the remembered API draft is dropped;
        // expanding again reseeds it from RenvaTiaAuth.apiBase.
        if (advanced.value) {
            Column(
                modifier = Modifier
                    .padding(horizontal = S.md)
                    .padding(bottom = S.md),
                verticalArrangement = Arrangement.spacedBy(S.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                // Read-only origin when it can't be overridden.
                if (!RenvaTiaAuth.canOverrideOrigin(context)) {
                    // Shown as plain text, so nothing here writes back to RenvaTiaAuth.
                    Text(
                        text = RenvaTiaAuth.apiBase(context),
                        color = C.muted,
                        style = Txt.mono,
                    )
                } else {
                    // The draft is seeded once per composition entry and then holds the typed
                    // text, so the field does not jump back to the stored value between
                    // keystrokes.
                    var apiDraft by remember { mutableStateOf(RenvaTiaAuth.apiBase(context)) }
                    // Every keystroke is persisted immediately and unvalidated: typing three
                    // characters makes three setApiBase calls, each with the partial text.
                    OutlinedTextField(
                        value = apiDraft,
                        onValueChange = { v ->
                            apiDraft = v
                            RenvaTiaAuth.setApiBase(context, v)
                        },
                        label = { Text("API base") },
                        singleLine = true,
                        textStyle = Txt.mono,
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors(),
                    )
                    // This field keeps no local state; it shows typed text only if the caller
                    // stores it and passes the new serverUrl back on recomposition. It appears
                    // only when the origin can be overridden.
                    OutlinedTextField(
                        value = serverUrl,
                        onValueChange = onServerUrlChange,
                        label = { Text("Server URL") },
                        singleLine = true,
                        textStyle = Txt.mono,
                        modifier = Modifier.fillMaxWidth(),
                        colors = fieldColors(),
                    )
                }
            }
        }
    }
}
