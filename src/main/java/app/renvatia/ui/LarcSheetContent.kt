/*
 * Edits one long-acting contraception record through state holders that the caller owns and keeps
 * across recompositions. The kind chips and the date and note fields write straight into those
 * states. Save and delete run on the caller's coroutine scope, call CycleApi, and then either call
 * onSaved or put the exception message into error. The banner at the top shows that message on the
 * next recomposition. A null larc means a new record is being created, so delete is offered only
 * for an existing one.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.CycleApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the long-acting contraception editor sheet. */
@OptIn(ExperimentalLayoutApi::class)
@Composable internal fun ColumnScope.LarcSheetContent(
    error: MutableState<String?>,
    kind: MutableState<String>,
    life: Map<String, Long>,
    started: MutableState<String>,
    expires: MutableState<String>,
    note: MutableState<String>,
    larc: CycleApi.Larc?,
    scope: CoroutineScope,
    context: Context,
    onSaved: () -> Unit,
) {
    // A null error shows no banner, and a successful save does not clear it here.
    error.value?.let { Banner(text = it, tone = BannerTone.Danger) }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        LARC_KINDS.forEach { (id, lbl) ->
            val active = kind.value == id
            // The selected chip uses the darkest stage colour with white text; "other" gets its
            // own lighter background so it stands apart from the named kinds.
            Text(
                stringResource(lbl),
                modifier = Modifier
                    .background(if (active) C.stage2 else if (id == "other") C.stage0 else C.stage1, Radii.pill)
                    .clickable {
                        kind.value = id
                        // life maps kind ids to lifetimes in days; for example, with life[id] = 5
                        // the expiry becomes cycleAddDays(started, 5). A kind missing from the map
                        // keeps whatever expiry was already entered.
                        val days = life[id]
                        // Picking a kind with a known lifetime pre-fills the expiry from the start date.
                        if (days != null) expires.value = cycleAddDays(started.value, days)
                    }
                    .padding(horizontal = S.sm, vertical = S.xs),
                style = Txt.base,
                color = if (active) Color.White else C.ink,
            )
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        // Changing the start date later does not recompute the expiry; only a chip click does.
        DateBox(started.value, stringResource(R.string.mobile_cycLarcStarted), { started.value = it }, Modifier.weight(1f))
        DateBox(expires.value, stringResource(R.string.mobile_cycLarcExpires, plannerDate(expires.value)), { expires.value = it }, Modifier.weight(1f))
    }

    OutlinedTextField(value = note.value, onValueChange = { note.value = it }, modifier = Modifier.fillMaxWidth(), textStyle = Txt.body, colors = fieldColors(), singleLine = true, label = { Text(stringResource(R.string.mobile_cycLarcNote), style = Txt.sm) })

    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
            // Save is enabled only when the expiry string compares greater than or equal to the
            // start string. This is a lexicographic comparison, so a record that starts and ends
            // on the same day is allowed.
            PrimaryButton(
                text = stringResource(R.string.common_save),
                onClick = {
                    scope.launch {
                        try {
                            // Passing larc lets CycleApi tell an update of an existing record from
                            // a new one.
                            CycleApi.saveLarc(context, larc?.id, kind.value, started.value, expires.value, larc?.removed, note.value)
                            onSaved()
                        } catch (e: Exception) {
                            // Any exception is caught and only its message, or its description when
                            // it has none, is kept; onSaved is skipped, so the sheet stays open
                            // showing the banner.
                            error.value = e.message ?: e.toString()
                        }
                    }
                },
                enabled = expires.value >= started.value,
            )
        }
        if (larc != null) {
            Box(Modifier.weight(1f)) {
                DangerButton(
                    text = stringResource(R.string.common_delete),
                    onClick = {
                        scope.launch {
                            try {
                                // Delete follows the same path as save: onSaved runs on success,
                                // and on failure the message goes into error.
                                CycleApi.deleteLarc(context, larc.id)
                                onSaved()
                            } catch (e: Exception) {
                                error.value = e.message ?: e.toString()
                            }
                        }
                    },
                )
            }
        }
    }
}
