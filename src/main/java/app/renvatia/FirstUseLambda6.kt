/*
 * Wraps a nested content lambda with a changed flag and, on invoke, passes it to the frame,
 * detached workspace or theme wrapper picked by classId.
 */
package app.renvatia

import androidx.compose.runtime.Composer

import app.renvatia.tablet.ui.workspaces.detachedWorkspaceContent
import app.renvatia.travel.ui.theme.themeContent

/** 按 [classId] 分派到对应的重组回调，捕获一段内容和 changed 标志。 */
class FirstUseLambda6(
    @JvmField val content: (Composer, Int) -> Unit,
    @JvmField val changed: Int,
    @JvmField val classId: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(composer: Composer, flags: Int) {
        // Only 0 and 1 are matched explicitly; every other id applies the theme around content.
        when (classId) {
            0 -> firstUseFrameContent(content, changed, composer, flags)
            1 -> detachedWorkspaceContent(content, changed, composer, flags)
            else -> themeContent(content, changed, composer, flags)
        }
    }
}
