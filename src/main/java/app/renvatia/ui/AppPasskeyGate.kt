/*
 * Compose UI for an app lock, made of a settings panel, a gate around the app content and a PIN
 * screen that both of them use. Everything reads the shared AppLock.session: whether the lock is
 * enabled, whether it can be entered, the account id, a generation counter, and tickets for
 * backend calls. The PIN screen takes one ticket snapshot, runs the backend create, verify or
 * biometric step, refreshes the session, and calls onVerified only if the session still accepts
 * that snapshot. The gate either composes the content or shows the PIN screen, and it sets
 * screenshot, recents and picture-in-picture protection to match. The settings panel reuses the
 * PIN screen in verify-only mode inside secure dialogs before it turns the lock off or lets it
 * relock later.
 */
package app.renvatia.ui

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.ui.kit.CatPose
import app.renvatia.ui.kit.Mascot
import app.renvatia.ui.kit.SecondaryButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Settings panel with the lock switch, the relock-delay chips and "lock now". Turning the lock
 * off, or picking a later relock, is held in local state until the current passkey is verified in
 * a dialog.
 */
@Composable
fun AppLockSettings() {
    // True while the verify dialog for turning the lock off is requested. It is cleared on cancel,
    // on dismiss and after verification.
    var disabling by remember { mutableStateOf(false) }
    // Shown as an error line. It is set when there is no backend or setEnabled returns false, and
    // it is cleared at the start of every switch change.
    var disableFailed by remember { mutableStateOf(false) }
    // A later relock option that is waiting for passkey verification. Its non-null value is what
    // opens the verify dialog.
    var pendingAfter by remember { mutableStateOf<LockAfter?>(null) }
    // An option that has been verified but not yet saved. The LaunchedEffect below saves it and
    // then resets this to null.
    var loosenDone by remember { mutableStateOf<LockAfter?>(null) }
    val session = AppLock.session

    Column(
        modifier = Modifier.padding(vertical = S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(S.md),
        ) {
            Icon(Ink.lock, null, Modifier.size(S.xl), tint = C.blueText)
            Text(
                stringResource(R.string.mobile_appLockTitle),
                modifier = Modifier.weight(1f),
                style = Txt.h3,
                color = C.ink,
            )
            // Switching off never calls the backend directly; it only raises disabling. Switching
            // on goes straight to setEnabled with the session's current ticket.
            Switch(
                checked = session.enabled,
                onCheckedChange = { to ->
                    disableFailed = false
                    if (!to) {
                        disabling = true
                    } else {
                        // When the session has no ticket, switching on does nothing and shows no
                        // error.
                        val ticket = session.ticket()
                        if (ticket != null) {
                            val b = AppLock.backend
                            if (b == null || !b.setEnabled(ticket, true)) {
                                disableFailed = true
                            }
                        }
                    }
                },
                colors = SwitchDefaults.colors(checkedThumbColor = C.onAccent, checkedTrackColor = C.blue),
            )
        }
        Text(
            stringResource(R.string.mobile_appLockSettingsHint),
            style = Txt.sm,
            color = C.muted,
        )
        if (disableFailed) {
            Text(
                stringResource(R.string.mobile_appLockSettingError),
                style = Txt.sm,
                color = C.redText,
            )
        }
        if (session.enabled) {
            val ctx = LocalContext.current
            Text(
                stringResource(R.string.mobile_appLockAfter),
                style = Txt.label,
                color = C.muted,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // These options are listed in the same order as the ranks in looser, so the chips
                // run from strictest to most relaxed.
                listOf(
                    LockAfter.Leave to R.string.mobile_appLockAfterLeave,
                    LockAfter.Min1 to R.string.mobile_appLockAfter1,
                    LockAfter.Min5 to R.string.mobile_appLockAfter5,
                    LockAfter.Min15 to R.string.mobile_appLockAfter15,
                    LockAfter.ScreenOff to R.string.mobile_appLockAfterScreen,
                ).forEach { (opt, label) ->
                    Chip(stringResource(label), AppLock.lockAfter == opt) {
                        // Tapping the chip that is already selected is a no-op, so no dialog opens
                        // and nothing is saved.
                        if (opt == AppLock.lockAfter) return@Chip
                        // Only a later relock needs the passkey. For example, with Min5 current,
                        // picking Min1 (rank 1 against 2) saves at once, while picking Min15 (rank
                        // 3 against 2) sets pendingAfter and opens the dialog.
                        if (opt.looser(AppLock.lockAfter)) pendingAfter = opt
                        else AppPrefs.setLockAfter(ctx, opt)
                    }
                }
            }
            Text(
                stringResource(R.string.mobile_appLockAfterAdult),
                style = Txt.xs,
                color = C.muted,
            )
            // A looser choice waits for the passkey dialog; it is saved only once that has verified.
            loosenDone?.let { v ->
                LaunchedEffect(v) {
                    // The save runs in an effect keyed on the verified value. Clearing loosenDone
                    // afterwards removes the effect, so each verification saves exactly once.
                    AppPrefs.setLockAfter(ctx, v)
                    loosenDone = null
                }
            }
        }
        // "Lock now" only appears while the lock is enabled and calls AppLock.lock.
        if (session.enabled) {
            SecondaryButton(
                stringResource(R.string.mobile_appLockNow),
                onClick = { AppLock.lock() },
            )
        }
        // Loosening the lock needs the current passkey first.
        if (pendingAfter != null && session.canEnter) {
            // SecureOn keeps the passkey dialog out of screenshots. It is drawn full-size because
            // the platform default width is turned off, and it is composed only while the session
            // can be entered.
            Dialog(
                onDismissRequest = { pendingAfter = null },
                properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn, usePlatformDefaultWidth = false),
            ) {
                // The verification ticket is not used here: a successful check just moves the
                // pending option into loosenDone.
                AppPasskeyScreen(
                    verifyOnly = true,
                    onCancel = { pendingAfter = null },
                    onVerified = {
                        loosenDone = pendingAfter
                        pendingAfter = null
                    },
                )
            }
        }
        if (disabling && session.canEnter) {
            Dialog(
                onDismissRequest = { disabling = false },
                properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn, usePlatformDefaultWidth = false),
            ) {
                // Disabling uses the ticket returned by verification, not the one held by the
                // session.
                AppPasskeyScreen(
                    verifyOnly = true,
                    onCancel = { disabling = false },
                    onVerified = { ticket ->
                        disabling = false
                        val b = AppLock.backend
                        if (b == null || !b.setEnabled(ticket, false)) {
                            // A missing backend and a refused disable are reported the same way,
                            // through the shared error line.
                            disableFailed = true
                        }
                    },
                )
            }
        }
    }
}

