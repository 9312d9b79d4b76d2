/*
 * Stores one click callback and a changed flag, and on invoke passes them with the Composer and
 * flags to the action content function that classId selects.
 */
package app.renvatia

import androidx.compose.runtime.Composer

import app.renvatia.tablet.ui.workspaces.musicActionContent
import app.renvatia.travel.ui.downloadActionContent
import app.renvatia.travel.ui.logActionContent

/** 按 [classId] 分派到对应的重组回调，捕获一个点击回调和 changed 标志。 */
class FirstUseLambda2(
    @JvmField val changed: Int,
    @JvmField val classId: Int,
    @JvmField val action: () -> Unit,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(composer: Composer, flags: Int) {
        // Ids 0 to 3 are the first-use steps and 4 and 5 the music and download actions; any other
        // id renders the log action.
        when (classId) {
            0 -> firstUseIntroContent(action, changed, composer, flags)
            1 -> firstUseNextContent(action, changed, composer, flags)
            2 -> firstUseBackContent(action, changed, composer, flags)
            3 -> firstUseDoneContent(action, changed, composer, flags)
            4 -> musicActionContent(action, changed, composer, flags)
            5 -> downloadActionContent(action, changed, composer, flags)
            else -> logActionContent(action, changed, composer, flags)
        }
    }
}
