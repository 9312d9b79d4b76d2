/*
 * Shows the security dialog for the adult lock. It loads the enrolled factors and the access log
 * from AdultApi and lets the user create a PIN, change it, add or remove biometric keys, and
 * revoke other devices' keys. Every change goes through mutate, which lets only one action run at
 * a time via busy, turns server error codes into messages, and on success bumps reloadKey. That
 * reruns the LaunchedEffect load, so the screen always shows what the server holds after a change.
 * Biometric changes pair a local AdultBiometric step with a server call, ordered so the two stay
 * in step.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.net.AdultBiometric
import app.renvatia.net.ApiClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** One recorded lock/unlock event as shown in the access log — a human
 *  label (resolved for the current language), the local time, and
 *  which trusted device acted, if any. */
@Composable
private fun AccessRow(access: AdultApi.Access) {
    // The context is needed because localStamp takes it to format the event time.
    val context = LocalContext.current
    // Each known event string maps to a label and a dot colour: unlocks are green, failures red,
    // factor additions and PIN changes warning, and removals and idle muted. Any other string,
    // including ones this code does not know yet, falls to the generic lock label, so for example
    // "foo" renders as a muted lock row.
    val (labelRes, color) = when (access.event) {
        "unlock_bio" -> R.string.adult_evUnlockBio to C.green
        "unlock_pin" -> R.string.adult_evUnlockPin to C.green
        "pin_wrong" -> R.string.adult_evPinWrong to C.red
        "bio_failed" -> R.string.adult_evBioFailed to C.red
        "rate_limited" -> R.string.adult_evRateLimited to C.red
        "bio_added" -> R.string.adult_evBioAdded to C.warning
        "bio_removed" -> R.string.adult_evBioRemoved to C.muted
        "pin_changed" -> R.string.adult_evPinChanged to C.warning
        "idle" -> R.string.adult_evIdle to C.muted
        else -> R.string.adult_evLock to C.muted
    }
    // The row has three parts: a coloured dot, a column with the label and optional device, and
    // the timestamp on the right.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot alone carries the colour picked above; the label text is always drawn in the ink
        // colour.
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(S.sm))
        // weight(1f) gives this column all the width left over, which pushes the timestamp to the
        // row's end however long the label is.
        Column(Modifier.weight(1f)) {
            Text(stringResource(labelRes), color = C.ink, style = Txt.sm)
            // The device line appears only when the event names a device, and is cut to one
            // ellipsized line so a long name cannot wrap the row.
            access.device?.let {
                Text(
                    it,
                    color = C.muted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = Txt.xs,
                )
            }
        }
        // localStamp can return null, in which case an empty string is shown and the row keeps its
        // layout.
        Text(localStamp(context, access.at) ?: "", color = C.muted, style = Txt.xs)
    }
}

/**
 * Hosts the whole security screen as a secure dialog. onClose is called by the Close button when
 * no mutation is running, and by the dialog's own dismiss request.
 */
