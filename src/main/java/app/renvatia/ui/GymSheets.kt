/*
 * Shows a dialog for creating a custom exercise from a typed name, a category picked from a
 * dropdown and an optional primary muscle picked from chips. All form state is remembered inside
 * the composable, so nothing is shared with the caller until save. Save is enabled only for a
 * non-blank name and a chosen category. It then launches a coroutine that calls
 * GymApi.createCustomExercise and hands the returned exercise to onSave. Cancel or an outside
 * dismiss calls onDismiss instead.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.renvatia.net.GymApi
import kotlinx.coroutines.launch

// Rule / colour / muscle catalogues.

private val RULE_KEYS = listOf("linear", "greyskull", "double", "time", "none")

/**
 * Each entry is a "#RRGGBB" hex string, eight in a fixed order.
 */
private val ROUTINE_COLORS = listOf(
    "#0041AA", // blue
    "#0E7C66", // teal
    "#C2185B", // pink
    "#B8342A", // red
    "#6B4EFF", // violet
    "#F29900", // amber
    "#1B5E20", // green
    "#012A58"  // dark blue
)

/**
 * Each key is both the value stored as the primary muscle and the suffix of its label key, so
 * "middle back" is looked up as "body.middle back".
 */
private val MUSCLES = listOf(
    "chest", "lats", "middle back", "shoulders", "biceps", "triceps",
    "quadriceps", "hamstrings", "glutes", "calves", "abdominals",
    "lower back", "forearms", "traps"
)

// ---------------------------------------------------------------------------
// Create-custom-exercise dialog
// ---------------------------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomExerciseDialog(onDismiss: () -> Unit, onSave: (GymApi.Exercise) -> Unit) {
    // Read during composition because the save coroutine runs outside composition and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // The scope is tied to this dialog's composition, so leaving composition cancels a save still
    // in flight and onSave is then never called.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // Null means no category is chosen yet, and it gates both the muscle chips and the save
    // button.
    var category by remember { mutableStateOf<String?>(null) }
    var categoryOpen by remember { mutableStateOf(false) }
    // Stays null unless a chip is tapped, and is then sent as null; tapping a chip only switches
    // the selection.
    var primary by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("gym.exercises.customTitle")) },
        text = {
            Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    label = { Text(t("gym.formName")) },
                    colors = inkFieldColors(),
                    modifier = Modifier.fillMaxWidth()
                )
                Box {
                    // Read-only with a no-op onValueChange, so the value changes only through the
                    // menu; it shows the localized category, or an empty string while none is
                    // chosen.
                    OutlinedTextField(
                        value = category?.let { tCat(it) } ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(t("gym.exercises.categoryPick")) },
                        colors = inkFieldColors(),
                        modifier = Modifier.fillMaxWidth()
                            .clickable { categoryOpen = true },
                        trailingIcon = {
                            Icon(Icons.Filled.ArrowDropDown, null)
                        }
                    )
                    // Positional arguments are expanded and onDismissRequest, so a tap outside
                    // just closes the menu.
                    DropdownMenu(categoryOpen, { categoryOpen = false }) {
                        GymApi.EXERCISE_CATEGORIES.forEach { c ->
                            DropdownMenuItem(
                                { Text(tCat(c)) },
                                { category = c; categoryOpen = false }
                            )
                        }
                    }
                }
                // A primary picked earlier is kept when the category changes, because primary is
                // never reset here.
                if (category != null) {
                    Text(t("gym.exercises.primaryPick"), style = MaterialTheme.typography.labelMedium)
                    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        MUSCLES.forEach { m ->
                            FilterChip(primary == m, { primary = m }, { Text(t("body.$m")) })
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (name.isNotBlank() && category != null) {
                        scope.launch {
                            // The name is trimmed before sending, so "  Dips " is saved as "Dips".
                            val ex = GymApi.createCustomExercise(context, name.trim(), category!!, primary)
                            // The caller receives the exercise the API returned, not the local
                            // form values, and must close the dialog itself.
                            onSave(ex)
                        }
                    }
                },
                enabled = name.isNotBlank() && category != null
            ) { Text(t("common.save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("common.cancel")) } },
        containerColor = C.surface,
        titleContentColor = C.ink,
        textContentColor = C.muted
    )
}
