/*
 * Renders the account part of settings as one composable that switches between a signed-in summary
 * and an email/password sign-in form. Local state (signedIn, email, password, busy, error) is kept
 * with remember and seeded once from RenvaTiaAuth. The button handlers change that state. Sign-in
 * runs in a coroutine scope tied to the composition, and onSignedIn and onSignedOut let the caller
 * react after the local state has changed.
 */
package app.renvatia.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.launch

// ─── Account ────────────────────────────────────────────────────────────────

@Composable
fun AccountBody(onSignedIn: () -> Unit, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from RenvaTiaAuth only on first composition, so auth changes made elsewhere are not seen
    // here; the sign-in and sign-out handlers below update this flag themselves.
    var signedIn by remember { mutableStateOf(RenvaTiaAuth.isSignedIn(context)) }
    // Pre-fills the form with the stored email; orEmpty turns a null into an empty field, which
    // keeps the sign-in button disabled until something is typed.
    var email by remember { mutableStateOf(RenvaTiaAuth.signedInEmail(context).orEmpty()) }
    var password by remember { mutableStateOf("") }
    // While true, both fields and the sign-in button are disabled, so a second sign-in cannot
    // start while one is pending.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.padding(horizontal = S.md).padding(bottom = S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        if (signedIn) {
            // Unlike signedIn, this is read again on every recomposition of the signed-in branch;
            // when it is null, the label falls back to email and the handle to an empty string.
            val account = RenvaTiaAuth.account(context)
            // Prefer the account's own label; fall back to the stored email.
            val label = account?.label ?: email
            Text(
                text = stringResource(R.string.mobile_setSigned) + " " + label,
                style = Txt.body,
                color = C.ink,
            )
            // Show the signed-in email when the account has a non-blank one.
            account?.email?.takeIf { it.isNotBlank() }?.let { addr ->
                Text(
                    text = addr,
                    style = Txt.sm,
                    color = C.muted,
                )
            }
            Text(
                text = stringResource(R.string.mobile_setSignedNote),
                style = Txt.xs,
                color = C.muted,
            )
            // Each button sits in a Box with weight(1f), so the two split the row width evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                Box(Modifier.weight(1f)) {
                    SecondaryButton(stringResource(R.string.mobile_setOpenWeb), onClick = {
                        // Opens the account's settings page in the system browser.
                        val handle = account?.handle.orEmpty()
                        val url = "https://service.example/$handle/settings"
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    })
                }
                Box(Modifier.weight(1f)) {
                    // Storage is cleared first, then the caller is notified, then the view flips
                    // to the form; the password is wiped but the email is kept, so signing back in
                    // only needs the password.
                    DangerButton(stringResource(R.string.header_signOut), onClick = {
                        RenvaTiaAuth.signOut(context); onSignedOut(); signedIn = false; password = ""
                    })
                }
            }
        } else {
            Text(stringResource(R.string.mobile_setSignInNote),
                style = Txt.xs, color = C.muted)
            // Each edit also clears error, so a stale failure banner disappears as soon as the
            // user retypes.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                textStyle = Txt.body,
                label = { Text(stringResource(R.string.header_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = fieldColors(),
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = null },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                textStyle = Txt.body,
                label = { Text(stringResource(R.string.psnd_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = fieldColors(),
            )
            // The !! is safe to reach because the null check just above reads the same state value
            // in this composition.
            if (error != null) Banner(error!!, BannerTone.Danger)
            // Enabled only when nothing is pending and both fields hold non-blank text; for
            // example, email "a@b" with a password of a single space stays disabled.
            PrimaryButton(stringResource(R.string.mobile_setSignIn),
                enabled = !busy && email.isNotBlank() && password.isNotBlank(), loading = busy) {
                // Set before launching, so the button shows loading at once and cannot be tapped
                // again before the coroutine starts.
                busy = true; error = null
                scope.launch {
                    // On failure the message is RenvaTiaAuth.lastError, or a localized generic
                    // string when that is null; on success the caller is told only after signedIn
                    // has flipped.
                    if (RenvaTiaAuth.signIn(context, email, password).isSuccess) {
                        signedIn = true; error = null; onSignedIn()
                    } else error = RenvaTiaAuth.lastError ?: context.getString(R.string.login_error)
                    // Reset after either outcome, so the form is editable again after a failed
                    // attempt.
                    busy = false
                }
            }
        }
    }
}
