/*
 * Draws the calendar toolbar's trailing actions: a money-calculator button that is always present,
 * and an add button with a dropdown menu. All state lives in MutableState holders supplied by the
 * caller. The inline properties read and write those holders, so Compose tracks each read during
 * invoke and recomposes when the values change. The click lambdas only flip boolean flags.
 * Choosing a tool or quick action is handled by the content that calendarAddMenuContent builds
 * from the same holders.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Acts as a RowScope content lambda, so an instance can be passed directly wherever toolbar
 * actions are expected.
 */
internal class CalendarToolbarActions(
    private val calculatorOpenState: MutableState<Boolean>,
    private val groupState: MutableState<String>,
    private val sharedModeState: MutableState<Boolean>,
    private val addMenuState: MutableState<Boolean>,
    private val toolLabel: Map<Tool, String>,
    private val toolState: MutableState<Tool?>,
    private val quickExpenseState: MutableState<Boolean>,
    private val quickNoteState: MutableState<Boolean>
) {
    private inline var calculatorOpen: Boolean
        get() = calculatorOpenState.value
        set(value) {
            calculatorOpenState.value = value
        }
    private inline val group: String
        get() = groupState.value
    private inline val sharedMode: Boolean
        get() = sharedModeState.value
    private inline var addMenuOpen: Boolean
        get() = addMenuState.value
        set(value) {
            addMenuState.value = value
        }

    @Composable
    operator fun invoke(scope: RowScope) {
        // The lambda is remembered without keys, so every recomposition passes the same instance
        // to the button.
        val openCalculator = remember { { calculatorOpen = true } }
        MoneyCalculatorButton(openCalculator)
        // The add menu is not offered on the shared calendar.
        if (group == "calendar" && sharedMode) return
        // The outer Box anchors the DropdownMenu to the add button, so the menu opens beside it.
        Box {
            Box(Modifier.testTag("calendar-add")) {
                val openAddMenu = remember { { addMenuOpen = true } }
                HeaderIconBtn(Ink.add, openAddMenu, BtnVariant.Primary)
            }
            // Reading the flag here subscribes this composition to it, so setting addMenuOpen to
            // true from the button re-runs invoke and expands the menu.
            val menuExpanded = addMenuOpen
            val closeAddMenu = remember { { addMenuOpen = false } }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = closeAddMenu,
                containerColor = C.surface,
                content = calendarAddMenuContent(
                    toolLabel = toolLabel,
                    tool = toolState,
                    addMenuOpen = addMenuState,
                    quickExpenseOpen = quickExpenseState,
                    quickNoteOpen = quickNoteState
                )
            )
        }
    }
}