@Composable
fun AdultSecurity(onClose: () -> Unit) {
    val context = LocalContext.current
    // Mutations launched on this scope are tied to this composable and are cancelled when it
    // leaves composition.
    val scope = rememberCoroutineScope()
    // A null list means the keys have not loaded yet, which drives the loading row below. An empty
    // list is a loaded result and leads to the set-up path.
    var keys by remember { mutableStateOf<List<AdultApi.BioKey>?>(null) }
    var log by remember { mutableStateOf<List<AdultApi.Access>>(emptyList()) }
    // Holds the time passed to localStamp for the next-bump line, or null when the server gave
    // none, in which case that line is hidden.
    var nextBump by remember { mutableStateOf<Long?>(null) }
    var logExpanded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showPin by remember { mutableStateOf(false) }
    // Starts from this device's key id at first composition and is re-read on every reload,
    // because register and unregister change it.
    var thisDevice by remember { mutableStateOf(AdultBiometric.keyId(context)) }
    // A plain counter whose only job is to restart the LaunchedEffect load whenever mutate
    // increments it.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Computed once per composition, because remember has no keys here.
    val hasBio = remember { AdultBiometric.available(context) }

    // These are resolved during composition so the PIN-enrollment block, which runs later inside a
    // coroutine, can hand them to authenticate.
    val titleEnroll = stringResource(R.string.adult_bioPrompt)
    val negative = stringResource(R.string.common_cancel)

    // Runs on first composition and again on every reloadKey change; a change cancels any load
    // still running.
    LaunchedEffect(reloadKey) {
        try {
            // The calls run one after another, so if bioKeys throws, keys keeps its previous value
            // and the access log is not fetched.
            keys = AdultApi.bioKeys(context)
            val access = AdultApi.accessLog(context)
            // accessLog returns a pair: first the list of entries, second the optional next-bump
            // time.
            log = access.first
            nextBump = access.second
            // Re-read after each successful mutation because enrolling or revoking on this device
            // changes its key id, which decides both the "this device" marker and the add/remove
            // button.
            thisDevice = AdultBiometric.keyId(context)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect stops properly when it is restarted or leaves
            // composition, instead of showing up as an error.
            throw e
        } catch (e: Exception) {
            // The message replaces the main content through the error branch below.
            error = e.message
        }
    }

    /** Runs a mutation, surfacing rate-limit / wrong-PIN clearly, staying
     *  silent on a cancelled biometric prompt and reloading on success. */
    fun mutate(block: suspend () -> Unit) {
        // A second tap while a mutation runs is dropped. busy also disables the buttons, so this
        // is a second line of defence.
        if (busy) return
        // Setting busy and clearing error happen on the calling thread before the launch, so the
        // UI reflects the new state at once.
        busy = true
        error = null
        scope.launch {
            try {
                block()
                // Runs only if block returns normally, so a failed mutation leaves the shown data
                // as it was.
                reloadKey++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An ApiException's code wins; any other exception is matched by its message. For
                // example, an ApiException with code "pin_wrong" shows the localized wrong-PIN
                // text, while an unknown code shows the raw message.
                val code = (e as? ApiClient.ApiException)?.code ?: e.message
                // A null result, as for "biometric_cancelled", leaves no error on screen because
                // the user backed out deliberately.
                error = when (code) {
                    "rate_limited" -> context.getString(R.string.adult_tooMany)
                    "pin_wrong" -> context.getString(R.string.adult_wrongPin)
                    "biometric_cancelled" -> null
                    else -> e.message
                }
            } finally {
                // finally re-enables the buttons after success, failure or cancellation alike.
                busy = false
            }
        }
    }

    // usePlatformDefaultWidth = false lets the panel's own layout decide the dialog width.
    Dialog(
        onDismissRequest = onClose,
        // A dialog is its own window, not covered by the Activity-level
        // FLAG_SECURE, so it is covered explicitly.
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        OlPanel {
            Column(Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.adult_security),
                    color = C.ink,
                    style = Txt.lgByWidth,
                )
                Spacer(Modifier.height(S.sm))
                Text(
                    stringResource(R.string.adult_securityHint),
                    color = C.muted,
                    style = Txt.sm,
                )
                Spacer(Modifier.height(S.lg))

                // Copied into a local because a delegated state property cannot be smart-cast;
                // current is then non-null inside the later branches.
                val current = keys
                // The branches are checked in order, so an error shows even while keys is null,
                // as after a failed first load.
                when {
                    // error is delegated state too, so the null check in the branch condition does
                    // not smart-cast it.
                    error != null -> Text(error!!, color = C.red, style = Txt.sm)
                    current == null -> Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            color = C.accent,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(S.md))
                        Text(
                            stringResource(R.string.common_loading),
                            color = C.muted,
                            style = Txt.sm,
                        )
                    }
                    else -> {
                        // A key counts if any entry is enrolled; an empty list gives false and
                        // shows the set-up path.
                        val enrolled = current.any { it.enrolled }
                        if (!enrolled) {
                            // No lock exists yet.
                            Text(
                                stringResource(R.string.adult_noLock),
                                color = C.muted,
                                style = Txt.sm,
                            )
                            Spacer(Modifier.height(S.md))
                            // This only opens EnrollPinDialog through showPin; the server call
                            // happens when that dialog is confirmed.
                            OlBtn(
                                label = stringResource(R.string.adult_pinCreate),
                                variant = OlBtnVariant.Primary,
                                fullWidth = true,
                                disabled = busy,
                                action = { showPin = true },
                            )
                            if (hasBio) {
                                Spacer(Modifier.height(S.sm))
                                // Register the keystore key first and only
                                // then enroll it on the server, so the two
                                // never disagree.
                                OlBtn(
                                    label = stringResource(R.string.adult_bioCreate),
                                    variant = OlBtnVariant.Secondary,
                                    fullWidth = true,
                                    disabled = busy,
                                    action = {
                                        mutate {
                                            // Strings come from context.getString because this
                                            // block runs in a coroutine, outside composition.
                                            AdultBiometric.register(
                                                context,
                                                context.getString(R.string.adult_bioPrompt),
                                                context.getString(R.string.common_cancel),
                                            )
                                            try {
                                                AdultApi.enroll(context, AdultApi.Factor.BIOMETRIC, proof = "")
                                            } catch (e: Exception) {
                                                // Don't strand a key that
                                                // the server doesn't know.
                                                AdultBiometric.unregister(context)
                                                // Rethrowing after the cleanup lets mutate show the
                                                // error and skip the reload.
                                                throw e
                                            }
                                        }
                                    },
                                )
                            }
                        } else {
                            // Change PIN is offered only when the server lists a pin factor.
                            if (current.any { it.factor == "pin" }) {
                                OlBtn(
                                    label = stringResource(R.string.adult_changePin),
                                    variant = OlBtnVariant.Secondary,
                                    fullWidth = true,
                                    disabled = busy,
                                    icon = { Icon(OlIcons.Lock, null) },
                                    action = {
                                        mutate {
                                            // The prompt returns both PINs in one string, split at
                                            // the first newline: new first, current second. For
                                            // example, "123456\n654321" gives newPin 123456 and
                                            // currentPin 654321.
                                            AdultApi.changePin(
                                                context,
                                                newPin = it.substringBefore("\n"),
                                                currentPin = it.substringAfter("\n"),
                                            )
                                        }
                                    },
                                    prompt = OlBtnPrompt(
                                        title = context.getString(R.string.adult_changePinTitle),
                                        placeholder = context.getString(R.string.adult_pinChangePlaceholder),
                                        secure = true,
                                        validate = { v ->
                                            val p = v.split("\n")
                                            when {
                                                // The input must split into exactly two non-empty
                                                // parts. For example, "123456\n" gives ["123456",
                                                // ""] and "1\n2\n3" gives three parts; both get the
                                                // required message.
                                                p.size != 2 || p[0].isEmpty() || p[1].isEmpty() ->
                                                    context.getString(R.string.common_required)
                                                // Only the new PIN is checked by isValidAdultPin;
                                                // the current PIN is left for the server to judge.
                                                !isValidAdultPin(p[0]) -> context.getString(R.string.adult_pinMustBe6Digits)
                                                else -> null
                                            }
                                        },
                                    ),
                                )
                            }

                            Spacer(Modifier.height(S.lg))
                            Text(
                                stringResource(R.string.adult_bioDevices),
                                color = C.muted,
                                style = Txt.xs.copy(
                                    fontWeight = FontWeight.SemiBold,
                                    letterSpacing = 1.2.sp,
                                ),
                            )
                            Spacer(Modifier.height(S.sm))
                            // The server decides whether a biometric factor
                            // exists, not this device's keystore.
                            val serverHasBio = current.any { it.factor == "biometric" }
                            // Without local biometric hardware the device list is replaced by an
                            // unsupported note, but the server-side factor stays removable.
                            if (!hasBio) {
                                Text(
                                    stringResource(R.string.adult_bioUnsupported),
                                    color = C.red,
                                    style = Txt.sm,
                                )
                                // Without biometric hardware the factor can
                                // still be removed, proven by PIN.
                                if (serverHasBio) {
                                    Spacer(Modifier.height(S.sm))
                                    OlBtn(
                                        label = stringResource(R.string.adult_bioRemoveThis),
                                        variant = OlBtnVariant.Secondary,
                                        fullWidth = true,
                                        disabled = busy,
                                        action = {
                                            mutate {
                                                // The text entered in the prompt is sent as a PIN
                                                // proof for the self-revocation.
                                                AdultApi.bioRevokeSelf(context, AdultApi.Factor.PIN, it)
                                            }
                                        },
                                        prompt = OlBtnPrompt(
                                            title = context.getString(R.string.adult_bioRemoveThis),
                                            message = context.getString(R.string.adult_bioReauthHint),
                                            placeholder = context.getString(R.string.adult_proofPlaceholder),
                                            secure = true,
                                            validate = { v ->
                                                if (v.isEmpty()) context.getString(R.string.common_required) else null
                                            },
                                        ),
                                    )
                                }
                            } else {
                                // One row per server-side biometric key. mine marks the key whose
                                // id equals this device's current key id.
                                current.filter { it.factor == "biometric" }.forEach { bk ->
                                    val mine = bk.keyId == thisDevice
                                    Row(
                                        Modifier.fillMaxWidth().padding(S.xs),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(Modifier.weight(1f)) {
                                            // An empty label falls back to the generic trusted
                                            // text, and this device's own row gets a suffix
                                            // appended.
                                            Text(
                                                bk.label.ifEmpty { context.getString(R.string.adult_trusted) } +
                                                    if (mine) "  · " + context.getString(R.string.adult_bioThisDevice) else "",
                                                color = C.ink,
                                                style = Txt.sm,
                                            )
                                            // The enrolment time line appears only when the server
                                            // supplied one.
                                            bk.enrolledAt?.let { at ->
                                                Text(
                                                    stringResource(R.string.adult_bioEnrolled, localStamp(context, at) ?: ""),
                                                    color = C.muted,
                                                    style = Txt.xs,
                                                )
                                            }
                                        }
                                        OlBtn(
                                            label = stringResource(R.string.common_delete),
                                            variant = OlBtnVariant.Danger,
                                            size = OlBtnSize.Sm,
                                            disabled = busy,
                                            action = {
                                                mutate {
                                                    // Both paths open the same re-auth prompt, but only
                                                    // revoking another device sends its text; revoking
                                                    // this device's own key calls bioRevokeSelf without
                                                    // it.
                                                    if (mine) {
                                                        // Server first: it is
                                                        // the one that can
                                                        // refuse.
                                                        AdultApi.bioRevokeSelf(context)
                                                        // Best-effort: a failure
                                                        // here must not make the
                                                        // accepted revocation
                                                        // read as failed.
                                                        try {
                                                            AdultBiometric.unregister(context)
                                                        } catch (e: CancellationException) {
                                                            throw e
                                                        } catch (_: Exception) {
                                                        }
                                                    } else {
                                                        // Another device's key is revoked by its key id,
                                                        // with the prompt text as proof.
                                                        AdultApi.revokeDevice(context, bk.keyId, it)
                                                    }
                                                }
                                            },
                                            prompt = OlBtnPrompt(
                                                title = context.getString(R.string.adult_revoke),
                                                message = context.getString(R.string.adult_reauthHint),
                                                placeholder = context.getString(R.string.adult_proofPlaceholder),
                                                secure = true,
                                                validate = { v ->
                                                    if (v.isEmpty()) context.getString(R.string.common_required) else null
                                                },
                                            ),
                                        )
                                    }
                                }
                                Spacer(Modifier.height(S.sm))
                                // One button whose meaning flips on thisDevice: when this device
                                // holds a key it removes that key, otherwise it enrolls a new one.
                                // The label follows the same test.
                                OlBtn(
                                    label = stringResource(
                                        if (thisDevice != null) R.string.adult_bioRemoveThis
                                        else R.string.adult_bioAdd,
                                    ),
                                    variant = OlBtnVariant.Secondary,
                                    fullWidth = true,
                                    disabled = busy,
                                    icon = { Icon(OlIcons.Lock, null) },
                                    action = {
                                        mutate {
                                            if (thisDevice != null) {
                                                // Server first: if it will
                                                // not let go, this device
                                                // still needs its factor.
                                                AdultApi.bioRevokeSelf(context)
                                                // Best-effort, and never
                                                // throwing: a revocation the
                                                // server accepted must not
                                                // read back as a failure.
                                                try {
                                                    AdultBiometric.unregister(context)
                                                } catch (e: CancellationException) {
                                                    throw e
                                                } catch (_: Exception) {
                                                }
                                            } else {
                                                // The same register-then-enroll order as the set-up
                                                // button, so a key exists on the server only if it
                                                // was created here first.
                                                AdultBiometric.register(
                                                    context,
                                                    context.getString(R.string.adult_bioPrompt),
                                                    context.getString(R.string.common_cancel),
                                                )
                                                try {
                                                    AdultApi.enroll(context, AdultApi.Factor.BIOMETRIC, proof = "")
                                                } catch (e: Exception) {
                                                    // Same as above: no stranded
                                                    // key that the server does
                                                    // not know about.
                                                    AdultBiometric.unregister(context)
                                                    throw e
                                                }
                                            }
                                        }
                                    },
                                )
                            }

                            Spacer(Modifier.height(S.lg))
                            // Tapping the header toggles whether the entries are listed.
                            Text(
                                stringResource(R.string.adult_accessLog),
                                color = C.ink,
                                style = Txt.sm.copy(fontWeight = FontWeight.SemiBold),
                                modifier = Modifier.clickable { logExpanded = !logExpanded },
                            )
                            Spacer(Modifier.height(S.sm))
                            // An empty log shows the pending note whether or not the list is
                            // expanded.
                            if (log.isEmpty()) {
                                Text(
                                    stringResource(R.string.adult_accessPending),
                                    color = C.muted,
                                    style = Txt.xs,
                                )
                            } else if (logExpanded) {
                                // Entries are drawn in the order the server returned them.
                                log.forEach { AccessRow(it) }
                            }
                            // Shown whenever a next-bump time is known, independent of whether the
                            // log is expanded.
                            nextBump?.let {
                                Text(
                                    stringResource(R.string.adult_nextBump, localStamp(context, it) ?: ""),
                                    color = C.muted,
                                    style = Txt.xs,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(S.lg))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Close is ignored while busy, so this button cannot dismiss the screen in the
                    // middle of a mutation.
                    OlBtn(
                        label = stringResource(R.string.adult_close),
                        variant = OlBtnVariant.Ghost,
                        action = { if (!busy) onClose() },
                    )
                }
            }
        }
    }

    // The PIN dialog is composed beside the security dialog, not inside it, and exists only while
    // showPin is true.
    if (showPin) {
        EnrollPinDialog(
            onDismiss = { showPin = false },
        ) { pin ->
            showPin = false
            // showPin is cleared before the work starts, so the entry dialog is already gone when
            // the biometric prompt appears.
            mutate {
                // authenticate runs before enroll is called. If it throws, no PIN is enrolled and
                // mutate maps the failure like any other.
                AdultApi.enroll(
                    context,
                    AdultApi.Factor.PIN,
                    proof = AdultBiometric.authenticate(context, titleEnroll, negative),
                    credential = pin,
                )
            }
        }
    }
}

/**
 * Collects a new PIN and hands the raw text to onConfirm. It neither closes itself nor calls the
 * server; the caller does both.
 */
@Composable
private fun EnrollPinDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Starts empty each time the dialog enters composition, because the caller removes it from
    // composition when it closes.
    var pin by remember { mutableStateOf("") }
    // The confirm button is enabled only while isValidAdultPin accepts the current text, so
    // onConfirm never receives text that check rejects.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(pin) }, enabled = isValidAdultPin(pin)) {
                Text(stringResource(R.string.adult_pinCreate))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(stringResource(R.string.adult_pinDialogTitle)) },
        text = {
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it },
                placeholder = { Text(stringResource(R.string.adult_pinDialogPlaceholder)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
        },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted,
        // PIN entry: keep it out of screenshots and the recents preview.
        properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
}