/**
 * Returns true when this option relocks later than current, so a higher rank means a more relaxed
 * lock. For example, ScreenOff against Leave is 4 > 0, which is true.
 */
private fun LockAfter.looser(current: LockAfter): Boolean {
    // The when is exhaustive over LockAfter, so a new option will not compile until it is given a
    // rank here.
    fun rank(after: LockAfter): Int = when (after) {
        LockAfter.Leave -> 0
        LockAfter.Min1 -> 1
        LockAfter.Min5 -> 2
        LockAfter.Min15 -> 3
        LockAfter.ScreenOff -> 4
    }
    return rank(this) > rank(current)
}

/**
 * The root lock for app access: passkey setup, blocking PIN entry, fingerprint unlock, and
 * screenshot protection for the whole app. With the lock disabled it simply renders the content.
 *
 * While locked the content is NOT composed at all.
 */
@Composable
fun AppPasskeyGate(content: @Composable () -> Unit) {
    val session = AppLock.session
    val activity = LocalContext.current as? Activity
    // A true value marks a private surface that is on screen. It forces FLAG_SECURE and turns off
    // the recents screenshot even when the lock itself is off.
    val chatsScreen = PrivateSurface.active

    // Reruns whenever the activity, the enabled flag, the enter state or the private surface
    // changes. onDispose is empty, so the window flags set here stay after the gate leaves
    // composition.
    DisposableEffect(activity, session.enabled, session.canEnter, chatsScreen) {
        // Picture-in-picture keeps the app visible while the lock is on: end it.
        if (session.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity != null && activity.isInPictureInPictureMode
        ) {
            // Finishing the activity is how picture-in-picture is ended while the lock is enabled.
            activity.finish()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, the recents thumbnail is turned off while the lock is
            // enabled or a private surface is showing.
            activity?.setRecentsScreenshotEnabled(!(session.enabled || chatsScreen))
        }
        // FLAG_SECURE is set on a private surface or on the locked wall. For example, enabled with
        // canEnter false is secure, while enabled with canEnter true and no private surface clears
        // the flag.
        if (chatsScreen || (session.enabled && !session.canEnter)) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose { }
    }

    // The holder is remembered in the gate, which stays composed while locked. This lets the
    // content's saveable state come back after unlocking.
    val stateHolder = rememberSaveableStateHolder()
    // This assumes accountId is non-null whenever canEnter is true; the !! below throws if it is
    // not.
    if (session.canEnter) {
        // Saved UI state is kept per account.
        stateHolder.SaveableStateProvider(session.accountId!!) {
            content()
        }
        return
    }

    // When the account or generation changes, the PIN screen's remembered state (step, digits and
    // ticket snapshot) is thrown away and the passkey check runs again.
    key(session.accountId, session.generation) {
        // The full lock has no cancel action, and the verified ticket is passed to AppLock.open.
        AppPasskeyScreen(
            verifyOnly = false,
            onCancel = null,
            onVerified = { AppLock.open(it) },
        )
    }
}

