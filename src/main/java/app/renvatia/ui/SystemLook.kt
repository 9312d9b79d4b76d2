/*
 * The app's look outside Compose: system bar icons that match a dark or light theme, a themed
 * context for the platform date and time pickers, and Tint (named accent colours).
 */
package app.renvatia.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ContextThemeWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/** Light or dark system bar icons for a [dark] or light app theme. */
@Composable
fun SystemBars(dark: Boolean) {
    val view = LocalView.current
    SideEffect {
        val window = view.context.activity()?.window ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
}

private tailrec fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/** [ctx] themed for the platform picker dialogs, dark or light as the app theme is. */
fun pickerContext(ctx: Context): Context = ContextThemeWrapper(
    ctx,
    if (C.isDark()) android.R.style.Theme_DeviceDefault_Dialog_Alert
    else android.R.style.Theme_DeviceDefault_Light_Dialog_Alert,
)

/** Named accent colours. */
object Tint {
    val Coral: Color get() = C.coral
}
