/*
 * A PIN gate for the Adult space that loads the account to choose between enrolling a new PIN
 * (Create, then Confirm) and unlocking (Enter), and calls onOpened once an unlock succeeds. All
 * state lives in remembered Compose values shared by the fingerprint and submit helpers and the
 * keypad callbacks, and busy keeps two requests from overlapping. One LaunchedEffect keyed on
 * retry loads the account; a second, keyed on the step, starts biometric unlock when Enter
 * appears. The failure helper turns exceptions into messages shown in a fixed status row under the
 * dots.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.net.AdultBiometric
import kotlinx.coroutines.launch

/**
 * Steps of the Adult space's PIN gate: Loading until the account is fetched,
 * then Create + Confirm when no PIN is set yet, or Enter when one is.
 */
private enum class DoorStep { Loading, Create, Confirm, Enter }

/**
 * onOpened runs inside a coroutine, only after AdultBiometric.unlock or AdultApi.unlock returns
 * without throwing.
 */
@Composable
fun AdultGate(onOpened: () -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val step = remember { mutableStateOf(DoorStep.Loading) }
    val pin = remember { mutableStateOf("") }
    val first = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val retry = remember { mutableIntStateOf(0) }
    // Held as state so the biometric key and the fingerprint guard recompose when the id is read
    // again after a failure; null hides the key and makes fingerprint() return at once.
    val bioKey = remember { mutableStateOf(AdultBiometric.keyId(context)) }
    val bioTitle = androidx.compose.ui.res.stringResource(
        app.renvatia.core.design.R.string.play_locked,
    )
    val bioCancel = androidx.compose.ui.res.stringResource(
        app.renvatia.core.design.R.string.mobile_appLockBioUsePin,
    )
    val vault = PinPadDefaults.vault

    // Uses the ApiException code when there is one and otherwise the exception message, so a plain
    // exception whose message is a known code maps the same way. For example, code "pin_wrong"
    // gives the adult_wrongPin string, and "biometric_cancelled" gives null, so no error text
    // shows.
    fun failure(e: Exception): String? {
        val code = (e as? app.renvatia.net.ApiClient.ApiException)?.code ?: e.message
        return when (code) {
            "biometric_cancelled" -> null // sheet dismissed — PIN pad is waiting
            "biometric_not_set" -> context.getString(app.renvatia.core.design.R.string.adult_bioChanged)
            "bio_key_unknown" -> context.getString(app.renvatia.core.design.R.string.adult_bioChanged)
            "biometric_changed" -> context.getString(app.renvatia.core.design.R.string.adult_bioChanged)
            "pin_wrong" -> context.getString(app.renvatia.core.design.R.string.adult_wrongPin)
            "pin_mismatch" -> context.getString(app.renvatia.core.design.R.string.adult_pinMismatch)
            "rate_limited" -> context.getString(app.renvatia.core.design.R.string.adult_tooMany)
            else -> e.message
        }
    }

    // Biometric unlock; on failure the key id is read again, so a key that
    // is gone drops to the PIN pad below.
    fun fingerprint() {
        // Starts no prompt while a request runs, when no key is stored, or on any step other than
        // Enter.
        if (busy.value || bioKey.value == null || step.value != DoorStep.Enter) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                AdultBiometric.unlock(context, bioTitle, bioCancel)
                onOpened()
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (e: Exception) {
                error.value = failure(e)
                bioKey.value = AdultBiometric.keyId(context) // re-check
            } finally {
                // Runs after success and failure alike, which turns the keypad back on.
                busy.value = false
            }
        }
    }

    // The account decides the door; re-runnable from the error state.
    LaunchedEffect(retry.intValue) {
        // Clearing the old load error brings the spinner back, since the status row shows it only
        // while Loading has no error.
        error.value = null
        try {
            val account = app.renvatia.net.SettingsApi.account(context)
            // Choosing Enter also triggers the effect below, which opens the biometric prompt.
            step.value = if (account.hasPin) DoorStep.Enter else DoorStep.Create
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (e: Exception) {
            // Step stays at Loading, so the keypad is swapped for the retry button.
            error.value = e.message ?: context.getString(app.renvatia.core.design.R.string.mobile_loadFailed)
        }
    }

    // The biometric prompt opens itself as soon as the unlock step is showing.
    LaunchedEffect(step.value) { if (step.value == DoorStep.Enter) fingerprint() }

    // Needs at least four digits. The Create step is handled locally with no network call: typing
    // 1234 stores first = "1234", clears the pad and moves to Confirm. Typing 1234 again then
    // sends unlock(context, "1234", "1234").
    fun submit() {
        if (busy.value || pin.value.length < 4) return
        if (step.value == DoorStep.Create) {
            first.value = pin.value
            pin.value = ""
            step.value = DoorStep.Confirm
            return
        }
        busy.value = true
        error.value = null
        // Captured before launching because the finally block clears pin.
        val entered = pin.value
        scope.launch {
            try {
                if (step.value == DoorStep.Confirm) {
                    app.renvatia.net.AdultApi.unlock(context, first.value, entered)
                } else {
                    app.renvatia.net.AdultApi.unlock(context, entered)
                }
                onOpened()
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (e: Exception) {
                error.value = failure(e)
                // A failed confirm throws away both entries and restarts enrolment at Create,
                // while the error message stays visible.
                if (step.value == DoorStep.Confirm) {
                    // failed confirm: start the enrol over
                    first.value = ""
                    step.value = DoorStep.Create
                }
            } finally {
                // The pad is emptied after every attempt, whether it succeeded or failed.
                pin.value = ""
                busy.value = false
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(C.vault),
        contentAlignment = Alignment.Center,
    ) {
        // scrollable so the pad stays reachable on short screens or with a
        // large system font scale
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = S.lg, vertical = S.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimatedFooterWordmark(
                Modifier.width(S.xxxl * 2).height(S.xxxl),
                titleMode = true,
            )
            Spacer(Modifier.height(S.sm))
            Icon(
                Ink.shield, null, Modifier.size(S.lg),
                tint = C.onVaultMuted,
            )
            Spacer(Modifier.height(S.lg))
            // Only the enrolment steps get a title; Loading and Enter show none.
            val title = when (step.value) {
                DoorStep.Create -> androidx.compose.ui.res.stringResource(
                    app.renvatia.core.design.R.string.adult_setPinTitle,
                )
                DoorStep.Confirm -> androidx.compose.ui.res.stringResource(
                    app.renvatia.core.design.R.string.chat_passkeyConfirm,
                )
                else -> null
            }
            if (title != null) {
                Text(
                    title, style = Txt.body, fontWeight = FontWeight.SemiBold,
                    color = C.onVault, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                Spacer(Modifier.height(S.lg))
            }
            // digit dots, grown to the keypad's typed length
            PinDots(
                total = kotlin.math.max(4, pin.value.length),
                filled = pin.value.length,
                colors = vault,
            )
            // one reserved status row: the indicator and the failure
            // message swap in the same spot — no layout jump
            Box(
                Modifier.fillMaxWidth().height(S.xxl),
                contentAlignment = Alignment.Center,
            ) {
                when {
                    // Busy wins over an error, and the loading spinner shows only until a load
                    // error arrives.
                    busy.value || (step.value == DoorStep.Loading && error.value == null) ->
                        CircularProgressIndicator(
                            Modifier.size(S.lg),
                            color = C.onVault,
                            strokeWidth = 2.dp,
                        )
                    error.value != null -> Text(
                        error.value!!, style = Txt.sm, fontWeight = FontWeight.SemiBold,
                        color = C.onVault, textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }
            // A failed account load shows retry, and bumping the counter reruns the account
            // LaunchedEffect.
            if (step.value == DoorStep.Loading && error.value != null) {
                TextButton(onClick = { retry.intValue++ }) {
                    Text(androidx.compose.ui.res.stringResource(
                        app.renvatia.core.design.R.string.action_retry,
                    ))
                }
            } else {
                Spacer(Modifier.height(S.sm))
                // Digits stop at twelve, and typing or deleting clears the current error.
                // enterEnabled matches submit's own four-digit and busy guard. For example, with
                // six digits typed the dots above show six filled.
                PinKeys(
                    colors = vault,
                    enabled = !busy.value && step.value != DoorStep.Loading,
                    // the fingerprint key only on the unlock step, with a stored key
                    showBio = step.value == DoorStep.Enter && bioKey.value != null,
                    onDigit = { d ->
                        error.value = null
                        if (pin.value.length < 12) pin.value += d
                    },
                    onBack = { error.value = null; pin.value = pin.value.dropLast(1) },
                    onBio = ::fingerprint,
                    onEnter = { submit() },
                    enterEnabled = pin.value.length >= 4 && !busy.value,
                )
            }
            Spacer(Modifier.height(S.lg))
            // Shown on every step, under the keypad or the retry button.
            Text(
                androidx.compose.ui.res.stringResource(
                    app.renvatia.core.design.R.string.adult_autoLockNote,
                ),
                style = Txt.xs,
                color = C.onVaultMuted,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                modifier = Modifier.widthIn(max = 300.dp),
            )
        }
    }
}
