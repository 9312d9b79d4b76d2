/*
 * Holds one captured value and a changed flag, and on invoke hands them with the Composer and
 * flags to the content function that classId selects.
 */
package app.renvatia

import androidx.compose.runtime.Composer

import app.renvatia.pen.penCallbackContent
import app.renvatia.tablet.ui.workspaces.destinationContent
import app.renvatia.ui.WorkspaceDestination
import app.renvatia.ui.kit.LayerHost

/** 按 [classId] 分派到对应的重组回调，一个捕获值加一个 changed 标志。 */
class AuthScreensLambda18(
    @JvmField val target: Any?,
    @JvmField val changed: Int,
    @JvmField val classId: Int,
) : (Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: Composer, flags: Int) {
        // target must have the type the chosen branch casts it to; every id other than 0, 1 and 2
        // goes to the layer host.
        when (classId) {
            0 -> handleStateContent(target as HandleState, changed, composer, flags)
            1 -> penCallbackContent(target as (Any?) -> Unit, changed, composer, flags)
            2 -> destinationContent(target as WorkspaceDestination, changed, composer, flags)
            else -> LayerHost.layerContent(target as LayerHost, changed, composer, flags)
        }
    }
}
