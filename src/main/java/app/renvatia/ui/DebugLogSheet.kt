/*
 * Shows a bottom sheet for diagnosing the app. It reads three sources: the live LogBus lines, the
 * current user's upload jobs from UploadDatabase, and a crash.log file in the app's files
 * directory. The screen shows a trimmed view of each source. The Copy and Send buttons build a
 * fuller plain-text report through dump and pass it through redact before it goes to the clipboard
 * or a share chooser.
 */
package app.renvatia.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.renvatia.LogBus
import app.renvatia.LogLine
import app.renvatia.data.UploadDatabase
import app.renvatia.data.UploadJob
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.redact
import app.renvatia.ui.kit.SecondaryButton
import java.io.File

const val SHOW_DEBUG_LOG = true

/** Sheet with this device, recent uploads, crash.log and the log, which can be
 *  copied or shared in one go. */
@Composable
fun DebugLogSheet(version: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val lines = LogBus.lines.collectAsState()
    // remember has no keys, so the jobs query is built once while the sheet stays in composition.
    // collectAsState shows an empty list until the first emission arrives.
    val jobs = remember {
        UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx).orEmpty())
    }.collectAsState(emptyList())
    // The file is read once per composition and cut to its first 4000 characters. A missing file
    // gives null, which hides the crash section and leaves it out of dump.
    val crash = remember {
        val f = File(ctx.filesDir, "crash.log")
        if (f.exists()) f.readText().take(4000) else null
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = C.bg, contentColor = C.ink,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .padding(horizontal = S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically) {
                Text("v$version · log", style = Txt.h3, color = C.ink,
                    modifier = Modifier.weight(1f))
                // dump runs when the button is tapped, so the copied text holds the state values
                // from that moment, not from the last recomposition.
                SecondaryButton("Copy", {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText(
                        "1ife log", redact(dump(version, crash, lines, jobs))))
                })
                // createChooser lets the user pick the target app each time. The text is built and
                // redacted the same way as for Copy.
                SecondaryButton("Send", {
                    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT,
                            redact(dump(version, crash, lines, jobs))), "1ife log"))
                })
            }
            if (jobs.value.isNotEmpty()) {
                Text("uploads", style = Txt.label, color = C.muted)
                // Only the first 8 jobs are listed here, while dump writes all of them. Failed
                // jobs are drawn in red.
                jobs.value.take(8).forEach {
                    Text("${it.state} · ${it.name} · ${it.sent}/${it.size} · " +
                        "tries ${it.tries}${it.error?.let { e -> " · $e" }.orEmpty()}",
                        style = Txt.mono, color = if (it.state == "failed")
                            C.redText else C.ink)
                }
            }
            if (crash != null) {
                Text("crash.log", style = Txt.label, color = C.redText)
                // The screen shows only 600 of the up to 4000 characters read; the report carries
                // all of them.
                Text(crash.take(600), style = Txt.mono, color = C.redText)
            }
            Text("log", style = Txt.label, color = C.muted)
            // asReversed returns a reversed view of the list, so the last element of LogBus.lines
            // appears at the top.
            val ls = lines.value.asReversed()
            LazyColumn(Modifier.weight(1f)) {
                items(ls.size) {
                    val l = ls[it]
                    Text("${l.time} ${l.tag} ${l.msg}", style = Txt.mono,
                        color = C.ink)
                }
            }
        }
    }
}

/**
 * Each line of the report reads State.value directly rather than a snapshot from composition. With
 * a crash file present, the order is a device header, then uploads, then crash.log, then log.
 */
private fun dump(version: String, crash: String?,
                 lines: State<List<LogLine>>,
                 jobs: State<List<UploadJob>>) =
    buildString {
        appendLine("1ife v$version · ${Build.MANUFACTURER} ${Build.MODEL} · " +
            "Android ${Build.VERSION.RELEASE}")
        appendLine("--- uploads")
        jobs.value.forEach {
            appendLine("${it.state} ${it.name} ${it.sent}/${it.size} " +
                "tries=${it.tries} session=${it.sessionId ?: "-"} ${it.error ?: ""}")
        }
        // The crash section and its header are written only when a crash.log text was read.
        crash?.let { appendLine("--- crash.log"); appendLine(it) }
        appendLine("--- log")
        lines.value.forEach { appendLine("${it.time} ${it.tag} ${it.msg}") }
    }
