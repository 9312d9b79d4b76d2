/*
 * Small shared kit state and pieces: Celebrate (fires the confetti of CelebrateOverlay), Coach
 * (where the coach-mark tour can point, and its replay counter), UiLog (UI events into the app
 * log), RowTone (the look of a ListRow) and IconAction (a labelled icon button).
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import app.renvatia.LogBus
import app.renvatia.ui.C
import app.renvatia.ui.IconButton

/** Confetti trigger: each [now] bumps [shots], which CelebrateOverlay plays once. */
object Celebrate {
    val shots: MutableIntState = mutableIntStateOf(0)

    fun now() {
        shots.intValue++
    }
}

/** Coach-mark targets by key, in root coordinates, and a counter that asks to replay the tour. */
object Coach {
    val targets: SnapshotStateMap<String, Rect> = mutableStateMapOf()
    val replay: MutableIntState = mutableIntStateOf(0)
}

/** Registers this element's bounds under [key] in [Coach.targets] while it is composed. */
fun Modifier.coachTarget(key: String): Modifier = composed {
    DisposableEffect(key) { onDispose { Coach.targets.remove(key) } }
    onGloballyPositioned { Coach.targets[key] = it.boundsInRoot() }
}

/** UI events (navigation, banners) for the app log; [sink] receives each (tag, message). */
object UiLog {
    var sink: ((String, String) -> Unit)? = LogBus::log

    fun log(tag: String, msg: String) {
        sink?.invoke(tag, msg)
    }
}

/** Look of a ListRow: a plain row, accent-blue text, or a soft accent pill. */
enum class RowTone { Plain, Blue, Pill }

/** An icon button with a spoken [label]. */
@Composable
fun IconAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    IconButton(onClick) { Icon(icon, label, Modifier.size(20.dp), tint = C.iconTone) }
}

/** A text by its resource id, as a field's label. */
@Composable
fun T(id: Int) = Text(stringResource(id))
