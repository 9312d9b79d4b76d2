/*
 * The signed-out screen: the sign-in page and the pages it leads to (create account, the
 * recovery words of a new account, forgot password, a Google sign-up that still needs a handle),
 * built from the pieces in AuthScreensKt. The language chip sits above every page.
 */
package app.renvatia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.Txt
import kotlinx.coroutines.launch
import stubs.google.GoogleAccounts

/** Which signed-out page shows. */
private sealed interface AuthStep {
    data object SignIn : AuthStep
    data object SignUp : AuthStep
    data class Words(val handle: String, val words: List<String>) : AuthStep
    data class Forgot(val email: String) : AuthStep
    data class Google(val outcome: RenvaTiaAuth.GoogleOutcome.NeedsHandle) : AuthStep
}

/** Signed out: sign in, or create an account; [onSignedIn] runs once a session is stored. */
@Composable
fun AuthScreen(activity: RenvaTiaActivity, onSignedIn: () -> Unit) {
    var step by remember { mutableStateOf<AuthStep>(AuthStep.SignIn) }
    Column(
        Modifier.fillMaxSize().background(C.bg).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(Modifier.widthIn(max = 480.dp).fillMaxWidth()) {
            // The language is stored, then the activity is made again so the new locale applies.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                LanguageChip(onPicked = { AppPrefs.setLocale(activity, it); activity.recreate() })
            }
            Spacer(Modifier.height(16.dp))
            when (val s = step) {
                AuthStep.SignIn -> AuthPage(
                    activity, onSignedIn,
                    onForgot = { step = AuthStep.Forgot(it) },
                    onSignUp = { step = AuthStep.SignUp },
                    onNeedsHandle = { step = AuthStep.Google(it) },
                )
                AuthStep.SignUp -> SignUpPage(
                    onBack = { step = AuthStep.SignIn },
                    onCreated = { handle, words -> step = AuthStep.Words(handle, words) },
                )
                is AuthStep.Words -> RecoveryWords(s.handle, s.words, onSignedIn)
                is AuthStep.Forgot -> ForgotPage(s.email, onBack = { step = AuthStep.SignIn })
                is AuthStep.Google -> GoogleHandlePage(s.outcome, onBack = { step = AuthStep.SignIn }, onSignedIn = onSignedIn)
            }
        }
    }
}

/** The sign-in page: login (email or handle) and password, Google, and the ways on. */
@Composable
private fun AuthPage(
    activity: RenvaTiaActivity,
    onSignedIn: () -> Unit,
    onForgot: (String) -> Unit,
    onSignUp: () -> Unit,
    onNeedsHandle: (RenvaTiaAuth.GoogleOutcome.NeedsHandle) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var login by remember { mutableStateOf(RenvaTiaAuth.signedInEmail(context).orEmpty()) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var googleBusy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Text(stringResource(R.string.header_signIn), color = C.ink, fontWeight = FontWeight.Bold, style = Txt.h2)
    Spacer(Modifier.height(16.dp))
    AuthGuide(showForgotHint = true)
    AuthField(stringResource(R.string.auth_emailOrHandle), login, !busy, { login = it; error = null },
        KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next))
    Spacer(Modifier.height(10.dp))
    AuthField(stringResource(R.string.auth_password), password, !busy, { password = it; error = null },
        KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), password = true)
    error?.let { Text(it, color = C.redText, style = Txt.sm, modifier = Modifier.padding(top = 10.dp)) }
    Spacer(Modifier.height(16.dp))
    AuthButton(stringResource(R.string.header_signIn), login.isNotBlank() && password.isNotEmpty(), busy) {
        busy = true
        scope.launch {
            RenvaTiaAuth.signIn(context, login.trim(), password)
                .onSuccess { onSignedIn() }
                .onFailure { error = it.message ?: context.getString(R.string.login_error) }
            busy = false
        }
    }
    Text(stringResource(R.string.forgot_title), color = C.blueText, style = Txt.sm,
        modifier = Modifier.padding(vertical = 12.dp).clickable { onForgot(login.trim()) })
    OrDivider()
    GoogleButton(googleBusy) {
        googleBusy = true
        scope.launch {
            try {
                // No token means the account picker was dismissed: nothing to report.
                val token = GoogleAccounts.idToken(activity, activity.googleWebClientId) ?: return@launch
                RenvaTiaAuth.signInWithGoogle(context, token)
                    .onSuccess {
                        when (it) {
                            is RenvaTiaAuth.GoogleOutcome.SignedIn -> onSignedIn()
                            is RenvaTiaAuth.GoogleOutcome.NeedsHandle -> onNeedsHandle(it)
                        }
                    }
                    .onFailure { error = it.message ?: context.getString(R.string.login_error) }
            } finally { googleBusy = false }
        }
    }
    Spacer(Modifier.height(20.dp))
    AuthButton(stringResource(R.string.auth_createAccount), true, false, onSignUp)
}

/** A new account's recovery words, shown once; the account is already signed in. */
@Composable
private fun RecoveryWords(handle: String, words: List<String>, onDone: () -> Unit) {
    Text(stringResource(R.string.auth_recoveryTitle), color = C.ink, fontWeight = FontWeight.Bold, style = Txt.h2)
    Text("app.example/$handle", color = C.muted, style = Txt.sm, modifier = Modifier.padding(top = 4.dp))
    Text(stringResource(R.string.auth_recoveryNote), color = C.ink, style = Txt.body, modifier = Modifier.padding(vertical = 16.dp))
    words.forEachIndexed { i, w ->
        Text("${i + 1}. $w", color = C.ink, style = Txt.mono, modifier = Modifier.padding(vertical = 2.dp))
    }
    Spacer(Modifier.height(20.dp))
    AuthButton(stringResource(R.string.onboard_start), true, false, onDone)
}
