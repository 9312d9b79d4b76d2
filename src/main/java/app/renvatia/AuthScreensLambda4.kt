/*
 * Runs one of five content functions chosen by classId, passing only the stored changed flag with
 * the Composer and flags.
 */
package app.renvatia

import androidx.compose.runtime.Composer

import app.renvatia.pen.penScreenContent
import app.renvatia.tablet.ui.workspaces.musicPlayerContent
import app.renvatia.ui.shell.appShellContent

/** 按 [classId] 分派到对应的重组回调，只带一个 changed 标志。 */
class AuthScreensLambda4(
    @JvmField val changed: Int,
    @JvmField val classId: Int,
) : (Composer, Int) -> Unit {

    override operator fun invoke(composer: Composer, flags: Int) {
        // Ids 0 to 3 each pick a specific screen; every other value, negatives included, renders
        // the app shell.
        when (classId) {
            0 -> authScreenContent(changed, composer, flags)
            1 -> authPageContent(changed, composer, flags)
            2 -> penScreenContent(changed, composer, flags)
            3 -> musicPlayerContent(changed, composer, flags)
            else -> appShellContent(changed, composer, flags)
        }
    }
}
