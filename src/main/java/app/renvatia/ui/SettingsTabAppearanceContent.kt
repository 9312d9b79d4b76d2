/*
 * Draws the appearance card as a ColumnScope extension that callers invoke on the instance inside
 * a Column, passing the constructor's Context and callback into the AppearanceSection handler.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Appearance card in the Settings list, wrapping AppearanceSection in a padded Box.
 * When the stored locale is not blank, a background update for it is started;
 * `onLocaleChanged` is called afterwards in any case.
 */
internal class SettingsTabAppearanceContent(
    private val context: Context,
    private val onLocaleChanged: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        CardTitle(R.drawable.settings_ic_appearance, stringResource(R.string.mobile_setAppearance))
        Box(
            modifier = Modifier
                .padding(horizontal = S.md)
                .padding(bottom = S.md),
            contentAlignment = Alignment.TopStart,
        ) {
            AppearanceSection {
                // The locale is read from AppPrefs when the handler runs, not captured at
                // composition, so it reflects whatever AppearanceSection has just stored.
                val p = AppPrefs.locale
                if (p.isNotBlank()) {
                    // launch returns at once, so onLocaleChanged below runs without waiting and
                    // the update need not have finished by then.
                    CoroutineScope(Dispatchers.IO).launch {
                        RenvaTiaAuth.pushLocale(context, p)
                    }
                }
                onLocaleChanged()
            }
        }
    }
}
