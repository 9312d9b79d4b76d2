/*
 * The small picture mark of a settings row or card title, drawn from its drawable and tinted with
 * the ink colour where the theme draws its art in one colour (as ThemeArt does).
 */
package app.renvatia.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Draws the [icon] drawable [size] square. */
@Composable
fun ThemeMark(icon: Int, size: Dp = 26.dp) {
    Image(
        painterResource(icon),
        contentDescription = null,
        modifier = Modifier.size(size),
        colorFilter = if (C.style.artTinted) ColorFilter.tint(C.ink, BlendMode.SrcIn) else null,
    )
}
