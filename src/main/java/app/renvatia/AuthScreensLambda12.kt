/*
 * Holds up to three captured values and a changed flag, and on invoke passes them with the
 * Composer and flags to the content function that classId selects. The two extra constructors fix
 * classId and place their arguments in slots that invoke reads back in the callee's order.
 */
package app.renvatia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import app.renvatia.alarm.Alarm
import app.renvatia.alarm.alarmRingContent
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.PenApi
import app.renvatia.pen.notebookContent
import app.renvatia.player.Music
import app.renvatia.tablet.ui.workspaces.nowPlayingContent
import app.renvatia.torrent.ui.torrentActionsContent
import app.renvatia.ui.kit.yearChartContent

/** 按 [classId] 分派到对应的重组回调，三个捕获值加一个 changed 标志。 */
class AuthScreensLambda12(
    @JvmField val changed: Int,
    @JvmField val classId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
) : (Composer, Int) -> Unit {

    /**
     * Stores action in second and secondText in third under classId 1; branch 1 reads first,
     * third, second, so textActionContent still receives text, secondText, action.
     */
    constructor(text: String, secondText: String, action: () -> Unit, changed: Int) :
        this(changed, 1, text, action, secondText)

    /**
     * Under classId 6 this stores first = thirdAction, second = action, third = secondAction;
     * branch 6 passes second, third, first, which restores action, secondAction, thirdAction.
     */
    constructor(action: () -> Unit, secondAction: () -> Unit, thirdAction: () -> Unit, changed: Int) :
        this(changed, 6, thirdAction, action, secondAction)

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(composer: Composer, flags: Int) {
        // Each branch casts the slots to its own types, so classId must match what was stored; any
        // id outside 0 to 6 goes to the year chart branch.
        when (classId) {
            0 -> needsHandleContent(
                first as RenvaTiaAuth.GoogleOutcome.NeedsHandle,
                second as () -> Unit,
                third as () -> Unit,
                changed, composer, flags,
            )
            1 -> textActionContent(first as String, third as String, second as () -> Unit, changed, composer, flags)
            2 -> RenvaTiaActivity.activityContent(
                first as RenvaTiaActivity,
                second as () -> Unit,
                third as () -> Unit,
                changed, composer, flags,
            )
            3 -> alarmRingContent(first as Alarm, second as () -> Unit, third as () -> Unit, changed, composer, flags)
            4 -> notebookContent(first as PenApi.Notebook, second as () -> Unit, third as () -> Unit, changed, composer, flags)
            5 -> nowPlayingContent(first as ColumnScope, second as Music.Now, third as List<*>, changed, composer, flags)
            6 -> torrentActionsContent(second as () -> Unit, third as () -> Unit, first as () -> Unit, changed, composer, flags)
            else -> yearChartContent(first as List<*>, second as List<*>, third as Modifier, changed, composer, flags)
        }
    }
}