/** Loading is kept apart from Create so setup never flashes for a user who already has a passkey. */
private enum class PinStep { Loading, Create, Confirm, Enter, Offline }

/**
 * The PIN lock screen: creates and confirms a six-digit passkey or checks the existing one,
 * with fingerprint unlock where available.
 */
@Composable
internal fun AppPasskeyScreen(
    verifyOnly: Boolean = false,
    onCancel: (() -> Unit)? = null,
    onVerified: (AppLockTicket) -> Unit,
) {
    val ctx = LocalContext.current
    val backend = AppLock.backend
    // The ticket is captured once, and every backend call uses this snapshot. If the session moves
    // on, accepts(current) rejects it and onVerified is never called.
    val ticket = remember { AppLock.session.ticket() }
    val scope = rememberCoroutineScope()
    // The screen starts in Loading so that no step is shown until the backend says whether a
    // passkey exists.
    var step by remember { mutableStateOf(PinStep.Loading) }
    var pin by remember { mutableStateOf("") }
    // Holds the first entry between Create and Confirm. Every failure and every completed request
    // clears it.
    var first by remember { mutableStateOf("") }
    // While true, submit, the keypad, fingerprint and the restart and sign-out buttons are all
    // blocked.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) } // bumped to re-run the passkey check
    // The strings are resolved during composition because failure runs inside coroutines, where
    // the composable stringResource cannot be called.
    val wrong = stringResource(R.string.chat_passkeyWrong)
    val messageMismatch = stringResource(R.string.chat_passkeyMismatch)
    val weak = stringResource(R.string.chat_passkeyWeak)
    val tooMany = stringResource(R.string.chat_passkeyTooMany)
    val offline = stringResource(R.string.mobile_appLockOffline)

    // Maps a thrown error to a message. Changed, any other reason and errors that are not
    // AppPasskeyException all fall back to the offline text; for example, an IOException has a
    // null reason and gives offline.
    fun failure(error: Throwable): String = when ((error as? AppPasskeyException)?.reason) {
        AppPasskeyFailure.Wrong -> wrong
        AppPasskeyFailure.TooMany -> tooMany
        AppPasskeyFailure.Weak -> weak
        else -> offline
    }

    // Asks the backend whether a passkey exists; stays Loading until it answers.
    LaunchedEffect(reload) {
        // Every reload first goes back to Loading, so the keypad is hidden while the check runs
        // again.
        step = PinStep.Loading
        val b = backend
        val t = ticket
        if (b == null || t == null) {
            step = PinStep.Offline
            return@LaunchedEffect
        }
        try {
            val set = b.isSet(t.accountId)
            // Verify-only mode cannot create a passkey, so an account without one ends in Offline
            // instead of Create.
            step = if (set) PinStep.Enter else if (verifyOnly) PinStep.Offline else PinStep.Create
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            step = PinStep.Offline
        }
    }

    // Worked out once per account: it needs biometrics ready on the system, a ticket and a stored
    // key for that account.
    val bioReady = remember(ticket?.accountId) {
        biometricReady(ctx) && ticket != null && AppLockBiometric.hasKey(ticket.accountId)
    }

    fun fingerprint() {
        // Fingerprint unlock is offered only on the full lock, in the Enter step, when idle, and
        // on Android 11 and later.
        if (!bioReady || busy || verifyOnly || step != PinStep.Enter) return
        val current = ticket ?: return
        val service = backend ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Without a cipher for the account no prompt is shown, and PIN entry stays.
        val key = AppLockBiometric.cipher(current.accountId) ?: return
        val prompt = BiometricPrompt.Builder(ctx)
            .setTitle(ctx.getString(R.string.mobile_appLockBioTitle))
            .setNegativeButton(ctx.getString(R.string.mobile_appLockBioUsePin), ctx.mainExecutor) { _, _ -> }
            .build()
        prompt.authenticate(BiometricPrompt.CryptoObject(key), CancellationSignal(), ctx.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The cipher the system actually unlocked is the proof, not the callback alone.
                if (!AppLockBiometric.proves(result.cryptoObject?.cipher)) return
                // Only success is handled; errors and cancellation fall back silently to the PIN
                // pad. The refresh comes before the acceptance check so the session reflects the
                // unlock.
                service.refreshSession()
                if (AppLock.session.accepts(current)) onVerified(current)
            }
        })
    }

    // The sixth digit drives the screen through its steps. Create and Confirm are handled locally,
    // and only Confirm (create) and Enter (verify) reach the backend.
    fun submit(value: String) {
        val current = ticket ?: return
        val service = backend ?: return
        if (busy) return
        when (step) {
            // The first entry is stored and the pad is cleared for the repeat, without any backend
            // call.
            PinStep.Create -> { first = value; pin = ""; step = PinStep.Confirm; return }
            // A mismatch goes back to Create with an error. For example, 123456 and then 654321
            // restarts setup, while 123456 twice goes on to create.
            PinStep.Confirm -> if (value != first) {
                first = ""; pin = ""; step = PinStep.Create; error = messageMismatch
                return
            }
            PinStep.Enter -> Unit
            else -> return
        }
        // Still being in Confirm here means the two entries matched, so this request creates a
        // passkey rather than verifies one.
        val creating = step == PinStep.Confirm
        busy = true; error = null; notice = null
        scope.launch {
            try {
                if (creating) {
                    service.create(current.accountId, value)
                } else {
                    service.verify(current.accountId, value)
                }
                // Runs only after a successful create or verify, so that the next lock can offer
                // fingerprint unlock.
                AppLockBiometric.ensureKey(current.accountId)
                service.refreshSession()
                if (AppLock.session.accepts(current)) onVerified(current)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = failure(e)
                // A failed create starts setup again from the first entry.
                if (creating) {
                    first = ""
                    step = PinStep.Create
                }
                // Changed means the backend's passkey state moved, so the check runs again and may
                // switch the step.
                if ((e as? AppPasskeyException)?.reason == AppPasskeyFailure.Changed) reload++
            } finally {
                // The digits are cleared on both success and failure, so a retry always starts
                // from an empty pad.
                pin = ""; first = ""
                busy = false
            }
        }
    }

    // Offers the fingerprint prompt as soon as PIN entry starts.
    LaunchedEffect(step) {
        // The prompt appears each time the step becomes Enter, including after a reload.
        if (step == PinStep.Enter) fingerprint()
    }
    // Back cancels where a cancel action exists; otherwise the app moves to the background.
    BackHandler { onCancel?.invoke() ?: (ctx as? Activity)?.moveTaskToBack(true) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                // The number row plus the mascot header can be taller than a short viewport;
                // scroll rather than letting the bottom keys clip. Centered when it fits.
                .verticalScroll(rememberScrollState())
                .padding(horizontal = S.lg, vertical = S.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Mascot(CatPose.Safe, size = 104.dp)
            Spacer(Modifier.height(S.sm))
            // The wordmark is drawn at twice the xxxl size wide and one xxxl high.
            AnimatedFooterWordmark(Modifier.width(S.xxxl * 2).height(S.xxxl))
            Spacer(Modifier.height(S.lg))
            // Verify-only dialogs always show the disable title, even when the dialog was opened
            // to change the relock delay. The full lock's Enter step shows no title.
            val title = when {
                verifyOnly -> R.string.mobile_appLockDisableTitle
                step == PinStep.Create -> R.string.mobile_appLockCreate
                step == PinStep.Confirm -> R.string.chat_passkeyConfirm
                else -> null
            }
            title?.let {
                Text(
                    stringResource(it),
                    style = Txt.body,
                    color = C.ink,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            if (step == PinStep.Create) {
                Text(
                    stringResource(R.string.mobile_appLockCreateHint),
                    modifier = Modifier.widthIn(max = 320.dp).padding(top = S.xs),
                    style = Txt.xs,
                    color = C.muted,
                    textAlign = TextAlign.Center,
                )
            }
            if (title != null) Spacer(Modifier.height(S.lg))
            // Six dots, with pin.length of them filled.
            PinDots(6, pin.length, PinPadDefaults.page)
            // The fixed-height slot keeps the pad from jumping. It shows a spinner first, nothing
            // when offline, then the error, then the notice.
            Box(
                Modifier.fillMaxWidth().height(S.xxl),
                contentAlignment = Alignment.Center,
            ) {
                if (busy || step == PinStep.Loading) {
                    CircularProgressIndicator(Modifier.size(S.lg), color = C.blue, strokeWidth = 2.dp)
                } else if (step == PinStep.Offline) {
                    // The offline message is shown below.
                } else if (error != null) {
                    Text(error!!, style = Txt.sm, color = C.redText, textAlign = TextAlign.Center)
                } else if (notice != null) {
                    Text(notice!!, style = Txt.xs, color = C.blueText, textAlign = TextAlign.Center)
                }
            }
            if (step == PinStep.Offline) {
                Text(
                    offline,
                    style = Txt.sm,
                    color = C.muted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(S.sm))
                // Retry clears the error and bumps reload, which runs the passkey check again from
                // Loading.
                SecondaryButton(stringResource(R.string.mobile_retry), onClick = {
                    error = null
                    reload++
                })
            }
            // The keypad only exists in the three input steps, so Loading and Offline cannot take
            // digits.
            if (step == PinStep.Create || step == PinStep.Confirm || step == PinStep.Enter) {
                Spacer(Modifier.height(S.md))
                PinKeys(
                    PinPadDefaults.page,
                    enabled = !busy,
                    showBio = bioReady && step == PinStep.Enter && !verifyOnly,
                    onDigit = { digit ->
                        error = null; notice = null
                        if (pin.length < 6) {
                            pin += digit
                            // Input past six digits is ignored, and the sixth digit submits
                            // straight away without a confirm key.
                            if (pin.length == 6) submit(pin)
                        }
                    },
                    onBack = { error = null; notice = null; pin = pin.dropLast(1) },
                    onBio = { error = null; notice = null; fingerprint() },
                )
            }
            Spacer(Modifier.height(S.lg))
            Row(
                Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (step == PinStep.Enter) {
                    // Only offered in the Enter step. The call runs with busy set, so the keypad
                    // is blocked until it returns.
                    TextButton(
                        onClick = {
                            val current = ticket ?: return@TextButton
                            val service = backend ?: return@TextButton
                            busy = true
                            scope.launch {
                                try {
                                    error = null; notice = null
                                    service.restartWithDiscoverablePasskey(current.accountId)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    // Both fields are set on failure. The slot shows the error
                                    // because it takes priority over the notice.
                                    error = failure(e)
                                    notice = offline
                                } finally {
                                    busy = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) { Text(stringResource(R.string.mobile_appLockRestart)) }
                }
                Spacer(Modifier.weight(1f))
                // With a cancel action there is no sign-out; the locked wall offers sign-out instead.
                if (onCancel != null) {
                    TextButton(onClick = onCancel) {
                        Text(stringResource(R.string.mobile_appLockCancel))
                    }
                } else {
                    // Sign-out appears only on the full lock, where there is no cancel action, and
                    // is disabled while a request runs.
                    TextButton(
                        onClick = { backend?.signOut() },
                        enabled = !busy,
                    ) { Text(stringResource(R.string.mobile_appLockSignOutFirstRun)) }
                }
            }
        }
    }
}

/**
 * True only on Android 11 and later when the system reports BIOMETRIC_SUCCESS. runCatching turns
 * any exception from the system service into false.
 */
private fun biometricReady(context: Context): Boolean = runCatching {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        (context.getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS)
}.getOrDefault(false)
