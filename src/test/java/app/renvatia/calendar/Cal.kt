/*
 * What the calendar's job tests share: a signed-in account, calls to the server replacement as the
 * app makes them, and the Calendar tab opened from MainActivity (on a day, in a group and tool).
 */
package app.renvatia.calendar

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.net.ApiClient
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.TabRequests
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
object Cal {
    /** A new account, signed in. */
    fun account(): String = Jobs.account().also { Jobs.signIn(it) }

    fun api(method: String, path: String, body: String? = null): JSONObject =
        runBlocking { ApiClient.call(Jobs.ctx, method, path, body?.let(::JSONObject)).json() }

    /** MainActivity › Calendar, on [day] when given, then [group] › [tool] when given. */
    fun open(compose: ComposeTestRule, day: LocalDate? = null, group: String? = null, tool: String? = null) {
        TabRequests.calendarDay = day?.toString()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Calendar").performClick()
        compose.waitForText("Money")
        if (group != null) compose.button(group).performClick()
        if (tool != null) { compose.waitForText(tool); compose.button(tool).performClick() }
    }

    /** Waits for [text] shown as a text, not typed in a field. */
    fun ComposeTestRule.waitForShown(text: String) =
        waitUntil(Jobs.WAIT) { onAllNodes(hasText(text).and(!hasSetTextAction())).fetchSemanticsNodes().isNotEmpty() }

    /** The last tappable node showing [text]: a dialog's button over the screen's, once enabled (a busy form disables it). */
    fun ComposeTestRule.lastButton(text: String): SemanticsNodeInteraction {
        waitUntil(Jobs.WAIT) { onAllNodes(hasText(text).and(hasClickAction())).fetchSemanticsNodes().lastOrNull()?.let { SemanticsProperties.Disabled !in it.config } == true }
        return onAllNodes(hasText(text).and(hasClickAction())).let { it[it.fetchSemanticsNodes().size - 1] }
            .also { n -> runCatching { n.performScrollTo() } }
    }
}
