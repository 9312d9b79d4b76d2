/*
 * Shows a card where the user turns photo backup on or off, picks the first day to back up from,
 * and watches live counts. The card reads its starting values from Backup once, and every later
 * change from the user is written both to local Compose state and to Backup. A ticker bumps a
 * counter every few seconds, and that counter is the key for re-reading the scanned, queued and
 * last-run values. If backup is switched on without media permission, the request goes through the
 * permission launcher, and its callback turns backup on and starts a run. The date dialog converts
 * between the stored ISO date string and UTC epoch milliseconds.
 */
package app.renvatia.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.media.MediaOriginal
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.ScenePlate
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.work.Backup
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Photos backup card: an enable toggle, a "back up photos from" date, and live status.
 */
@Composable
fun BackupCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // These values are read from Backup only on first composition, so after that they change only
    // through this card's own writes.
    var enabled by remember { mutableStateOf(Backup.enabled(context)) }
    var since by remember { mutableStateOf(Backup.since(context)) }
    // This counter's value is never shown; it exists only to re-key the remembered status read
    // below.
    var refresh by remember { mutableStateOf(0) }
    var editingDate by remember { mutableStateOf(false) }
    // Permission is checked again only in the launcher callback, so a grant made elsewhere is not
    // noticed until that callback runs.
    var hasPermission by remember { mutableStateOf(MediaOriginal.hasPermissions(context)) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The returned result map is ignored and hasPermissions is queried again, so the card
        // trusts that check instead of the individual grants.
        hasPermission = MediaOriginal.hasPermissions(context)
        if (hasPermission) {
            // Local state and the stored flag are set together so the switch and Backup stay in
            // step.
            enabled = true
            Backup.setEnabled(context, true)
            Backup.runNow(context)
        }
    }

    // re-read the backup counts every 3 seconds while the card is on-screen.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it starts once, and it is cancelled when the card leaves
        // composition.
        while (true) { delay(3000); refresh++ }
    }

    // This is recomputed whenever refresh or enabled changes. A last value of 0L means no run has
    // happened, so lastRun becomes null and the status line shows the "never" text.
    val (scanned, queued, lastRun) = remember(refresh, enabled) {
        val last = Backup.last(context)
        Triple(
            Backup.scanned(context),
            Backup.queued(context),
            if (last == 0L) null else java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
            ).format(java.util.Date(last)),
        )
    }

    SectionCard(modifier = modifier.fillMaxWidth()) {
        ScenePlate(
            R.drawable.game_scene_backup,
            Modifier.fillMaxWidth().aspectRatio(2.2857144f),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(S.sm),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(S.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.mobile_phBackup), style = Txt.h3, color = C.ink)
                    Text(stringResource(R.string.mobile_phBackupOn), style = Txt.xs, color = C.muted)
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = { on ->
                        if (on && !hasPermission) {
                            // Turning the switch on without permission leaves it off; only the
                            // launcher callback can turn it on. Turning it off never asks for
                            // permission.
                            permissionLauncher.launch(MediaOriginal.permissions())
                        } else {
                            enabled = on
                            Backup.setEnabled(context, on)
                            if (on) Backup.runNow(context)
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = C.onBlue,
                        checkedTrackColor = C.blue,
                    ),
                )
            }
            Text(stringResource(R.string.mobile_phBackupNote), style = Txt.sm, color = C.muted)

            // Because refresh is read during composition, the card recomposes on every tick, so
            // isPartial is checked again each time.
            if (!hasPermission) {
                Banner(
                    stringResource(R.string.mobile_filesPermission),
                    tone = BannerTone.Warn,
                )
            } else if (MediaOriginal.isPartial(context)) {
                // access was granted to only some photos; tapping asks again.
                Banner(
                    stringResource(R.string.mobile_phBackupPartial),
                    tone = BannerTone.Warn,
                    modifier = Modifier.clickable { permissionLauncher.launch(MediaOriginal.permissions()) },
                )
            }

            // back-up start date, kept as an ISO date string.
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.mobile_phBackupSince),
                    modifier = Modifier.weight(1f),
                    style = Txt.sm,
                    color = C.ink,
                )
                // The button shows the stored date string as it is, with no formatting.
                SecondaryButton(
                    text = since,
                    onClick = { editingDate = true },
                )
            }
            // The format placeholders are filled in the order scanned, queued, last run.
            Text(
                stringResource(
                    R.string.mobile_phBackupStatus,
                    scanned.toString(), queued.toString(), lastRun ?: stringResource(R.string.mobile_phBackupNever),
                ),
                style = Txt.xs, color = C.muted,
            )
            if (enabled) {
                PrimaryButton(
                    stringResource(R.string.mobile_phBackupNow),
                    {
                        Backup.runNow(context)
                        // Bumping refresh re-reads the counts at once instead of waiting for the
                        // next tick.
                        refresh++
                    },
                )
            }
        }
    }

    if (editingDate) {
        // The date is read as midnight UTC to match the picker's millisecond values. If since does
        // not parse as an ISO date, initial is null and the picker opens with nothing selected.
        val initial = runCatching {
            LocalDate.parse(since).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }.getOrNull()
        // This state is created inside the if block, so each time the dialog opens it starts from
        // the current since.
        val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { editingDate = false },
            confirmButton = {
                PrimaryButton(
                    "Save",
                    {
                        // Converting back with UTC undoes the parse above, so the same calendar
                        // day round-trips. If nothing is selected, since stays as it was but the
                        // dialog still closes.
                        datePickerState.selectedDateMillis?.let { ms ->
                            since = LocalDate.ofInstant(
                                java.time.Instant.ofEpochMilli(ms), ZoneOffset.UTC,
                            ).toString()
                            Backup.setSince(context, since)
                        }
                        editingDate = false
                    },
                )
            },
            dismissButton = { SecondaryButton("Cancel", { editingDate = false }) },
        ) { DatePicker(state = datePickerState) }
    }
}
