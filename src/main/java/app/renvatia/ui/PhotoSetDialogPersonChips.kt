/*
 * Draws one toggle chip per friend in a flow row, reading and replacing the shared chosen set of
 * ids; chips lock while busy.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.renvatia.net.ChatApi
import app.renvatia.ui.kit.SmallButton

internal class PhotoSetDialogPersonChips(
    private val list: List<ChatApi.Person>,
    private val chosen: MutableState<Set<String>>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        for (p in list) {
            // I mark selected friends with a check.
            val label = "${if (chosen.value.contains(p.id)) "✓ " else ""}${p.name} @${p.handle}"
            SmallButton(
                label,
                {
                    // ...and I toggle the friend in a new chosen set.
                    toggle(p, chosen)
                },
                selected = chosen.value.contains(p.id),
                enabled = !busy.value
            )
        }
    }

    companion object {
        private fun toggle(p: ChatApi.Person, chosen: MutableState<Set<String>>) {
            chosen.value = (if (chosen.value.contains(p.id)) chosen.value.minus(p.id) else chosen.value.plus(p.id))
        }
    }
}
