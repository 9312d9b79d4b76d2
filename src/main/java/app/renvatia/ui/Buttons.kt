/*
 * The app's plain text and icon buttons: Material 3 buttons coloured from C (accent text for
 * TextButton, the icon tone for IconButton, muted when disabled).
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Wraps Material 3's TextButton with the same parameters and passes them through unchanged, except
 * for the colours. Enabled content is C.blueText and disabled content is C.muted, while the
 * container colours keep the Material defaults. C reads the palette each time it is accessed, so
 * the colours follow a theme or accent switch whenever the button recomposes.
 */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.TextButton(
    onClick, modifier, enabled,
    colors = ButtonDefaults.textButtonColors(contentColor = C.blueText, disabledContentColor = C.muted),
    contentPadding = contentPadding,
    content = content,
)

/**
 * Works like TextButton, but the container is forced transparent and disabled content is C.muted
 * at half alpha, so a disabled icon fades more than disabled text does.
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) = androidx.compose.material3.IconButton(
    onClick, modifier, enabled,
    colors = IconButtonDefaults.iconButtonColors(
        containerColor = Color.Transparent, contentColor = C.iconTone, disabledContentColor = C.muted.copy(alpha = 0.5f),
    ),
    content = content,
)
