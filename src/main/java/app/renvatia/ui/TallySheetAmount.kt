/*
 * Shows a caller-supplied amount string exactly as given, with the currency sign in front.
 */
package app.renvatia.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The amount in the tally sheet: mono, ink color, ฿ leading attached. */
@Composable
fun TallySheetAmount(a: String) {
    Text("฿" + a, style = Txt.mono, color = C.ink)
}
