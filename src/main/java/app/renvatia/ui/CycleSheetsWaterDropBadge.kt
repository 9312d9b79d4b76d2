/*
 * Draws a small round badge holding a water-drop icon, which is decorative because it has no
 * content description.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
private fun CycleSheetsWaterDropBadge() {
    // Clip comes before background, so the fill is painted only inside the circle, not the full 32
    // dp square.
    Box(Modifier.size(32.dp).clip(CircleShape).background(C.periodSoft), contentAlignment = Alignment.Center) {
        Icon(Ink.waterDrop, null, Modifier.size(16.dp), C.period)
    }
}
