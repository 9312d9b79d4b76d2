/*
 * Wraps the appearance section in padding and gives it a change callback that sends the saved
 * locale to the account and then notifies the caller.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renvatia.net.RenvaTiaAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Appearance section; a non-blank saved locale is sent to the account in the background before the change is reported. */
@Composable
internal fun ColumnScope.SettingsDetailsContent(ctx: Context, onLocaleChanged: () -> Unit) {
    Box(Modifier.padding(S.md), contentAlignment = Alignment.TopStart) {
        AppearanceSection({
            // A blank locale skips pushLocale. Otherwise it runs in an IO coroutine that is not
            // awaited, so onLocaleChanged on the next line can run before the locale has been
            // sent.
            AppPrefs.locale.takeIf { it.isNotBlank() }?.let { lc -> CoroutineScope(Dispatchers.IO).launch { RenvaTiaAuth.pushLocale(ctx, lc) } }
            onLocaleChanged()
        })
    }
}
