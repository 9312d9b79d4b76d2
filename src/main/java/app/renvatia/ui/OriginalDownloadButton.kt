/*
 * Starts a save of a file's original through OriginalExports and shows progress, failure and saved
 * states from the shared OriginalExports.status flow. For a protected file, a click first opens a
 * secure confirmation dialog. Otherwise, or after confirming, save checks the AdultIdle timer,
 * sets the local starting flag and launches OriginalExports.pick in the composition's coroutine
 * scope. Compact mode shows only an icon with a progress ring, while full mode adds a progress
 * bar, a cancel action and result messages.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.net.AdultIdle
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.work.OriginalExports
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope

/** Saves the original of a file to a location the user picks. */
@Composable
fun OriginalDownloadButton(
  fileId: String? = null,
  protected: Boolean = false,
  compact: Boolean = false,
) {
  // With no fileId nothing is composed, so neither the button nor the dialog can appear.
  if (fileId == null) return
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Only show an export that belongs to this user and file, and hide private ones while locked.
  val status = OriginalExports.status.collectAsState().value?.takeIf {
    it.owner == RenvaTiaAuth.userId(context) && it.fileId == fileId &&
      (!it.private || AdultApi.unlocked)
  }
  // Keying on fileId resets starting, confirm and failed whenever the composable is reused for
  // another file.
  var starting by remember(fileId) { mutableStateOf(false) }
  var confirm by remember(fileId) { mutableStateOf(false) }
  var failed by remember(fileId) { mutableStateOf(false) }
  // Busy is true while the local launch is running, or while the shared export reports connecting
  // or saving. A null, failed or saved status counts as idle unless starting is set.
  val busy = starting || status?.phase in listOf("connecting", "saving")
  val label = stringResource(R.string.mobile_originalDownload)

  Column(
    modifier = if (compact) Modifier.width(48.dp) else Modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    if (compact) {
      IconButton(
        onClick = { if (protected) confirm = true else save(protected, context, scope, { starting = it }, { failed = it }, fileId) },
        modifier = Modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp),
        enabled = !busy,
      ) {
        when {
          busy -> CircularProgressIndicator(
            progress = { if (status != null && status.total > 0) (status.written.toFloat() / status.total).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
          )
          // Only the local failed flag tints the icon here, so a shared status with phase failed
          // does not show in compact mode.
          failed -> Icon(painterResource(R.drawable.ic_download), contentDescription = null, tint = C.redText, modifier = Modifier.size(18.dp))
          else -> Icon(painterResource(R.drawable.ic_download), contentDescription = null, modifier = Modifier.size(18.dp))
        }
      }
    } else {
      TextButton(
        onClick = { if (protected) confirm = true else save(protected, context, scope, { starting = it }, { failed = it }, fileId) },
        enabled = !busy,
      ) { Text(label) }
    }
    if (!compact && busy) {
      LinearProgressIndicator(
        progress = { if (status != null && status.total > 0) (status.written.toFloat() / status.total).coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth(),
      )
      Text(stringResource(R.string.mobile_originalSaving), color = C.muted, style = Txt.xs)
      // Cancel appears only for a running shared export. When busy comes from starting alone, the
      // bar and text show without it.
      if (status?.phase in listOf("connecting", "saving")) {
        TextButton(onClick = { OriginalExports.cancel(context) }) { Text(stringResource(R.string.mobile_cancel)) }
      }
    } else if (!compact && (failed || status?.phase == "failed")) {
      Text(stringResource(R.string.mobile_originalFailed), color = C.redText, style = Txt.xs)
    } else if (!compact && status?.phase == "saved") {
      Text(stringResource(R.string.mobile_originalSaved), color = C.muted, style = Txt.xs)
    }
  }
  if (confirm) {
    AlertDialog(
      onDismissRequest = { confirm = false },
      title = { Text(label) },
      text = { Text(stringResource(R.string.mobile_originalPrivateWarning)) },
      dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.mobile_cancel)) } },
      confirmButton = {
        TextButton(onClick = {
          confirm = false
          save(protected, context, scope, { starting = it }, { failed = it }, fileId)
        }) { Text(label) }
      },
      properties = DialogProperties(securePolicy = SecureFlagPolicy.SecureOn),
    )
  }
}

private fun save(
  protected: Boolean,
  context: Context,
  scope: CoroutineScope,
  setStarting: (Boolean) -> Unit,
  setFailed: (Boolean) -> Unit,
  fileId: String,
) {
  // For protected saves, an expired idle timer calls AdultApi.lock and returns before any state
  // changes. Otherwise touch refreshes the timer.
  if (protected) {
    val live = AdultIdle
    if (live.expired) { AdultApi.lock(context, true); return }
    live.touch()
  }
  // Setting starting before the launch disables the button at once, so a repeated click cannot
  // begin a second pick.
  setStarting(true)
  setFailed(false)
  scope.launch {
    try {
      OriginalExports.pick(context, fileId, protected)
    } catch (_: Exception) {
      setFailed(true)
    } finally {
      setStarting(false)
    }
  }
}
