/*
 * Renders the YouTube connection panel from state the caller owns and shares, reading and writing
 * those holders directly so the caller sees every change. The status line, browser button,
 * cookie-paste toggle and error line are always shown. The pasted-cookie field appears only while
 * importing is on. The disconnect button appears only for a connected session. The busy flag
 * disables all controls while a load runs, and the error holder collects status text from that
 * load.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every constructor value is a reference to state held outside, so the panel keeps no state of its
 * own and recomposes whenever those holders change.
 */
internal class YouTubeConnectionContent(
    private val browser: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val owner: String,
    private val session: MutableState<MusicApi.YouTubeSession?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val importing: MutableState<Boolean>,
    private val cookies: MutableState<String>,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(S.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    when {
                        // A null session is treated as not yet loaded, so the loading text shows
                        // before any connected or account text.
                        session.value == null -> stringResource(R.string.common_loading)
                        session.value?.connected == true -> stringResource(R.string.mobile_playYouTubeConnected)
                        else -> stringResource(R.string.mobile_playYouTubeAccount)
                    },
                    style = Txt.sm,
                )
                Text(stringResource(R.string.mobile_playYouTubeBrowserHint), style = Txt.xs)
                // Asking for the browser also clears any earlier error, so a stale message does
                // not stay beside a fresh attempt.
                TextButton(
                    { browser.value = true; error.value = null },
                    enabled = !busy.value,
                ) {
                    Text(stringResource(R.string.mobile_playYouTubeOpenBrowser))
                }
                // The pasted text is emptied on every toggle, both when the field opens and when
                // it closes, so hidden cookie text is never kept.
                TextButton({ importing.value = !importing.value; cookies.value = "" }, enabled = !busy.value) {
                    Text(stringResource(R.string.mobile_playYouTubeCookieFallback))
                }
                if (importing.value) {
                    OutlinedTextField(
                        cookies.value,
                        { cookies.value = it.take(64 * 1024) },
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        textStyle = Txt.xs,
                        label = { Text(stringResource(R.string.mobile_playYouTubeCookieInput)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = false,
                        maxLines = 4,
                        colors = fieldColors(),
                    )
                }
                if (session.value?.connected == true) {
                    TextButton(
                        {
                            // Busy is set before the coroutine starts, so every button is disabled
                            // at once and a double tap cannot start a second load; the trailing
                            // lambda hands busy values back, and status text is routed into error.
                            busy.value = true
                            scope.launch {
                                loadYouTubeSession(ctx, owner, reload, status = { error.value = it }) {
                                    busy.value = it
                                }
                            }
                        },
                        enabled = !busy.value,
                    ) {
                        Text(stringResource(R.string.mobile_playYouTubeDisconnect))
                    }
                }
                // Any status or error text from the load shows in red at the end of the column.
                error.value?.let { Text(it, color = C.red, style = Txt.xs) }
            }
    }
}

/**
 * The YouTube connection dialog: the account's session state, sign-in in the in-app browser or a
 * pasted cookie file, and disconnecting. Saving a connection calls [onConnected]; [linkAfter]
 * tells that the import dialog comes back after it.
 */
@Composable
fun YouTubeConnection(onDismiss: () -> Unit, onConnected: () -> Unit, linkAfter: Boolean) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val owner = RenvaTiaAuth.userId(ctx) ?: return
    val browser = remember { mutableStateOf(false) }
    val session = remember { mutableStateOf<MusicApi.YouTubeSession?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val importing = remember { mutableStateOf(false) }
    val cookies = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    LaunchedEffect(reload.intValue) {
        runCatching { MusicApi.youtubeSession(ctx) }
            .onSuccess { session.value = it }
            .onFailure { session.value = MusicApi.YouTubeSession(owner, false); error.value = it.message }
    }
    val close = {
        YouTubeFlow.connecting.value = false
        if (!linkAfter) YouTubeFlow.linkAfter.value = false
        onDismiss()
    }
    // Saves a connection from a cookie file, the pasted one or the browser's.
    val use: (String) -> Unit = { file ->
        busy.value = true
        error.value = null
        scope.launch {
            runCatching { MusicApi.connectYouTube(ctx, owner, file) }
                .onSuccess { onConnected() }
                .onFailure { error.value = it.message }
            busy.value = false
        }
    }
    if (browser.value) {
        YouTubeBrowser(owner, busy.value, error.value, { browser.value = false }) { _, file -> use(file) }
        return
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        title = { Text(stringResource(R.string.mobile_connectYouTube)) },
        text = { YouTubeConnectionContent(browser, scope, ctx, owner, session, busy, error, importing, cookies, reload)() },
        confirmButton = {
            if (importing.value) {
                TextButton(onClick = { use(cookies.value) }, enabled = !busy.value && cookies.value.isNotBlank()) {
                    Text(stringResource(R.string.common_save))
                }
            }
        },
        dismissButton = { TextButton(onClick = close, enabled = !busy.value) { Text(stringResource(R.string.common_close)) } },
        containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.muted,
    )
}

/**
 * Disconnects the account's YouTube session and reads it again: [busy] hears when the work
 * starts and ends, [status] the failure's message.
 */
internal suspend fun loadYouTubeSession(
    ctx: Context, owner: String, reload: MutableIntState, status: (String?) -> Unit, busy: (Boolean) -> Unit,
) {
    busy(true)
    runCatching { MusicApi.disconnectYouTube(ctx, owner) }
        .onSuccess { status(null); reload.intValue++ }
        .onFailure { status(it.message) }
    busy(false)
}
