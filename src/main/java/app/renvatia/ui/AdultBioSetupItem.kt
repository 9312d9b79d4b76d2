/*
 * Shows the biometric-unlock block as a fixed header of notes followed by a single control picked
 * from two pieces of state: availability and the key id stored in mine. Setup does not contact the
 * server here; it only sets askPin so the caller can ask for a PIN. Removal passes a block that
 * calls AdultApi.removeBioKey to the caller's mutate, along with the shared scope, busy, error,
 * ctx and refresh. While busy is true, both the setup and remove buttons are disabled.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.ui.kit.PrimaryButton
import kotlinx.coroutines.CoroutineScope

// Biometric unlock section: offers setup while this phone has no key, otherwise
// shows the key with a button to remove it. Only a note is shown when biometrics
// are unavailable on this device.
@Composable internal fun AdultBioSetupItem(available: Boolean, mine: MutableState<String?>, askPin: MutableState<Boolean>, busy: MutableState<Boolean>, scope: CoroutineScope, ctx: Context, error: MutableState<String?>, refresh: MutableIntState, mutate: (CoroutineScope, MutableState<Boolean>, MutableState<String?>, Context, MutableIntState, suspend () -> Unit) -> Unit) {
    // The auto-lock note comes before the biometric title and is shown in every state, including
    // when biometrics are unavailable.
    Text(stringResource(R.string.adult_autoLockNote), color = C.muted, style = Txt.xs)
    Spacer(Modifier.height(S.md))
    Text(stringResource(R.string.adult_bioTitle), color = C.ink, fontWeight = FontWeight.SemiBold, style = Txt.body)
    Text(stringResource(R.string.adult_bioNote), color = C.muted, style = Txt.xs)
    Spacer(Modifier.height(S.sm))
    // Availability is checked before mine, so when biometrics are unavailable a stored key id is
    // neither shown nor removable here.
    if (!available) {
        Text(stringResource(R.string.adult_bioUnavailable), color = C.muted, style = Txt.sm)
    } else if (mine.value == null) {
        // Pressing the button only flips askPin to true. While busy is true it is disabled and
        // shows progress, so setup cannot start during another mutation.
        PrimaryButton(stringResource(R.string.adult_bioSetup), { askPin.value = true }, enabled = !busy.value, loading = busy.value)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            Icon(Ink.fingerprint, null, tint = C.green)
            Text(stringResource(R.string.adult_bioThisPhone), modifier = Modifier.weight(1f), color = C.ink, style = Txt.sm)
            // The device id is read from mine when the button is clicked, not when the row is
            // composed. Because busy is shared, this button is disabled whenever any mutation is
            // running.
            TextButton(onClick = {
                val deviceId = mine.value!!
                mutate(scope, busy, error, ctx, refresh) { AdultApi.removeBioKey(ctx, deviceId) }
            }, enabled = !busy.value) {
                Text(stringResource(R.string.adult_bioRemove), color = C.gold)
            }
        }
    }
}
