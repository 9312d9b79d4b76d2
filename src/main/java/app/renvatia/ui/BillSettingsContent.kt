/*
 * Shows a settings card, closed at first, where the user types a default PromptPay id and saves
 * it; the saved id is loaded into the field at first and again after each save. Each state holder
 * is remembered so it survives recomposition. The text field, camera icon and save button all
 * read busy, so input is locked while a save runs. Saving trims the field and passes it, with the
 * context, to saveBillSettings through the local act helper, which handles busy, error and reload
 * around the coroutine.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.PromptPay
import app.renvatia.net.SettingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Default PromptPay setting: edit or scan the id, then save it through [onPromptpay]. */
@Composable
fun BillSettings(
    onPromptpay: (String) -> Unit,
) {
    // Read here during composition, because composition locals cannot be read inside the coroutine
    // that later uses this context.
    val ctx = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val pp = remember { androidx.compose.runtime.mutableStateOf("") }
    val busy = remember { androidx.compose.runtime.mutableStateOf(false) }
    val scan = remember { androidx.compose.runtime.mutableStateOf(false) }
    val error = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    val reload = remember { androidx.compose.runtime.mutableStateOf(0) }
    androidx.compose.runtime.LaunchedEffect(reload.value) {
        runCatching { SettingsApi.defaultPromptpay(ctx) }.onSuccess { pp.value = it.orEmpty() }.onFailure { error.value = it.message }
    }

    // Runs a save in the background, marking the sheet busy and keeping any error message.
    fun act(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String?>,
        reload: MutableState<Int>,
        block: suspend () -> Unit,
    ) {
        // Clears any earlier error before the block runs and resets busy in finally, so the
        // controls unlock whether the save succeeds or throws; reload rises only after a normal
        // return, for example from 0 to 1.
        scope.launch {
            busy.value = true
            error.value = null
            try {
                block()
                reload.value++
            } catch (e: Exception) {
                // An exception with a null message falls back to its description, so error is
                // never left null after a failure.
                error.value = e.message ?: e.toString()
            } finally {
                busy.value = false
            }
        }
    }

    SectionCard(
        icon = { MonoIcon(BillIcons.bill) },
        title = stringResource(R.string.bills_settingsTitle),
        info = stringResource(R.string.profile_billsInfo),
        defaultOpen = false,
    ) {
        Column(
            Modifier.padding(horizontal = S.md).padding(bottom = S.md),
            verticalArrangement = Arrangement.spacedBy(S.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            error.value?.let { Banner(it, BannerTone.Danger) }
            Text(stringResource(R.string.bills_defaultPromptpayHint), color = C.muted, style = Txt.xs)
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                Field(pp.value, { pp.value = it }, label = "PromptPay", modifier = Modifier.weight(1f), enabled = !busy.value)
                BillIcon(
                    Ph.camera,
                    stringResource(R.string.mobile_scanTitle),
                    enabled = !busy.value,
                ) { scan.value = true }
            }
            // The field is trimmed at click time, so "  0812 " is saved as "0812", and an entry of
            // only spaces is passed on as an empty string.
            PrimaryButton(
                stringResource(R.string.common_save),
                onClick =
                    {
                        val v = pp.value.trim()
                        act(scope, busy, error, reload) { saveBillSettings(ctx, v, onPromptpay) }
                    },
                enabled = !busy.value,
                loading = busy.value,
            )
        }
    }
    // A scanned PromptPay QR gives its id; any other code's text goes into the field as read.
    if (scan.value) ScanSheet({ scan.value = false }) { scan.value = false; pp.value = PromptPay.idFromPayload(it) ?: it }
}
