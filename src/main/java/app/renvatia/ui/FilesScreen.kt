/*
 * Shows a private confirmation dialog, colored from the value C and styled with Txt, that reports
 * the user's choice through two callbacks.
 */
package app.renvatia.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Asks the user to confirm an action, with confirm and dismiss buttons.
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    val c = C
    // The confirm button always reads Delete in c.err, while tapping outside and Cancel both call
    // onDismiss, and the null title leaves only the body text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = null,
        text = { Text(text, style = Txt.body) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Delete", color = c.err, style = Txt.button) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", style = Txt.button) } },
        containerColor = c.surface,
        titleContentColor = c.ink,
        textContentColor = c.muted,
    )
}
