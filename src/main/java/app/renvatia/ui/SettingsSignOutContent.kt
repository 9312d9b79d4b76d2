/*
 * Draws the sign-out entry as a full-width tappable row with an icon and a red semibold label.
 * Tapping only raises a shared flag, so the confirmation and the sign-out itself are left to
 * whoever owns and watches that state.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import app.renvatia.core.design.R

/** The Sign-out row; tapping it sets the flag that asks for sign-out confirmation. */
@Composable
internal fun ColumnScope.SettingsSignOutContent(askSignOut: MutableState<Boolean>) {
    // clickable comes before padding, so the whole padded row takes taps and not just its inner
    // content. Writing true recomposes anything reading the state, and repeated taps just write
    // the same value again.
    Row(Modifier.fillMaxWidth().clickable { askSignOut.value = true }.padding(horizontal = S.lg, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(S.md), verticalAlignment = Alignment.CenterVertically) {
        ThemeMark(R.drawable.settings_ic_sign_out, size = 28.dp)
        Text(stringResource(R.string.header_signOut), style = Txt.body, fontWeight = FontWeight.SemiBold, color = C.redText)
    }
}
